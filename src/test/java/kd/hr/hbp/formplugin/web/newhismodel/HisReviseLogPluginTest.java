/*
 * Tests the revision-log form, which compares a revised version with its source in a tree grid.
 * Each grid row is read as property|bv|av|next, where ">" in next marks a row that opens further
 * with rowclick, and the fore colour of each cell style marks the row's kind of change. Three data
 * sets are used: the example script, an hrtest_post pair, and an hrtest_route pair with nested
 * entries. The route data also exercises the onlychanged box and the entryentityline breadcrumb.
 */
package kd.hr.hbp.formplugin.web.newhismodel;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import host.PluginHost;
import kd.bos.form.control.EntryGrid;

class HisReviseLogPluginTest {

    private final PluginHost host = new PluginHost(new PrintStream(OutputStream.nullOutputStream()));

    /**
     * Flattens each treeentryentity row of the current model into "property|bv|av|next"; a missing
     * value prints as null.
     */
    private List<String> grid() {
        return host.view().getModel().getEntryEntity("treeentryentity").stream()
                .map(row -> row.get("property") + "|" + row.get("bv") + "|" + row.get("av") + "|" + row.get("next"))
                .collect(Collectors.toList());
    }

    /**
     * Lists the fore colour of each cell style on the grid control, in style order, so its
     * positions line up with the rows of grid().
     */
    private List<String> colours() {
        return ((EntryGrid) host.view().getControl("treeentryentity")).getCellStyles().stream()
                .map(style -> style.getForeColor()).collect(Collectors.toList());
    }

    /** The revision log of a revised version, as the host opens it. */
    private void open(String logId, String entityNumber) throws ReflectiveOperationException {
        host.run("param logId " + logId + "L");
        host.run("param entityNumber " + entityNumber);
        host.run("control treeentryentity TreeEntryGrid");
        host.run("form hbp_reviselog kd.hr.hbp.formplugin.web.newhismodel.HisReviseLogPlugin");
    }

    @Test
    void revisedVersionAgainstItsSourceDrillsIntoEntriesAndListsAttachmentChanges() throws Exception {
        // the records and form of the example script, up to the form's opening
        for (String line : Files.readAllLines(Path.of("stubs/hisreviselog.script"))) {
            host.run(line);
            // Stops right after the first form line, so every later step is driven by the test.
            if (line.startsWith("form ")) {
                break;
            }
        }
        // The top level shows a changed field, an eduentry row that opens further, and the
        // attachments as one removed row and one added row, each with an empty other side.
        assertEquals(List.of("description|files|files letters|null", "eduentry|null|null|>",
                "attachmentpanelap|cv-2023.pdf||null", "attachmentpanelap||cv-2024.pdf|null"), grid());
        host.run("rowclick treeentryentity 1");
        assertEquals(List.of("eduentry.1|null|null|>", "eduentry.3|null|null|>", "eduentry.2|null|null|>"), grid());
        // The three eduentry rows get three different colours, in the order 1, 3, 2.
        assertEquals(List.of("#55A0F5", "#26B175", "#E1453E"), colours());
        host.run("rowclick treeentryentity 0");
        assertEquals(List.of("degree|BA|MA|null", "awards|null|null|>"), grid());
        // Inside row eduentry.1 the degree changed from BA to MA, and both rows are in both
        // versions, so both take #55A0F5.
        assertEquals(List.of("#55A0F5", "#55A0F5"), colours(), "a row in both versions is revised");
        // a row in both versions listed after an added one is revised too
        host.run("row hrtest_post {\"id\":200,\"sourcevid\":0,\"datastatus\":\"1\",\"eduentry\":[{\"id\":5,\"school\":\"South\"},{\"id\":4,\"school\":\"Lake\"}]}");
        host.run("row hrtest_post {\"id\":201,\"sourcevid\":200,\"datastatus\":\"-1\",\"eduentry\":[{\"id\":4,\"school\":\"Bay\"}]}");
        open("201", "hrtest_post");
        host.run("rowclick treeentryentity 0");
        assertEquals(List.of("eduentry.5|null|null|>", "eduentry.4|null|null|>"), grid());
        // Entry 4, present in both versions, still gets #55A0F5 even though it is listed after
        // entry 5, which exists only in the source.
        assertEquals(List.of("#26B175", "#55A0F5"), colours());
        // rebuilt by the box, a field after an added sub-entry is revised; back by the breadcrumb, each sub-entry opens itself
        host.run("entity hrtest_stop_check item");
        host.run("entity hrtest_stop_mate name");
        host.run("entity hrtest_stop place checks:entry=hrtest_stop_check mates:entry=hrtest_stop_mate");
        host.run("entity hrtest_route sourcevid datastatus createtime legs:entry=hrtest_stop");
        host.run("row hrtest_route {\"id\":300,\"sourcevid\":0,\"datastatus\":\"1\",\"legs\":[{\"id\":51,\"place\":\"Bay\",\"checks\":[{\"id\":71}],\"mates\":[{\"id\":82}]}]}");
        host.run("row hrtest_route {\"id\":301,\"sourcevid\":300,\"datastatus\":\"-1\",\"legs\":[{\"id\":51,\"place\":\"Cove\",\"mates\":[{\"id\":81}]}]}");
        host.run("row bos_entitymeta {\"id\":\"hrtest_route\",\"number\":\"hrtest_route\"}");
        open("301", "hrtest_route");
        host.run("rowclick treeentryentity 0");
        // The first click opens legs and the second opens leg 51.
        host.run("rowclick treeentryentity 0");
        List<String> colours = colours();
        host.run("set onlychanged true");
        // Toggling onlychanged on leaves every row's colour unchanged, and row 0 keeps its revised
        // status text.
        assertEquals(colours, colours(), "the box keeps each row's status and colour");
        assertEquals("● 修订", host.view().getModel().getValue("status", 0));
        host.run("set onlychanged false");
        // Place shows the revised value Cove in bv and the source value Bay in av, and both child
        // entries can still be opened.
        assertEquals(List.of("place|Cove|Bay|null", "checks|null|null|>", "mates|null|null|>"), grid());
        assertEquals("#55A0F5", colours().get(0));
        host.run("rowclick treeentryentity 1");
        // Row 1 is mates; the breadcrumb click goes back up, and row 2 then opens mates, listing
        // 82 (source only) before 81 (revised only).
        host.run("click entryentityline");
        host.run("rowclick treeentryentity 2");
        assertEquals(List.of("mates.82|null|null|>", "mates.81|null|null|>"), grid());
    }
}
