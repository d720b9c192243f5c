/*
 * Drives the data grade form and its parameter dialog through a script host whose run returns the
 * printed output as text, which the tests search for messages and values. openStored opens stored
 * grade 100 in edit with the decision table control registered first, and DIALOG_CONTROLS
 * registers the dialog's grids and base data field before the dialog opens. ROW is a one-row table
 * value with conditions 1 and 2 and result 3, and String.format puts the result value into it. The
 * tests cover saving and submitting, a new grade with no table, and how the dialog checks, deletes
 * and returns parameters.
 */
package kd.hr.hbp.formplugin.web.datagrade;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import host.ScriptHost;

class DataGradeEditTest {
    private static final String EDIT = DataGradeEdit.class.getName();
    private static final String ROW = "[{\"condition\":[{\"id\":1,\"compare\":\"and\",\"value\":[\"A\"]},{\"id\":2,\"compare\":\"and\",\"value\":[\">=3\"]}],"
        + "\"result\":[{\"id\":3,\"value\":\"%s\"}]}]";

    private static ScriptHost openStored() throws Exception {
        ScriptHost host = new ScriptHost("stubs/datagrade.script");
        // The control line comes before the form line so that the form finds a decision table
        // control when it loads.
        host.run("control datagradedecisiontableap DataGradeDecisionTable", "show pkid 100", "show billstatus EDIT", "form hbp_datagrade " + EDIT);
        return host;
    }

    private static final String[] DIALOG_CONTROLS = {"control conditionparam EntryGrid", "control resultparam EntryGrid",
        "control cbasedatafield BasedataEdit"};

    @Test
    void theStoredTableIsEditedCheckedSavedAndViewedAfterSubmit() throws Exception {
        ScriptHost host = openStored();
        // An empty result value is refused with a tip naming row 1 and the result parameter.
        String saved = host.run("cache datagradedecisiontableap#$_value " + String.format(ROW, ""), "op save");
        assertTrue(saved.contains("tip: 第1行的结果“系数”不能为空。"), saved);
        // A number containing Chinese characters is refused.
        saved = host.run("set number 司龄DG", "op save");
        assertTrue(saved.contains("tip: 编码不允许包含特殊字符或中文字符。"), saved);
        // With "1.5", saving succeeds, the stored parameter holds the value with the table in view
        // status, and the unique code is the record id 100.
        saved = host.run("set number DG_AGE", "cache datagradedecisiontableap#$_value " + String.format(ROW, "1.5"), "op save",
            "print datagradeparam", "print uniquecode");
        assertTrue(saved.contains("save: done"), saved);
        assertTrue(saved.contains("\"value\":\"1.5\"") && saved.contains("\"billStatus\":\"view\""), saved);
        assertTrue(saved.contains("uniquecode = 100"), saved);
        // Submitting puts the table into view status, and the simulate button opens the
        // calculation form, whose cached table value still holds "1.5".
        String submitted = host.run("op submit", "click analogoperationbtn", "child " + SimulateCalculateEdit.class.getName(),
            "cache datagradedecisiontableap#$_allvalue");
        assertTrue(submitted.contains("datagradedecisiontableap.updateBillStatus \"view\""), submitted);
        assertTrue(submitted.contains("shows form hbp_dgsimulatecal"), submitted);
        assertTrue(submitted.contains("_allvalue = {") && submitted.contains("\"value\":\"1.5\""), submitted);
    }

    @Test
    void aNewDataGradeHasNoTableUntilTheParametersComeBack() throws Exception {
        ScriptHost host = new ScriptHost("stubs/datagrade.script");
        // A new grade hides the table, and simulating asks for the parameters to be configured
        // first.
        String opened = host.run("control datagradedecisiontableap DataGradeDecisionTable", "form hbp_datagrade " + EDIT, "click analogoperationbtn");
        assertTrue(opened.contains("datagradedecisiontableap =   [hidden]") && opened.contains("tip: 请先配置参数再进行模拟运算。"), opened);
        host.run(DIALOG_CONTROLS);
        // Confirming the dialog with the result parameter 系数 of type "4" sends the definition to
        // the table, but saving is still refused because the table has no rows.
        String configured = host.run("click configurationbtn", "child " + DataGradeParamEdit.class.getName(), "addrow resultparam", "set rparamname 系数 0", "set rparamtype \"4\" 0",
            "op donothing", "close", "set number DG_NEW", "op save");
        assertTrue(configured.contains("datagradedecisiontableap.updateControlData") && configured.contains("\\\"name\\\":\\\"系数\\\""), configured);
        assertTrue(configured.contains("tip: 数据分级表不能为空。"), configured);
        assertFalse(configured.contains("save: done"), configured);
    }

