/*
 * Drives a formula unit test form through a scripted FormulaHost and checks two things: its cache
 * refresh and bulk re-parse operations, and its save-and-new button. Each test builds a host and
 * runs text commands against it. It then reads what was sent to the formula editor control, the
 * printed output, or rows loaded back with BusinessDataServiceHelper.
 */
package kd.hr.hbp.formplugin.web.formula;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

class FormulaUnitTestEditTest {

    @Test
    void refreshCacheRebuildsTheEditorKeysAndUpdateReparsesEveryStoredFormula() throws Exception {
        // The refresh operation is expected to push a refreshKey call to the editor while the
        // printed operation result still reads failed, cancelled.
        FormulaHost host = new FormulaHost().run("op refreshcache");
        assertEquals("refreshKey", host.lastSent("formulaeditor").get("method"));
        assertTrue(host.printed().contains("refreshcache: failed, cancelled"));

        // The first row's expression parses. The second refers to an item GONE, so re-parsing it
        // is expected to leave its executeexp empty and print a tip naming that row's name and id.
        host.run("row hbp_formulaunittest {\"id\":900,\"name\":\"旧\",\"uniquecodeexp\":\"UNIT_TEST[UNIT_TEST_INT] + FC[ABS](-1)\"}",
            "row hbp_formulaunittest {\"id\":901,\"name\":\"坏公式\",\"uniquecodeexp\":\"UNIT_TEST[GONE] + 1\"}", "op doupdatedbdata");
        DynamicObject updated = BusinessDataServiceHelper.loadSingle(900L, "hbp_formulaunittest");
        // After the update, originalexp carries display names, executeexp carries the codes with
        // the function rewritten, and dependentfunc lists the function the expression uses.
        assertEquals("UNIT_TEST[测试_整数] + FC[绝对值](-1)", updated.get("originalexp"));
        assertEquals("UNIT_TEST_INT + ABS:abs(-1)", updated.get("executeexp"));
        assertEquals("ABS", updated.get("dependentfunc"));
        assertNull(BusinessDataServiceHelper.loadSingle(901L, "hbp_formulaunittest").get("executeexp"));
        assertTrue(host.printed().contains("tip: update_data_is_wrong_please_check_name_is_坏公式,id_is_901"));
    }

    @Test
    void saveAndNewSavesTheParsedFormulaThenOpensANewOne() throws Exception {
        FormulaHost host = new FormulaHost().run("set name 夜班费", "custom formulaeditor change UNIT_TEST[测试_整数] * 2",
            "set resultitem UNIT_TEST_MONEY", "bar saveandnew saveandnew");
        // The stored row must hold the parsed original and execute expressions exactly as a plain
        // save would write them.
        assertTrue(host.run("rows hbp_formulaunittest").printed().contains("name=夜班费, originalexp=UNIT_TEST[测试_整数] * 2, executeexp=UNIT_TEST_INT * 2,"),
            "saved as a save does");
        assertNull(host.value("name"), "a new formula");
        String tree = host.run("tree functree").printed();
        // The tree on the freshly opened page must already list the data grade's columns, indented
        // under their grade node.
        assertTrue(tree.contains("      系数  (11_系数)") && tree.contains("      上限  (11_上限)"), "the new page's tree holds the data grade's columns");
        host.run("dblnode functree 11_系数");
        // Double-clicking a column node inserts a DG call template with the grade name in brackets
        // and the column name in the third argument slot.
        assertEquals("DG[绩效系数]( , , 系数)", host.lastSent("formulaeditor").get("value"));
    }
}
