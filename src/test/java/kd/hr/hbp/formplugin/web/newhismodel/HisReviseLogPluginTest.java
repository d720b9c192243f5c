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

    private List<String> grid() {
        return host.view().getModel().getEntryEntity("treeentryentity").stream()
                .map(row -> row.get("property") + "|" + row.get("bv") + "|" + row.get("av") + "|" + row.get("next"))
                .collect(Collectors.toList());
    }

    @Test
    void revisedVersionAgainstItsSourceDrillsIntoEntriesAndListsAttachmentChanges() throws Exception {
        // the records and form of the example script, up to the form's opening
        for (String line : Files.readAllLines(Path.of("stubs/hisreviselog.script"))) {
            host.run(line);
            if (line.startsWith("form ")) {
                break;
            }
        }
        assertEquals(List.of("description|files|files letters|null", "eduentry|null|null|>",
                "attachmentpanelap|cv-2023.pdf||null", "attachmentpanelap||cv-2024.pdf|null"), grid());
        host.run("rowclick treeentryentity 1");
        assertEquals(List.of("eduentry.1|null|null|>", "eduentry.3|null|null|>", "eduentry.2|null|null|>"), grid());
        assertEquals(List.of("#55A0F5", "#26B175", "#E1453E"), ((EntryGrid) host.view().getControl("treeentryentity"))
                .getCellStyles().stream().map(style -> style.getForeColor()).collect(Collectors.toList()));
        host.run("rowclick treeentryentity 0");
        assertEquals(List.of("degree|BA|MA|null", "awards|null|null|>"), grid());
        assertEquals(List.of("#55A0F5", "#55A0F5"), ((EntryGrid) host.view().getControl("treeentryentity"))
                .getCellStyles().stream().map(style -> style.getForeColor()).collect(Collectors.toList()), "a row in both versions is revised");
        // a row in both versions listed after an added one is revised too
        host.run("row hrtest_post {\"id\":200,\"sourcevid\":0,\"datastatus\":\"1\",\"eduentry\":[{\"id\":5,\"school\":\"South\"},{\"id\":4,\"school\":\"Lake\"}]}");
        host.run("row hrtest_post {\"id\":201,\"sourcevid\":200,\"datastatus\":\"-1\",\"eduentry\":[{\"id\":4,\"school\":\"Bay\"}]}");
        host.run("param logId 201L");
        host.run("param entityNumber hrtest_post");
        host.run("control treeentryentity TreeEntryGrid");
        host.run("form hbp_reviselog kd.hr.hbp.formplugin.web.newhismodel.HisReviseLogPlugin");
        host.run("rowclick treeentryentity 0");
        assertEquals(List.of("eduentry.5|null|null|>", "eduentry.4|null|null|>"), grid());
        assertEquals(List.of("#26B175", "#55A0F5"), ((EntryGrid) host.view().getControl("treeentryentity"))
                .getCellStyles().stream().map(style -> style.getForeColor()).collect(Collectors.toList()));
    }
}
