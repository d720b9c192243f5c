/*
 * Checks how search candidates sort. Rows whose searched field exactly equals one of the terms
 * come first, and then each order key applies in turn with its own direction.
 */
package kd.hr.hbp.common.model;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

class DynamicObjectCandidateTest {

    /**
     * Shared by every row, so all candidates carry the same fields.
     */
    private final DynamicObjectType type = new DynamicObjectType("hbss_skill");

    private DynamicObject row(long id, String number, String name, Object level) {
        DynamicObject row = new DynamicObject(type);
        row.set("id", id);
        row.set("number", number);
        row.set("name", name);
        row.set("level", level);
        return row;
    }

    /**
     * Wraps each row with the same terms and order settings, sorts by the candidates' natural
     * order and returns the ids in that order.
     */
    private List<Object> ranked(String[] keys, boolean hasName, boolean hasNumber, List<String> orderKeys, List<String> orders,
                                DynamicObject... rows) {
        List<DynamicObjectCandidate> candidates = new ArrayList<>();
        for (DynamicObject row : rows) {
            candidates.add(new DynamicObjectCandidate(row, keys, hasName, hasNumber, orderKeys, orders));
        }
        Collections.sort(candidates);
        return candidates.stream().map(candidate -> candidate.getDynamicObject().get("id")).collect(Collectors.toList());
    }

    @Test
    void exactMatchesLeadOnlyOnTheSearchedFieldsThenEachOrderKeyWithItsDirection() {
        DynamicObject[] rows = {row(1, "A", "Sales", 10), row(2, "Sales", "B", 9), row(3, "C", "Sales team", null),
                row(4, "D", "x", 10)};
        List<String> keys = List.of("level", "number");
        // Row 1's name and row 2's number equal "Sales" exactly, so they lead, 1 before 2 by level
        // 10 over 9. Row 3's "Sales team" is not exact, so row 4 at level 10 precedes row 3, whose
        // null level goes last when descending.
        assertEquals(List.of(1L, 2L, 4L, 3L), ranked(new String[] {"Sales"}, true, true, keys, List.of("desc", "asc"), rows),
                "exact name and number first; then level desc (numbers by value, none last), number asc");
        // Only row 1 leads. Ascending by level then puts 3 (null) before 2 (9) before 4 (10).
        assertEquals(List.of(1L, 3L, 2L, 4L), ranked(new String[] {"Sales"}, true, false, keys, List.of("asc", "asc"), rows),
                "a number match does not count when only the name is searched; none sorts first ascending");
        // Row 2's name "B" and row 3's number "C" each match a term and sort by id ascending,
        // ahead of 1 and 4.
        assertEquals(List.of(2L, 3L, 1L, 4L), ranked(new String[] {"B", "C"}, true, true, List.of("id"), List.of("asc"), rows),
                "any of several terms");
    }
}
