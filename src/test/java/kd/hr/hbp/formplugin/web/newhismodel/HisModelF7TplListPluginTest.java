/*
 * Tests the F7 (lookup) list plugin of history records by feeding script lines to a PluginHost and
 * reading the row ids, columns and cache values back from its current view. The first test replays
 * two slices of a shared script, checking the rows after each one, then turns on version
 * filtering, sets an effective-date start and opens all versions of a selected row. The second
 * test builds a small entity inline and searches it by name. Printed output goes to a discarding
 * stream, so every check rests on view state alone.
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
import kd.bos.mvc.list.ListView;

class HisModelF7TplListPluginTest {

    /**
     * Nothing the host prints is kept, so these tests can only assert on the models and views the
     * host exposes, not on a transcript.
     */
    private final PluginHost host = new PluginHost(new PrintStream(OutputStream.nullOutputStream()));

    /**
     * Maps each row of the current list to its "id" value in display order; the cast means it may
     * only be called while a ListView is the host's current view.
     */
    private List<Object> rows() {
        return ((ListView) host.view()).getRows().stream().map(row -> row.get("id")).collect(Collectors.toList());
    }

    @Test
    void businessF7ThenVersionF7FollowingAndSwitchingTheListsStyleThenAllVersionsOfARecord() throws Exception {
        List<String> lines = Files.readAllLines(Path.of("stubs/hisf7list.script"));
        // Runs from the first script line through the line that opens the position list, inclusive
        // because of the + 1; if that line were missing, indexOf gives -1, the slice is empty and
        // the assertion below fails.
        for (String line : lines.subList(0, lines.indexOf("list hrtest_position kd.hr.hbp.formplugin.web.newhismodel.HisModelF7TplListPlugin") + 1)) {
            host.run(line);
        }
        assertEquals(List.of(3L), rows());
        // The second slice starts at the comment line that introduces the version F7 and stops
        // just before the version-filter line, so the test can run that line itself and check what
        // it builds.
        for (String line : lines.subList(lines.indexOf("# the version F7 of the history field \"position\" in the filter panel of a transfer list"),
                lines.indexOf("set versiondatafilter true"))) {
            host.run(line);
        }
        assertEquals(List.of(3L, 4L, 5L), rows());
        host.run("set versiondatafilter true");
        assertEquals("currentnumforhis", ((ListView) host.view()).getShowListColumns().get(0).getListFieldKey(), "the version columns are built");
        host.run("set f7effdatestart 2020-01-01");
        // The start date is written into the page cache of the parent page, found through this
        // view's parent page id, under the key position_fromFilterGridView.
        assertEquals("2", host.view().getViewNoPlugin(host.view().getFormShowParameter().getParentPageId()).getPageCache()
                .get("position_fromFilterGridView"));
        assertEquals(List.of(1L, 2L), rows());
        host.run("select 3");
        // With row 3 selected, the showallversion operation opens a form whose custom params carry
        // the entity and primary key 3.
        host.run("op showallversion");
        assertEquals("{billFormId=hrtest_position, primaryKey=3}", ((ListView) host.view()).getShownForms().get(0).getCustomParams().toString());
    }

    @Test
    void versionF7SearchAlsoFindsOldVersionsByTheCurrentName() throws Exception {
        for (String line : List.of("entity hrx_grade name boid iscurrentversion datastatus:combo=1/Effecting,2/Invalid bsed bsled",
                "row hrx_grade {\"id\":31,\"name\":\"Senior\",\"boid\":31,\"iscurrentversion\":\"1\",\"datastatus\":\"1\",\"bsed\":\"2024-01-01\",\"bsled\":\"2999-12-31\"}",
                "row hrx_grade {\"id\":32,\"name\":\"Trainee\",\"boid\":31,\"iscurrentversion\":\"0\",\"datastatus\":\"2\",\"bsed\":\"2020-01-01\",\"bsled\":\"2023-12-31\"}",
                "show lookup true", "flag selData false", "flag isShowCurrentNumAndName true", "param effDateFieldType effDate",
                "param effectdate 2022-06-30", "control gridview Container", "list hrx_grade " + HisModelF7TplListPlugin.class.getName(),
                "search name Senior")) {
            host.run(line);
        }
        // Searching "Senior" returns row 32, the non-current version named "Trainee", because its
        // boid 31 is the record whose current version is named Senior.
        assertEquals(List.of(32L), rows());
    }
}
