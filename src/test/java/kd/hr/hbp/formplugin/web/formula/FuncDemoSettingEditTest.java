/*
 * Assembles a function demo form from declared entity fields and controls, attaching
 * FuncDemoSettingEdit with FuncDemoTreePlugin. Checks that the function tree is built, that
 * selecting a node shows its description, and that a double-click inserts a template. Saving is
 * expected to evaluate the editor expression against the form's field values and report the result
 * or the evaluation error as a tip.
 */
package kd.hr.hbp.formplugin.web.formula;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.form.control.Html;
import kd.bos.form.control.TreeView;

class FuncDemoSettingEditTest {

    @Test
    void theFunctionTreeDescribesInsertsAndSaveEvaluatesWithTheFormsFields() throws Exception {
        // Two integer fields and a name field give the expression something to evaluate; each
        // control is declared before the form line that attaches the plugins.
        FormulaHost host = new FormulaHost().run("entity hbp_funcdemo name integerfield5:integer integerfield6:integer originalexp",
            "control formulaeditor CustomControl", "control functree TreeView", "control searchfunc Search",
            "control deschtml Html", "control fs_baseinfo Container",
            "form hbp_funcdemo " + FuncDemoSettingEdit.class.getName() + " " + FuncDemoTreePlugin.class.getName());
        // Group nodes carry a group_ prefix and function nodes carry their bare ids.
        assertEquals(Set.of("group_数学", "1", "2", "group_文本", "3"), ((TreeView) host.view().getControl("functree")).getNodes().keySet());
        host.run("node functree 3");
        assertEquals("文本左起的若干字", ((Html) host.view().getControl("deschtml")).getConent());
        host.run("dblnode functree 3");
        assertEquals("LEFT( , )", host.lastSent("formulaeditor").get("value"));

        // The expected 25 is 12 * 2 + 1, so the larger set integer, 12, is what MAX must return.
        host.run("set integerfield5 7", "set integerfield6 12", "set name 张三丰",
            "custom formulaeditor change MAX(UNIT_TEST1, UNIT_TEST3) * 2 + ABS(-1)", "bar save save");
        assertTrue(host.printed().contains("tip: 函数表达式执行结果为：25。"), host.printed());
        assertTrue(host.printed().contains("save: done"), host.printed());
        // LEFT of the name 张三丰 taking 2 characters yields 张三.
        assertTrue(host.run("custom formulaeditor change LEFT(UNIT_TEST5, 2)", "bar save save").printed().contains("结果为：张三。"));
        // UNIT_TEST4 has no value bound here, so evaluation fails and the tip carries the parser's
        // position-prefixed message.
        assertTrue(host.run("custom formulaeditor change UNIT_TEST4 + 1", "bar save save").printed()
            .contains("tip: 1:1 variable 'UNIT_TEST4' is undefined"), host.printed());
    }
}
