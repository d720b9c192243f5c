/*
 * Tests walk the formula form from inserting text into the custom formula editor, through grammar
 * check, formatting and save, to submit. After each step the test reads what was sent to the
 * editor or the saved fields.
 */
package kd.hr.hbp.formplugin.web.formula;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class FormulaSettingEditTest {

    /**
     * The custom line hands the editor this formula as if it had been typed.
     */
    private static final String FORMULA = "custom formulaeditor change if UNIT_TEST[测试_数值] > FC[最大值](UNIT_TEST[测试_整数], 10)"
        + " then result = UNIT_TEST[测试_数值] * 2 else result = SUM_TEST[年度累计] endif";

    @Test
    void insertsItemsFunctionsAndOperatorsChecksAndSavesTheParsedFormulaThenSubmitLocksIt() throws Exception {
        FormulaHost host = new FormulaHost();
        // A double click on an item sends its name-based reference to the editor.
        host.run("dblnode itemtreeview UNIT_TEST_NUM");
        assertEquals("UNIT_TEST[测试_数值]", host.lastSent("formulaeditor").get("value"));
        host.run("dblnode functree 1");
        assertEquals("FC[最大值]( , )", host.lastSent("formulaeditor").get("value"));
        // A double click on a parameter node sends the call with that result column filled in.
        host.run("dblnode functree 11_系数");
        assertEquals("DG[绩效系数]( , , 系数)", host.lastSent("formulaeditor").get("value"));
        // Operator buttons send their keyword padded with spaces.
        host.run("click condition_then");
        assertEquals(" then ", host.lastSent("formulaeditor").get("value"));

        // Save is refused first for an empty editor.
        assertTrue(host.run("bar save save").printed().contains("tip: 没有维护公式配置。"));
        // The grammar check reports the unclosed parenthesis.
        host.run("custom formulaeditor change UNIT_TEST[测试_数值] + (1", "op grammarcheck");
        assertTrue(host.printed().contains("tip: 公式语法错误：括号不匹配。"), host.printed());
        // Save is refused next for a formula with no result item.
        assertTrue(host.run(FORMULA, "bar save save").printed().contains("tip: 请选择结果项。"));

        // Formatting breaks the formula into lines and indents each branch.
        host.run("set resultitem UNIT_TEST_MONEY", "op formulaformat");
        assertEquals("if UNIT_TEST[测试_数值] > FC[最大值](UNIT_TEST[测试_整数], 10) then\n    result = UNIT_TEST[测试_数值] * 2\n"
            + "else\n    result = SUM_TEST[年度累计]\nendif", host.lastSent("formulaeditor").get("value"));
        assertTrue(host.run("bar save save").printed().contains("save: done"));
        // The saved executable form uses item codes and braces, and the SUM_TEST accumulator
        // becomes ACC_YEAR.
        assertEquals("if ( UNIT_TEST_NUM > MAX:max(UNIT_TEST_INT, 10) ) { result = UNIT_TEST_NUM * 2 } else { result = ACC_YEAR }",
            host.value("executeexp"));
        assertEquals("if UNIT_TEST[UNIT_TEST_NUM] > FC[MAX](UNIT_TEST[UNIT_TEST_INT], 10) then result = UNIT_TEST[UNIT_TEST_NUM] * 2"
            + " else result = SUM_TEST[ACC_YEAR] endif", host.value("uniquecodeexp"));
        // Items read directly and items passed to a function are kept in separate fields.
        assertEquals("ACC_YEAR,UNIT_TEST_NUM", host.value("dependentcalitem"));
        assertEquals("UNIT_TEST_INT", host.value("dependentcalitemforfunc"));
        assertEquals("MAX", host.value("dependentfunc"));
        assertEquals("UNIT_TEST_MONEY", host.value("resultitemuniquecode"));
        // The result item's code and scale are copied onto the formula.
        assertEquals(4, host.value("resultitemscale"));

        host.run("op submit");
        // Submit sets the editor to read-only with no cursor.
        assertEquals("nocursor", host.lastSent("formulaeditor").get("readOnly"));
        int sent = ((kd.bos.ext.form.control.CustomControl) host.view().getControl("formulaeditor")).getSent().size();
        host.run("dblnode itemtreeview UNIT_TEST_NUM");
        // After submit, a double click sends nothing more to the editor.
        assertEquals(sent, ((kd.bos.ext.form.control.CustomControl) host.view().getControl("formulaeditor")).getSent().size());
    }
}