    @Test
    void theParameterDialogChecksTypesAsksBeforeDeletingAndReconcilesTheRows() throws Exception {
        ScriptHost host = openStored();
        host.run(DIALOG_CONTROLS);
        // The base data F7 lists base form models; a condition of type "1" with no base data field
        // is refused.
        String dialog = host.run("click configurationbtn", "child " + DataGradeParamEdit.class.getName(), "f7 cbasedatafield",
            "addrow conditionparam", "set cparamname 职级 2", "set cparamtype \"1\" 2", "op donothing");
        assertTrue(dialog.contains("filter: modeltype = BaseFormModel and (tablename !=  )  rows: 职级, 职等"), dialog);
        assertTrue(dialog.contains("tip: 基础资料类型不能为空。"), dialog);
        // Row 1 is used by the table's conditions, so deleting it asks for confirmation, and the
        // answer Yes removes it.
        String deleted = host.run("set cbasedatafield 1 2", "set cparamtype \"3\" 2", "grid conditionparam cparamname cprecision",
            "rowclick conditionparam 1", "op deleteentry", "answer Yes", "grid conditionparam cparamname");
        assertTrue(deleted.contains("2: 职级 | 2"), deleted);
        assertTrue(deleted.contains("confirm: 此参数已配置对应的条件或结果"), deleted);
        String after = deleted.substring(deleted.indexOf("> grid conditionparam cparamname\n"));
        // After the deletion the grid holds 等级 and the new 职级, and 司龄 is gone.
        assertTrue(after.contains("0: 等级") && after.contains("1: 职级") && !after.contains("司龄"), deleted);
        String returned = host.run("op donothing", "close", "cache datagradedecisiontableap#$_value");
        // Closing returns the new parameter to the table, and condition 2 is dropped from the
        // table value while condition 1 stays.
        assertTrue(returned.contains("returned to parent") && returned.contains("\\\"name\\\":\\\"职级\\\""), returned);
        assertFalse(returned.contains("\"id\":2,"), returned);
        assertTrue(returned.contains("\"compare\":\"and\",\"id\":1,"), returned);
    }

    @Test
    void aStoredBaseDataConditionKeepsItsEntityThroughTheDialog() throws Exception {
        ScriptHost host = new ScriptHost("stubs/datagrade.script");
        // Stored grade 200 has a base data condition 5 that points at base data field "2", which
        // must come back unchanged after the dialog is confirmed.
        host.run("row hbp_datagrade {\"id\":200,\"datagradeparam\":\"{\\\"head\\\":{\\\"condition\\\":[{\\\"id\\\":5,\\\"name\\\":\\\"职等\\\","
            + "\\\"paramType\\\":\\\"1\\\",\\\"basedatafield\\\":\\\"2\\\"}],\\\"result\\\":[]},\\\"value\\\":[]}\"}",
            "control datagradedecisiontableap DataGradeDecisionTable", "show pkid 200", "show billstatus EDIT", "form hbp_datagrade " + EDIT);
        host.run(DIALOG_CONTROLS);
        String returned = host.run("click configurationbtn", "child " + DataGradeParamEdit.class.getName(), "op donothing");
        assertTrue(returned.contains("returned to parent: \"{\\\"head\\\":{\\\"condition\\\":[{\\\"basedatafield\\\":\\\"2\\\""), returned);
    }

    @Test
    void aRepeatedNameAfterAnEmptyRowIsRefusedAndARowWithoutTypeIsReturned() throws Exception {
        ScriptHost host = openStored();
        host.run(DIALOG_CONTROLS);
        // Two empty rows are added before row 3 is named 等级, a name that is already used; the
        // dialog refuses it and returns nothing.
        String repeated = host.run("click configurationbtn", "child " + DataGradeParamEdit.class.getName(), "addrow conditionparam",
            "addrow conditionparam", "set cparamname 等级 3", "op donothing");
        assertTrue(repeated.contains("tip: 条件参数名重复。") && !repeated.contains("returned to parent"), repeated);
        // Renaming the row to 职级 lets the dialog return, even with the empty rows that have no
        // type.
        String returned = host.run("set cparamname 职级 3", "op donothing");
        assertTrue(returned.contains("returned to parent") && returned.contains("\\\"name\\\":\\\"职级\\\""), returned);
    }
}
