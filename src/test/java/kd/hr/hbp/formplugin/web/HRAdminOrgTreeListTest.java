/*
 * Drives org tree lists through a ScriptHost preloaded with the org hierarchy and users. Each test
 * opens a tree list as a given user and then expands, clicks, searches or refreshes. Nodes, list
 * rows, page cache and filters are checked afterwards, with node keys compared in order. A node
 * whose children are null is a leaf; an empty child list means children exist but are not loaded
 * yet.
 */
package kd.hr.hbp.formplugin.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.ScriptHost;
import host.TreeListView;
import host.example.CloudAppTreeList;
import host.example.OrgSearchTreeList;
import kd.bos.entity.tree.TreeNode;
import kd.hr.hbp.common.model.AdminOrgQueryParamInfo;

/** The org trees driven as the example start does, on the org hierarchy and users of stubs/orgtree.script. */
class HRAdminOrgTreeListTest {

    /**
     * Rebuilt before each test, so records added by one test do not reach the next.
     */
    private ScriptHost host;

    /** The script's records: everything before its first job. */
    @BeforeEach
    void records() throws Exception {
        host = new ScriptHost("stubs/orgtree.script", "# The admin-org left tree");
    }

    private TreeListView run(String... lines) throws ReflectiveOperationException {
        // Casts the host's current view, so the last opening line must have produced a tree list.
        host.run(lines);
        return (TreeListView) host.view();
    }

    private static Map<String, TreeNode> nodes(TreeListView list) {
        return list.getTreeView().getNodes();
    }

    private static List<String> rows(TreeListView list) {
        return list.getRows().stream().map(row -> row.getString("name")).collect(Collectors.toList());
    }

    @Test
    void adminOrgTreeLoadsThePermittedChildrenAndFiltersTheListByTheClickedOrg() throws ReflectiveOperationException {
        TreeListView list = run("user 7", "treelist hrpi_employee adminorg " + HRAdminOrgTreeList.class.getName());
        // User 7 sees the root 100 and branch 200 only, and the new button is hidden.
        assertEquals(List.of("100", "200"), List.copyOf(nodes(list).keySet()), "South Co is outside the user's branch");
        assertFalse(list.getControl("btnnew").isVisible());

        run("expand 200");
        assertNull(nodes(list).get("210").getChildren(), "North Sales has no child: a leaf");
        // 210 has no child and is a leaf; 220 has one still to load, so its list is empty.
        assertTrue(nodes(list).get("220").getChildren().isEmpty(), "North R&D has a child to load");

        run("click 210");
        // Clicking an org narrows the rows to that org's employees.
        assertEquals(List.of("Ann"), rows(list));

        list.getPageCache().put("permorgids", "[200]");
        run("item tblrefresh");
        // Refresh drops the cached permitted ids so they are read again.
        assertNull(list.getPageCache().get("permorgids"));
    }

    @Test
    void adminOrgTreeFollowsTheDepartmentAndDisabledFlagsAndShowsNoBranchWithoutPermission() throws ReflectiveOperationException {
        TreeListView list = run("user 7", "flag chkshowdept false", "treelist hrpi_employee adminorg " + HRAdminOrgTreeList.class.getName());
        // With departments hidden, 200, which has only departments below it, turns into a leaf,
        // and the flag is kept in the page cache as text.
        assertNull(nodes(list).get("200").getChildren(), "with departments hidden a company of departments is a leaf");
        assertEquals("false", list.getPageCache().get("chkshowdept"));

        list = run("user 1", "flag chkshowdisable true", "treelist hrpi_employee adminorg " + HRAdminOrgTreeList.class.getName(), "expand 300");
        // User 1 with disabled orgs shown sees 320 under 300.
        assertTrue(nodes(list).containsKey("320"), "the disabled org is shown");

        list = run("user 8", "treelist hrpi_employee adminorg " + HRAdminOrgTreeList.class.getName());
        // User 8 has no permitted branch and sees only the root.
        assertEquals(List.of("100"), List.copyOf(nodes(list).keySet()));
    }

    @Test
    void searchShowsThePermittedHitsWithTheirAncestorsAndClearingRestoresTheRoot() throws ReflectiveOperationException {
        TreeListView list = run("user 7", "treelist hrpi_employee adminorg " + OrgSearchTreeList.class.getName(), "treesearch Lab");
        // The hit 221 comes with each ancestor up to the root, with 220 as its parent.
        assertEquals(List.of("100", "200", "220", "221"), List.copyOf(nodes(list).keySet()));
        assertEquals("220", nodes(list).get("221").getParentid());

        run("click 220");
        // Clicks do not load children while a search is active.
        assertEquals(List.of("100", "200", "220", "221"), List.copyOf(nodes(list).keySet()), "no drill-down in search mode");

        run("treesearch South");
        // A hit outside the permitted branch leaves the tree empty, without the root.
        assertTrue(nodes(list).isEmpty(), "South is outside the user's branch");

        // An empty search restores the nodes of the first load.
        run("treesearch");
        assertEquals(List.of("100", "200"), List.copyOf(nodes(list).keySet()));
    }

