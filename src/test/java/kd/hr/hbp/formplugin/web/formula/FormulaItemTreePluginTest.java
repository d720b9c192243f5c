/*
 * Tests drive the value list that the float custom control shows for formula items, reading each
 * payload sent to it through FormulaHost.lastSent.
 */
package kd.hr.hbp.formplugin.web.formula;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.hr.hbp.business.service.formula.entity.floatcontrol.SelectItem;

class FormulaItemTreePluginTest {

    @SuppressWarnings("unchecked")
    private static List<SelectItem> items(FormulaHost host) {
        // Reads listItem from the last payload sent to the float control.
        return (List<SelectItem>) host.lastSent("float").get("listItem");
    }

    @Test
    void baseDataAndEnumItemsOpenTheirValueListAndAPickedValueIsInserted() throws Exception {
        // Clicking a base-data item sends its records as the list.
        FormulaHost host = new FormulaHost().run("node itemtreeview UNIT_TEST_FLOAT_BASE_TEXT");
        assertEquals(List.of("汉族", "回族"), items(host).stream().map(SelectItem::getShowValue).toList(), "enabled records only");
        // The search filters the list from start 0 by the text typed, leaving one match.
        host.run("custom float searchListItem {\"start\":0,\"nodeId\":\"UNIT_TEST_FLOAT_BASE_TEXT\",\"searchValue\":\"回\"}");
        // The show key is the quoted text the formula editor receives.
        assertEquals("\"回族\"", items(host).get(0).getShowKey());
        assertEquals(1, items(host).size());
        // Inserting a value forwards that key to the formula editor.
        host.run("custom float insertValue \"回族\"");
        assertEquals("\"回族\"", host.lastSent("formulaeditor").get("value"));

        // For an enum item, appendLoadData sends the page starting at 1.
        host.run("node itemtreeview UNIT_TEST_FLOAT_ENUM",
            "custom float appendLoadData {\"start\":1,\"nodeId\":\"UNIT_TEST_FLOAT_ENUM\",\"isAppend\":\"true\"}");
        assertEquals(List.of("已提交", "已审核"), items(host).stream().map(SelectItem::getShowValue).toList());
        // 1 + the 2 items sent gives 3 as the next start.
        assertEquals(3, host.lastSent("float").get("nextStart"));

        // A plain number item has no value list.
        host.run("node itemtreeview UNIT_TEST_NUM");
        assertFalse(host.view().getControl("float").isVisible(), "an item without values hides the list");
    }
}
