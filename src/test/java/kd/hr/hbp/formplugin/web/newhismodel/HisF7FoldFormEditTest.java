/*
 * Checks that the fold F7 form builds its entry from columns the calling list left in the app
 * cache. The list opens first so its page id exists. The columns are stored under his_list_columns
 * plus that id. Only then is the form opened, which reads them while building its single entry
 * row.
 */
package kd.hr.hbp.formplugin.web.newhismodel;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import host.PluginHost;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.control.EntryGrid;

class HisF7FoldFormEditTest {

    private final PluginHost host = new PluginHost(new PrintStream(OutputStream.nullOutputStream()));

    @Test
    void oneRowWithTheCallerListsColumnsFromTheAppCache() throws ReflectiveOperationException {
        host.run("list hrtest_position");
        String pageId = host.view().getPageId();
        // The second column has no fieldName, and the checks below show it adds neither a property
        // nor a grid item.
        host.run("appcache hbp his_list_columns" + pageId + " [{\"fieldName\":\"number\",\"caption\":\"Number\"},{\"caption\":\"Unnamed\"}]");
        host.run("entity hbp_f7fold_row seq");
        host.run("entity hbp_f7fold entryentity:entry=hbp_f7fold_row");
        host.run("control entryentity EntryGrid");
        host.run("form hbp_f7fold " + HisF7FoldFormEdit.class.getName());
        DynamicObjectCollection rows = host.view().getModel().getEntryEntity("entryentity");
        assertEquals(1, rows.size());
        // The row type keeps seq and gains number, whose display name is the caption Number.
        assertEquals("seq seq, number Number", rows.getDynamicObjectType().getProperties().stream()
                .map(property -> property.getName() + " " + property.getDisplayName()).collect(Collectors.joining(", ")));
        // The grid lists only number: seq is a property of the row but not a grid column.
        assertEquals("number", ((EntryGrid) host.view().getControl("entryentity")).getItems().stream()
                .map(item -> item.getKey()).collect(Collectors.joining(",")));
    }
}