    @Test
    void searchLeavesOutASiblingWhoseLongNumberOnlyStartsLikeThePermittedOrg() throws ReflectiveOperationException {
        // Adds org 400 under the root with long number G!NW, a sibling that a plain prefix on G!N
        // would also match.
        TreeListView list = run("row haos_adminorg {\"id\":400,\"name\":\"North West Co\",\"number\":\"NW\",\"structnumber\":\"NW\",\"enable\":\"1\","
                        + "\"initstatus\":\"2\",\"datastatus\":\"1\",\"adminorgtype\":12}",
                "row haos_adminorgstruct {\"id\":1400,\"adminorg\":400,\"parentorg\":100,\"structproject\":1010,\"structlongnumber\":\"G!NW\","
                        + "\"iscurrentversion\":\"1\",\"level\":2,\"sortcode\":3}",
                "user 7", "treelist hrpi_employee adminorg " + OrgSearchTreeList.class.getName(), "treesearch West");
        assertTrue(nodes(list).isEmpty(), "G!NW is not below the user's North Co (G!N)");
    }

    @Test
    void queryTreeKeepsPermittedOrgsAndTheirAncestorsWithLeafFlagsFromItsSql() throws ReflectiveOperationException {
        TreeListView list = run("user 7", "treelist hrpi_employee adminorg " + HRAdminOrgQueryTreeList.class.getName(), "expand 200");
        // After expanding 200 the children come in the order 220 then 210, with 220's children
        // still to load and 210 a leaf.
        assertEquals(List.of("100", "200", "220", "210"), List.copyOf(nodes(list).keySet()));
        assertTrue(nodes(list).get("220").getChildren().isEmpty());
        assertNull(nodes(list).get("210").getChildren());
        // The permitted ids are cached as a JSON-style list.
        assertEquals("[200,210,220,221]", list.getPageCache().get("permorgids"));

        run("item tblrefresh");
        // Refresh drops the cached tree org ids.
        assertNull(list.getPageCache().get("treeOrgIds"));
    }

    @Test
    void cloudAppTreeListsHrCloudsInOrderAndFiltersTheListByCloudAppOrDefaultHrApps() throws ReflectiveOperationException {
        TreeListView list = run("treelist hbp_formconfig - " + CloudAppTreeList.class.getName());
        // Root "0" comes first, then the HR clouds in a fixed order, and the list starts with the
        // default HR-app filter.
        assertEquals(List.of("0", "hrplat", "hbss", "hbssx", "corehr", "hpfs"), List.copyOf(nodes(list).keySet()));
        assertEquals(List.of("Files form", "Services form", "Services ext form"), rows(list));

        run("click hrplat");
        // Clicking a cloud limits the rows to its apps.
        assertEquals(List.of("Services form", "Services ext form"), rows(list));

        list = run("param leafType cloud", "treelist hbp_formconfig - " + CloudAppTreeList.class.getName());
        assertEquals(List.of("Files form", "Services form"), rows(list), "visible HR apps without the extension app");

        list = run("flag addHRAppFilter false", "treelist hbp_formconfig - " + CloudAppTreeList.class.getName());
        // With the HR-app filter off, only the root's filter is left.
        assertEquals(1, list.getFilters().size(), "only the tree's filter for its root");
    }

    @Test
    void subOrgCountSqlCountsOnlyTheShownKindsOfChildren() {
        List<String> parents = List.of("100", "200", "300");
        // With all three flags true, each of the three parents counts two children.
        Map<String, Integer> all = HRAdminOrgQueryTreeList.getSubAdminOrgCountMap(new AdminOrgQueryParamInfo(true, true, true), parents, null);
        assertEquals(Map.of("100", 2, "200", 2, "300", 2), all);

        Map<String, Integer> enabledDepartments = HRAdminOrgQueryTreeList.getSubAdminOrgCountMap(
                new AdminOrgQueryParamInfo(true, false, true), parents, List.of("200", "210", "310", "320"));
        // With the second flag false and an id list given, each parent counts one.
        assertEquals(Map.of("100", 1, "200", 1, "300", 1), enabledDepartments, "the disabled org and orgs outside the tree are not counted");

        // With the first flag false only 100 keeps a count, so parents with no counted child are
        // left out of the map instead of mapped to 0.
        assertEquals(Map.of("100", 2), HRAdminOrgQueryTreeList.getSubAdminOrgCountMap(new AdminOrgQueryParamInfo(false, true, true), parents, null),
                "only companies count when departments are hidden");
    }
}
