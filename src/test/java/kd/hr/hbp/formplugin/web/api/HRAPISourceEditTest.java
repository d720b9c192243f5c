/*
 * Replays the API source script up to its first form line, then edits the form as a user would.
 * Choosing a query entity fills the entity and field grids, clicking an entity row or searching
 * narrows the field grid, saving switches to view status and modify switches back to edit. The
 * rows helper flattens an entry grid into "a|b" strings per row for the listed fields.
 */
package kd.hr.hbp.formplugin.web.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import host.PluginHost;
import kd.bos.context.RequestContext;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;

class HRAPISourceEditTest {

    private final PluginHost host = new PluginHost(new PrintStream(OutputStream.nullOutputStream()));

    /** The script sets the current user; the next tests get back the one before. */
    private final long userBefore = RequestContext.get().getCurrUserId();

    @AfterEach
    void restoreUser() {
        RequestContext.get().setUserId(userBefore);
    }

    private List<String> rows(String entry, String... fields) {
        // String.valueOf turns an empty field into "null", so a missing value still shows up in
        // the compared string.
        return host.view().getModel().getEntryEntity(entry).stream()
                .map(row -> java.util.Arrays.stream(fields).map(field -> String.valueOf(row.get(field))).collect(Collectors.joining("|")))
                .collect(Collectors.toList());
    }

    @Test
    void queryEntityFillsEntityAndFieldGridsWhichClickAndSearchNarrow() throws Exception {
        // Only the lines up to and including the first form line run, so the form is open with the
        // script's data loaded.
        for (String line : Files.readAllLines(Path.of("stubs/apisource.script"))) {
            host.run(line);
            if (line.startsWith("form ")) {
                break;
            }
        }
        assertEquals("Lee", ((DynamicObject) host.view().getModel().getValue("puber")).getString("name"));
        // The main entity F7 lists only query list models.
        assertEquals("modeltype = QueryListModel", host.view().showF7("mainentity").getListFilterParameter().getFilter().toString());
        host.run("set mainentity hrtest_personquery");
        // The entity grid holds the query's main entity and the joined org entity; the field grid
        // gives each query field with its Java type.
        assertEquals(List.of("hrtest_person|Person", "bd_org|Organisation"), rows("entryentity", "entitykey", "entity"));
        assertEquals(List.of("number|java.lang.String", "name|java.lang.String", "salary|java.math.BigDecimal", "birthday|java.util.Date",
                "org|kd.bos.dataentity.entity.DynamicObject"), rows("entryfield", "queryfield", "apifieldtype"));
        // The second pair of grids lists the base data entity that a field refers to; the fifth
        // field row is the person's org field pointing to bd_org.
        assertEquals(List.of("bd_org"), rows("entryentity1", "entitykey1"));
        assertEquals("org|hrtest_person|bd_org", rows("entryfield1", "queryfield1", "queryfieldentity1", "baseentityname").get(4));
        // Clicking the bd_org row shows only that entity's fields; clicking row 0 brings back the
        // main entity before the search for "na" leaves only name.
        host.run("rowclick entryentity 1");
        assertEquals(List.of("name|bd_org", "number|bd_org"), rows("entryfield", "queryfield", "queryfieldentity"));
        host.run("rowclick entryentity 0");
        host.run("find searchap na");
        assertEquals(List.of("name"), rows("entryfield", "queryfield"));
        // Choosing the app fills its cloud.
        host.run("set bizapp hrapp");
        assertEquals("HR", ((DynamicObject) host.view().getModel().getValue("bizcloud")).getString("number"));
        host.run("op save");
        assertEquals(OperationStatus.VIEW, host.view().getFormShowParameter().getStatus());
        assertTrue(host.view().getControl("bar_modify").isVisible());
        host.run("op modify");
        assertEquals(OperationStatus.EDIT, host.view().getFormShowParameter().getStatus());
        assertFalse(host.view().getControl("bar_modify").isVisible());
        // Clearing the main entity hides the panel.
        host.run("set mainentity null");
        assertFalse(host.view().getControl("flexpanelap1").isVisible());
        // A second query entity whose hours field has a caption: the caption becomes the field
        // name and the type is Integer, while number, which has no caption, shows its key.
        for (String line : List.of("entity hrtest_course number hours:integer", "caption hrtest_course.hours 课时",
                "queryentity hrtest_coursequery hrtest_course select=number,hours", "row bos_entityobject {\"id\":\"hrtest_coursequery\",\"number\":\"hrtest_coursequery\"}",
                "set mainentity hrtest_coursequery")) {
            host.run(line);
        }
        assertEquals(List.of("number|number|java.lang.String", "hours|课时|java.lang.Integer"), rows("entryfield", "queryfield", "queryfieldname", "apifieldtype"));
    }

    @Test
    void searchAfterAJoinedEntityClickKeepsTheFieldKeysShown() throws Exception {
        for (String line : Files.readAllLines(Path.of("stubs/apisource.script"))) {
            host.run(line);
            if (line.startsWith("form ")) {
                break;
            }
        }
        // Searching after clicking the joined entity row keeps the API field key and the bd_org
        // entity on the row found.
        for (String line : List.of("set mainentity hrtest_personquery", "rowclick entryentity 1", "find searchap name")) {
            host.run(line);
        }
        assertEquals(List.of("name|name|bd_org"), rows("entryfield", "queryfield", "apifieldkey", "queryfieldentity"));
    }
}
