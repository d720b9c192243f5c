/*
 * Embeds ReportFunctionPlugin as a child page inside a host report expression form. The host is
 * fed four field definitions, an initial expression and test values as params. The tests then
 * drive the function tree, operator buttons, field grid and custom control events, checking the
 * JSON the plugin sends. They also check the parent's check and preview output once the sub-page
 * returns an expression.
 */
package kd.hr.hbp.formplugin.web.function;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import host.ScriptHost;

class ReportFunctionPluginTest {

    /** The application's form with the template embedded (fields salary, dept.name (base data), gender (enum), bonus). */
    private static ScriptHost open(String expr) throws Exception {
        // Params must precede the form line and every control must be declared before the child
        // line, because the child is attached last.
        ScriptHost host = new ScriptHost("stubs/reportfunction.script");
        List<String> lines = new ArrayList<>(List.of(
            "param fields [{\"fieldName\":\"基本工资\",\"fieldNumber\":\"salary\",\"valueType\":\"num\"},{\"fieldName\":\"部门\",\"fieldNumber\":"
                + "\"dept.name\",\"baseDataNum\":\"hbss_dept\"},{\"fieldName\":\"性别\",\"fieldNumber\":\"gender\",\"enumEntityNum\":\"hbss_person\"},"
                + "{\"fieldName\":\"奖金\",\"fieldNumber\":\"bonus\",\"valueType\":\"num\"}]",
            "param expr " + expr, "param testvalues {\"salary\":80,\"bonus\":-30}", "form hbp_reportexpr host.example.ReportExpressionEdit",
            "control searchfield Search", "control searchfunc Search", "control functree TreeView", "control fieldentry EntryGrid",
            "control expressioncontrol CustomControl", "control funcdescription Html", "control float CustomControl"));
        // Every operator button is declared as a Button control ahead of attaching the child.
        for (String button : new String[] {"btnplus", "btnsub", "btnmul", "btndiv", "btngt", "btnlt", "btnge", "btnle", "btnnt", "btneq",
            "btnleft", "btnright", "btnquo", "btnand", "btnor"}) {
            lines.add("control " + button + " Button");
        }
        lines.add("child " + ReportFunctionPlugin.class.getName());
        host.run(lines.toArray(new String[0]));
        return host;
    }

    @Test
    void theTemplateInsertsFieldsFunctionsOperatorsAndValuesAndTheSubPageChecksAndPreviews() throws Exception {
        ScriptHost host = open("MAX($salary$,100)");
        // Selecting node 1 shows its description and double-clicking node 2 inserts ABS. The plus
        // button inserts an operator, and double-clicking field row 3 inserts the fourth field,
        // 奖金. Searching 值 twice moves focus from the first match to the next.
        String shown = host.run("tree functree", "node functree 1", "print funcdescription", "dblnode functree 2", "click btnplus",
            "rowdbl fieldentry 3", "find searchfunc 值", "find searchfunc 值");
        assertTrue(shown.contains("数学  (group_数学)\n      最大值  (1)"), shown);
        assertTrue(shown.contains("funcdescription = 两数中较大的一个"), shown);
        assertTrue(shown.contains("\"displayExpression\":\" ABS( ) \""), shown);
        assertTrue(shown.contains("\"displayExpression\":\" + \"") && shown.contains("\"displayExpression\":\" [奖金] \""), shown);
        assertTrue(shown.contains("functree focus: 最大值") && shown.contains("functree focus: 绝对值"), shown);
        // The base data row opens a float search (here 研 finds a department), the enum row offers
        // its items, and searching 奖 narrows the field grid to a single row.
        String values = host.run("rowclick fieldentry 1", "custom float searchListItem {\"start\":0,\"nodeId\":\"dept.name\",\"searchValue\":\"研\"}",
            "rowclick fieldentry 2", "find searchfield 奖", "grid fieldentry name");
        assertTrue(values.contains("\"showValue\":\"研究院 | D02\"") && values.contains("\"isSearchInit\":\"true\""), values);
        assertTrue(values.contains("\"showKey\":\"男\"") && values.contains("0: 奖金") && !values.contains("1: "), values);
        String checked = host.run("custom expressioncontrol returnExpressionText MAX([基本工资], 100) + ABS([奖金])", "parent",
            "click btncheck", "click btnpreview");
        // Checking turns bracketed display names back into $number$ form and lists the fields
        // used.
        assertTrue(checked.contains("success: MAX($salary$, 100) + ABS($bonus$)  fields [salary, bonus]"), checked);
        // With salary 80 and bonus -30, MAX(80, 100) + ABS(-30) = 100 + 30 = 130.
        assertTrue(checked.contains("success: = 130"), checked);
    }

    @Test
    void anUnknownFunctionAndAnOpenParenthesisAreRefused() throws Exception {
        // Both faults, the unknown function and the unclosed parenthesis, are reported from one
        // check.
        String checked = open("AVG($salary$,100").run("parent", "click btncheck");
        assertTrue(checked.contains("tip: 函数AVG不存在。") && checked.contains("括号或引号不成对。"), checked);
    }
}
