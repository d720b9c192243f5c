/*
 * Checks the org-tree helpers against one fixed set of structure long numbers, whose levels are
 * joined by "!". It also checks the permission filter built from a grant list, compared as the
 * filter's printed text.
 */
package kd.hr.hbp.business.servicehelper.org;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.hr.hbp.business.servicehelper.org.util.OrgTreeUtils;
import kd.hr.hbp.common.model.AuthorizedOrgResultWithSub;
import kd.hr.hbp.common.model.OrgSubInfo;

/** The structure long number rules and the permission filter the tree templates rest on. */
class OrgTreeRulesTest {

    /**
     * "GX!Y" shares the text prefix "G" without having "G" as its first segment, so it shows that
     * matching goes by whole segments.
     */
    private static final List<String> LONG_NUMBERS = List.of("G", "G!N", "G!N!R", "G!N!R!S", "G!N!D", "G!S", "GX!Y");

    @Test
    void subStructNumbersAndCommonPrefixFollowTheSegments() {
        // One layer down from G!N lie G!N!R and G!N!D, so each comes back as its last segment, R
        // and D, in list order.
        assertEquals(List.of("R", "D"), OrgTreeUtils.getMultiLayerSubStructNumber("G!N", LONG_NUMBERS, false, null), "one layer by default");
        assertEquals(List.of("N", "R", "S", "D"), OrgTreeUtils.getMultiLayerSubStructNumber("G!N", LONG_NUMBERS, true, 2));
        // subList(0, 5) keeps G through G!N!D, so G!S and GX!Y are left out.
        assertEquals(List.of("N", "R", "S", "D"), OrgTreeUtils.getAllSubStructNumbers("G", LONG_NUMBERS.subList(0, 5), false),
                "a sibling whose number only starts alike (GX) is not below G");
        assertEquals("G!N", OrgTreeUtils.getCommonPrefixStructLongNumber(List.of("G!N!R!S", "G!N!D", "G!N")));
        // When the first segments differ, no segment is shared and the prefix is the empty string.
        assertEquals("", OrgTreeUtils.getCommonPrefixStructLongNumber(List.of("G!N", "H!N")), "no common parent");
    }

    @Test
    void permissionFilterTakesSubOrgsByLongNumberAndOthersByIdAndNoneForAllOrgs() {
        List<OrgSubInfo> grants = new ArrayList<>();
        grants.add(new OrgSubInfo(200L, true, "G!N"));
        grants.add(new OrgSubInfo(310L, false, "G!S!SS"));
        // The filter starts with "1 != 1", so an empty grant list matches nothing. Each grant adds
        // its id, and a grant whose flag is true also adds a LIKE on its long number plus "!%".
        // That LIKE reaches the org's descendants but not the org itself, so the id clause is
        // still needed.
        assertEquals("1 != 1 or (adminorg.boid = 200) or (structlongnumber like G!N!%) or (adminorg.boid = 310)",
                TreeTemplateHelper.getOrgAndSubInPermFilter(new AuthorizedOrgResultWithSub(false, grants), "adminorg.boid").toString());
        assertEquals("1 != 1", TreeTemplateHelper.getOrgAndSubInPermFilter(new AuthorizedOrgResultWithSub(false, new ArrayList<>()), "id").toString(),
                "nothing granted: nothing matches");
        // A grant covering all orgs gives null instead of a filter.
        assertNull(TreeTemplateHelper.getOrgAndSubInPermFilter(AuthorizedOrgResultWithSub.allOrg(), "id"));
    }
}
