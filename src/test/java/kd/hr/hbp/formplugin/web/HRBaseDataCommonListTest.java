/*
 * Opens base-data lists through a PluginHost fed text lines and checks the row ids shown, the
 * selection, hidden controls and the forms a list opens. Plugins are named on the "list" line in
 * the order they apply.
 */
package kd.hr.hbp.formplugin.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import host.PluginHost;
import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.form.ShowType;
import kd.bos.mvc.list.ListView;
import kd.hr.hbp.formplugin.web.md.MDStatusFilterList;
import kd.hr.hbp.formplugin.web.rp.HRRelatePageHideFilterList;

/** Base-data list defaults, driven as the host drives a list. */
class HRBaseDataCommonListTest {

    /**
     * One host per test instance; the entity and rows set up earlier stay on it for later lines.
     */
    private final PluginHost host = new PluginHost(new PrintStream(OutputStream.nullOutputStream()));

    /**
     * Runs each line and casts the current view, so the last opening line must open a list.
     */
    private ListView list(String... lines) throws ReflectiveOperationException {
        for (String line : lines) {
            host.run(line);
        }
        return (ListView) host.view();
    }

    private static List<Object> ids(ListView list) {
        return list.getRows().stream().map(row -> row.get("id")).collect(Collectors.toList());
    }

    /**
     * Appends each plugin's class name to the open line. Record 1 is status C and enabled, 2 is
     * status LD and enabled, 3 is status C and disabled.
     */
    private ListView staffTypes(Class<?>... plugins) throws ReflectiveOperationException {
        StringBuilder open = new StringBuilder("list hbss_stafftype");
        for (Class<?> plugin : plugins) {
            open.append(' ').append(plugin.getName());
        }
        return list("entity hbss_stafftype number name status enable",
                "row hbss_stafftype {\"id\":1,\"status\":\"C\",\"enable\":\"1\"}",
                "row hbss_stafftype {\"id\":2,\"status\":\"LD\",\"enable\":\"1\"}",
                "row hbss_stafftype {\"id\":3,\"status\":\"C\",\"enable\":\"0\"}", open.toString());
    }

    @Test
    void listHidesLdAndADeleteRefreshesAndClearsTheSelection() throws ReflectiveOperationException {
        ListView list = staffTypes(HRBaseDataCommonList.class);
        // Row 2 with status LD is hidden; disabled row 3 still shows.
        assertEquals(List.of(1L, 3L), ids(list));
        // With nothing selected the delete fails and the rows stay.
        list("op delete");
        assertEquals(List.of(1L, 3L), ids(list), "a failed delete leaves the list");
        // Deleting selected row 3 refreshes the list and empties the selection.
        list("select 3", "op delete");
        assertEquals(List.of(1L), ids(list));
        assertTrue(list.getSelectedRows().isEmpty());
    }

    @Test
    void mobileListShowsEnabledOnlyAndMdDropsTheStatusFilter() throws ReflectiveOperationException {
        // The mobile list drops LD row 2 and disabled row 3.
        assertEquals(List.of(1L), ids(staffTypes(HRBaseDataCommonMobList.class)));
        // Reuses the records already on the host; with the MD plugin after the common list, LD row
        // 2 shows again.
        assertEquals(List.of(1L, 2L, 3L), ids(list("list hbss_stafftype " + HRBaseDataCommonList.class.getName() + " "
                + MDStatusFilterList.class.getName())));
    }

    @Test
    void configListOpensTheDoubleClickedRowInAModalEdit() throws ReflectiveOperationException {
        // Double-clicking row 11 opens the same form id modally in EDIT with that pk.
        ListView list = list("row hbp_numberconfig {\"id\":11}", "list hbp_numberconfig " + HRConfigList.class.getName(),
                "dblclick 11");
        BaseShowParameter shown = (BaseShowParameter) list.getShownForms().get(0);
        assertEquals("hbp_numberconfig", shown.getFormId());
        assertEquals(11L, shown.getPkId());
        assertEquals(ShowType.Modal, shown.getOpenStyle().getShowType());
        assertEquals(OperationStatus.EDIT, shown.getStatus());
    }

    @Test
    void embeddedListHidesTheFilterPanelAndFastSearch() throws ReflectiveOperationException {
        ListView list = staffTypes(HRRelatePageHideFilterList.class);
        // The embedded-list plugin hides both the filter container and the fast search grid.
        assertFalse(list.getControl("filtercontainerap").isVisible());
        assertFalse(list.getControl("fastsearchgridview").isVisible());
    }
}
