/*
 * Checks FunctionSubPageService, which translates field names in a report function expression into
 * $number$ placeholders and back, and evaluates an expression after putting values into its
 * placeholders. Each test first loads a stub script through ScriptHost, which the parsing and
 * evaluation depend on. Problems are appended to a caller's StringBuilder rather than thrown.
 */
package kd.hr.hbp.business.service.function;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import host.ScriptHost;

class FunctionSubPageServiceTest {
    private final FunctionSubPageService service = new FunctionSubPageService();

    @Test
    void fieldNamesAndNumbersTranslateBothWaysAndUnknownNamesAreReported() throws Exception {
        // Constructing the host loads the stub script, and the instance itself is not kept.
        new ScriptHost("stubs/reportfunction.script");
        StringBuilder errors = new StringBuilder();
        // The field map's keys match with or without brackets. Of the base-data map, only entries
        // whose placeholder appears in the expression are returned, so $other$ is dropped.
        Map<String, Object> parsed = service.parseFunctionExpr(errors, "MAX([工资], 1) + [部门]", "{\"[工资]\":\"salary\",\"部门\":\"dept.name\"}",
            Map.of("$dept.name$", "hbss_dept", "$other$", "x"), null, null);
        assertEquals("", errors.toString());
        assertEquals("MAX($salary$, 1) + $dept.name$", parsed.get("expr"));
        assertEquals(Map.of("dept.name", "hbss_dept"), parsed.get("baseDataMap"));
        // Given each field's number and name, the placeholders turn back into the bracketed names.
        assertEquals("MAX([工资], 1) + [部门]", service.replaceFieldName((String) parsed.get("expr"),
            List.of(Map.of("fieldNumber", "salary", "fieldName", "工资"), Map.of("fieldNumber", "dept.name", "fieldName", "部门"))));
        // The parenthesis inside the quoted string is not read as syntax. The unknown [奖金] is the
        // only error, and the builder was still empty before this call.
        service.parseFunctionExpr(errors, "\"(\" + [奖金]", "{}", null, null, null);
        assertEquals("字段[奖金]不存在。", errors.toString());
    }

    @Test
    void preExecutionGivesEachFieldItsValueAndReportsAFailure() throws Exception {
        new ScriptHost("stubs/reportfunction.script");
        StringBuilder errors = new StringBuilder();
        // ABS(-3) is 3, and -3 x 0 adds nothing. The dotted placeholder salary.x gets 4, so the
        // total is 7.
        assertEquals(7, service.preExecuteExpr("ABS($bonus$) + $bonus$ * 0 + $salary.x$", Map.of("bonus", -3, "salary.x", 4), errors, null));
        // An unclosed call returns null and appends a message.
        assertNull(service.preExecuteExpr("ABS($bonus$", Map.of("bonus", 1), errors, null));
        assertTrue(errors.length() > 0);
    }
}
