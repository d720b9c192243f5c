/*
 * Checks that a grade table accepts a row only when each result has a value or a base-data id. It
 * also checks which strings count as timestamp literals.
 */
package kd.hr.hbp.common.datagrade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.hr.hbp.business.service.complexobj.util.JoinExprUtil;

class DataGradeTableVOTest {

    /**
     * Builds a row with one result whose id 7 matches the head entry's id, so the check pairs the
     * result with that entry.
     */
    private static ParamValue row(String resultValue, String basedataId) {
        ResultValue result = new ResultValue();
        result.setId(7L);
        result.setValue(resultValue);
        result.setBasedataId(basedataId);
        ParamValue row = new ParamValue();
        row.setResult(List.of(result));
        return row;
    }

    @Test
    void everyRowNeedsAValueOrBaseDataForEachResult() {
        DataGradeTableVO table = new DataGradeTableVO();
        ParamVO head = new ParamVO();
        head.setResult(List.of(new EntryVO(7L, "0", "系数", "number", "3", null, 2)));
        table.setHead(head);
        // Row 2 has an empty value but base data "55", which is enough, and the empty string means
        // no error.
        table.setValue(List.of(row("1.2", null), row("", "55")));
        assertEquals("", table.validateData());
        table.setValue(List.of(row("1.2", null), row("", "")));
        // With both fields empty, the message names the 1-based row and the head entry's display
        // name.
        assertEquals("第2行的结果“系数”不能为空。", table.validateData());
    }

    @Test
    void aDateValueIsATimestampLiteralOfAValidDateTime() {
        // Only the {ts'...'} wrapper around a real date-time passes, so month 13 and a bare quoted
        // string are both refused.
        assertTrue(JoinExprUtil.isDateExpr("{ts'1995-10-01 00:00:00'}"));
        assertFalse(JoinExprUtil.isDateExpr("{ts'1995-13-01 00:00:00'}"));
        assertFalse(JoinExprUtil.isDateExpr("'1995-10-01 00:00:00'"));
    }
}
