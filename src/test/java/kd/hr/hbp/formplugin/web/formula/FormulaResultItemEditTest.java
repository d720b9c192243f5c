/*
 * Checks the formula form's result item field through script commands: a lookup by text, setting
 * the field by number, opening the chosen item's detail form in a child form, then searching the
 * result item list.
 */
package kd.hr.hbp.formplugin.web.formula;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.list.ListView;

class FormulaResultItemEditTest {

    @Test
    void theResultItemDropDownListAndDetailShowThePageCachedItems() throws Exception {
        FormulaHost host = new FormulaHost().run("lookup resultitem 金额");
        assertTrue(host.printed().contains("\"data\":[[\"UNIT_TEST_MONEY\",\"测试_金额\"]]"), host.printed());
        host.run("setid resultitem UNIT_TEST_NUM");
        assertEquals("测试_数值", ((DynamicObject) host.value("resultitem")).getString("name"));
        // An unknown number leaves the field null rather than keeping the item set just before.
        host.run("setid resultitem NO_SUCH_ITEM");
        assertNull(host.value("resultitem"));

        host.run("setid resultitem UNIT_TEST_INT", "detail resultitem", "child " + FormulaCalItemEdit.class.getName());
        assertEquals("UNIT_TEST_INT", host.value("uniquecode"));
        assertEquals("整数", host.value("datatype"));
        // Searching name and number for 测试_金 must leave only the money item's row in the list.
        host.run("close", "list hbp_calresultitem " + FormulaCalItemList.class.getName(), "search name,number 测试_金");
        List<DynamicObject> rows = ((ListView) host.view()).getRows();
        assertEquals(List.of("UNIT_TEST_MONEY"), rows.stream().map(row -> row.getString("number")).toList());
    }
}
