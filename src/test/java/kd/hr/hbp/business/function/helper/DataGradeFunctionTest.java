/*
 * Checks DataGradeFunction's lookup in a grade table stored as JSON on a current-version
 * hbp_datagrade row. The head declares condition and result columns. Each value row holds a cell
 * per condition column and a result per result column. A lookup takes the first row whose
 * condition cells all hold and returns the named result column. If no row matches, it returns the
 * default for that column, or null if there is none.
 */
package kd.hr.hbp.business.function.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;

class DataGradeFunctionTest {

    /**
     * An in-memory store that the grade rows are written to and that DataGradeFunction reads
     * through the entity type.
     */
    private final Store store = new Store();

    private final DataGradeFunction grades = new DataGradeFunction("hbp_datagrade");

    /**
     * Stores a grade table under a number, with an id taken from the number's hash, marked as the
     * current version.
     */
    private void grade(String number, String table) {
        DynamicObject row = new DynamicObject(store.type("hbp_datagrade"));
        row.set("id", (long) number.hashCode());
        row.set("number", number);
        row.set("iscurrentversion", "1");
        row.set("datagradeparam", table);
        store.put(row);
    }

    @Test
    void theFirstRowWhoseCellsAllHoldGivesTheColumnElseTheDefault() {
        // Row one needs c to be x or y, and n to be at least 5 and below 10. Row two needs c not
        // equal to x, and its n cell is empty. Only r has a default.
        grade("G", "{\"head\":{\"condition\":[{\"id\":1,\"name\":\"c\",\"paramType\":\"2\"},{\"id\":2,\"name\":\"n\",\"paramType\":\"3\"}],"
            + "\"result\":[{\"id\":1,\"name\":\"r\",\"paramType\":\"3\"},{\"id\":2,\"name\":\"b\",\"paramType\":\"1\"}]},\"value\":["
            + "{\"condition\":[{\"id\":1,\"compare\":\"or\",\"value\":[\"x\",\"y\"]},{\"id\":2,\"compare\":\"and\",\"value\":[\">=5\",\"<10\"]}],"
            + "\"result\":[{\"id\":1,\"value\":\"2.5\"},{\"id\":2,\"basedataId\":\"7\"}]},"
            + "{\"condition\":[{\"id\":1,\"compare\":\"and\",\"value\":[\"<>x\"]},{\"id\":2,\"compare\":\"and\",\"value\":[]}],"
            + "\"result\":[{\"id\":1,\"value\":\"1\"},{\"id\":2,\"basedataId\":\"\"}]}],"
            + "\"defValue\":{\"defaultValue\":[{\"id\":1,\"value\":\"0\"}]}}");
        assertEquals(new BigDecimal("2.5"), grades.grade("G", "y", 5, "r"), "y is one of x or y; 5 is in [5, 10)");
        // With x and 9.99 both cells of row one hold. Column b is filled by basedataId, so its id
        // comes back as the string "7".
        assertEquals("7", grades.grade("G", "x", new BigDecimal("9.99"), "b"), "a base data column gives its id");
        assertEquals(new BigDecimal("0"), grades.grade("G", "x", 10, "r"), "10 is past the range and x fails <>x: the default");
        // z fails row one's c cell but passes row two's <>x. The empty n cell accepts the null
        // value, so row two gives 1.
        assertEquals(new BigDecimal("1"), grades.grade("G", "z", null, "r"), "an empty cell holds for any value");
        assertNull(grades.grade("G", "x", 10, "b"), "no default for b");
        // The table has two condition columns, but only one value is passed, so the lookup is
        // refused.
        assertThrows(KDBizException.class, () -> grades.grade("G", "x", "r"));
        // No grade row has the number NONE, so the lookup is refused rather than returning null.
        assertThrows(KDBizException.class, () -> grades.grade("NONE", "x", 1, "r"));
    }
}
