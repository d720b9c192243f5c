/*
 * Loads the example compare setup through ScriptHost with the listcells option. It then reads the
 * versions list control billlistap as strings of its visible cells. The checks are the two highest
 * versions shown side by side, which fields got a cell style, and that the checkbox and the
 * version drop-down bind the list again.
 */
package kd.hr.hbp.formplugin.web.newhismodel;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import host.ScriptHost;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.list.BillList;

class HisVersionComparePluginTest {

    /**
     * Only columns whose getVisible is not 0 contribute, joined by "|". A column the form hides
     * therefore drops out of the string; this is how the checkbox and the drop-down checks see
     * column changes.
     */
    private String cells(BillList list, DynamicObject row) {
        return list.getListColumns().stream().filter(column -> column.getVisible() != 0)
                .map(column -> String.valueOf(list.getCellValue(row, column))).collect(Collectors.joining("|"));
    }

    @Test
    void theTwoHighestVersionsSideBySideWithDifferencesColouredAndUnreadableFieldsMasked() throws Exception {
        // the records, the versions list page and the compare form of the example script
        ScriptHost host = new ScriptHost("stubs/hiscompare.script", "listcells");
        BillList list = host.view().getControl("billlistap");
        assertEquals("******|5|V003|Senior clerk|J1", cells(list, list.getRows().get(0)));
        assertEquals("******|4|V002|Clerk|J1", cells(list, list.getRows().get(1)));
        // The styled field keys are deduplicated and sorted, so the check does not depend on how
        // many cells of a field were coloured or in what order.
        assertEquals("[description, grade, hisversion, name]", list.getCellStyles().stream().map(style -> style.getFieldKey())
                .distinct().sorted().collect(Collectors.toList()).toString());
        // With the checkbox set, the last column drops out. Its value, J1, is the same in both
        // rows.
        host.run("set checkboxfield true");
        assertEquals("******|5|V003|Senior clerk", cells(list, list.getRows().get(0)));
        // another pair picked in the drop-down: the form binds again, colours and changed columns follow it
        host.run("custom customcontrolap change 12,11");
        assertEquals("******|4|V002", cells(list, list.getRows().get(0)));
        assertEquals("[description, grade, hisversion]", list.getCellStyles().stream().map(style -> style.getFieldKey())
                .distinct().sorted().collect(Collectors.toList()).toString());
    }
}
