/*
 * Tests drive the export list plug-in through a script host that loads the records of
 * stubs/export.script afresh for each test. A test opens the list, fires an export operation, then
 * attaches the progress plug-in with progressForm once the list has shown hrcs_exportdataprogress.
 * Repeated "progress" commands step it: the first tick dispatches the export task, the second
 * reports the counts, and the third closes the form and starts the download. EditingExportPlugin
 * overrides the four edit hooks so the last test can check that the task calls back into the list
 * plug-in.
 */
package kd.hr.hbp.formplugin.web.export;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.ScriptHost;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.hr.hbp.business.export.Header;

/** The big-data export of a query-entity list by template, with its progress form, as the host drives them. */
class HRMultiEntityExportTest {
    /**
     * Opens the staff query list with the plug-in under test. Tests reuse it to reopen the list
     * after a close.
     */
    private static final String LIST = "list hrtest_staffquery " + HRMultiEntityExportPlugin.class.getName();
    /**
     * Attaches the progress plug-in to the child form the list has shown, so it only works after
     * the export has opened that form.
     */
    private static final String PROGRESS = "child " + ExportDataProgressFormPlugin.class.getName();

    private ScriptHost host;

    @BeforeEach
    void records() throws Exception {
        // A new host per test keeps one test's records, forms and tasks from reaching the next.
        host = new ScriptHost("stubs/export.script");
    }

    /**
     * The five controls the progress plug-in reads must be declared before the child line attaches
     * it.
     */
    private String progressForm() throws ReflectiveOperationException {
        return host.run("control progressbarap ProgressBar", "control listname Label", "control total Label", "control complete Label",
                "control btncancel Button", PROGRESS);
    }

    @Test
    void exportsTheFilteredRowsAfterTheConfirmThroughTheProgressForm() throws ReflectiveOperationException {
        // The filter leaves two IT rows, which is the count the confirm message reports.
        host.run(LIST, "filtersearch filtergridview dept IT");
        // With no row selected, the whole filtered list is exported, so the user is asked to
        // confirm first.
        assertTrue(host.run("op exportlist").contains("confirm: 当前操作将导出2张单据，确认是否导出？"));
        assertTrue(host.run("answer Yes").contains("shows form hrcs_exportdataprogress"));
        progressForm();
        assertTrue(host.run("progress progressbarap").contains("dispatched: kd.hr.hbp.business.export.HRBigDataMultiEntityExportTask"));
        String shown = host.run("progress progressbarap");
        // Both counts are 2 while the bar holds at 99% until the file is ready.
        assertTrue(shown.contains("total = 2") && shown.contains("complete = 2") && shown.contains("progressbarap: 99%"), shown);
        shown = host.run("progress progressbarap");
        assertTrue(shown.contains("closed hrcs_exportdataprogress") && shown.contains("action download"), shown);
        String book = host.run("downloaded");
        // Row 0 of the sheet holds the field keys and rows 1 and 2 hold the two IT staff.
        assertTrue(book.contains("Staff query 0: number | name | salary")
                && book.contains("Staff query 1: S02 | Bob | 6200") && book.contains("Staff query 2: S03 | Cid | 4800"), book);
        assertFalse(book.contains("Ann"));
        // A filter that matches no rows gives a tip instead of a confirm.
        assertTrue(host.run("close", LIST, "filtersearch filtergridview dept Sales", "op exportlist").contains("tip: 暂无数据可以导出。"));
    }

    @Test
    void cellsAreWrittenByTheFieldsInputType() throws ReflectiveOperationException {
        // The script declares a group entity and an owner entity with text, combo, date, decimal
        // and base-data fields, a query entity over the owner, and an export template listing five
        // fields for it.
        host.run("entity hrtest_group id number:text name:text", "row hrtest_group {\"id\":91,\"number\":\"G-1\",\"name\":\"一组\"}",
                "entity hrtest_owner id number:text sex:combo=M/男,F/女 since:date fee:decimal grp:basedata=hrtest_group",
                "row hrtest_owner {\"id\":1,\"number\":\"OW1\",\"sex\":\"F\",\"since\":\"2021-04-05\",\"fee\":12.5,\"grp\":91}",
                "queryentity hrtest_ownerquery hrtest_owner", "row bos_entityobject {\"id\":2,\"number\":\"hrtest_ownerquery\"}",
                "row bos_importtemplate {\"id\":21,\"number\":\"OE1\",\"name\":\"Owners\",\"bizobject\":2,\"templatetype\":\"EXPT\","
                        + "\"applyscope\":\"0\",\"fields\":\"number,sex,since,fee,grp\"}",
                "list hrtest_ownerquery " + HRMultiEntityExportPlugin.class.getName(), "select 1", "op exportlist_expt");
        progressForm();
        // Three ticks, as in the first test: dispatch, counts, then close and download.
        host.run("progress progressbarap", "progress progressbarap", "progress progressbarap");
        String book = host.run("downloaded");
        // The combo cell shows its label, and the base-data field becomes two columns, its number
        // and its name.
        assertTrue(book.contains("0: number | sex | since | fee | grp.number | grp.name") && book.contains("1: OW1 | 女 | 2021-04-05 | 12.5 | G-1 | 一组"), book);
    }

    @Test
    void progressFormGoesToTheBackgroundOnCloseAndStopsOnCancel() throws ReflectiveOperationException {
        // With a row selected, the test answers no confirm before the progress form opens.
        host.run(LIST, "select 2", "op exportlist");
        progressForm();
        host.run("progress progressbarap");
        // Closing the running progress form asks whether the export should move to the background.
        assertTrue(host.run("close").contains("confirm: 您确认要把导出转为后台执行？"));
        // The task id is read back from the answer so the task click can be replayed with it.
        java.util.regex.Matcher background = java.util.regex.Pattern.compile("background task (task\\d+): ").matcher(host.run("answer Yes"));
        assertTrue(background.find());
        String clicked = host.run("taskclick kd.hr.hbp.business.export.ExportTaskClick " + background.group(1));
        // The click handler clears the background task and downloads the file from temp/.
        assertTrue(clicked.contains("clear task: true") && clicked.contains("download: temp/"), clicked);
        host.run("op exportlist");
        progressForm();
        // Cancel stops the export before any tick, with a success message and a closed form.
        String cancelled = host.run("click btncancel");
        assertTrue(cancelled.contains("success: 导出数据已被终止。") && cancelled.contains("closed hrcs_exportdataprogress"), cancelled);
    }

    /** A list plug-in editing the export through the hooks: one row a batch, a column dropped, names upper-cased, its own file name. */
    public static class EditingExportPlugin extends HRMultiEntityExportPlugin {
        @Override
        public List<Header> multiEditHeader(List<Header> headers) {
            // The salary column is dropped here, so no salary value reaches the sheet.
            headers.removeIf(header -> "salary".equals(header.getKey()));
            return headers;
        }

        @Override
        public DynamicObjectCollection multiEditData(DynamicObjectCollection data) {
            data.forEach(row -> row.set("name", row.getString("name").toUpperCase()));
            return data;
        }

        @Override
        public int multiEditBatchSize() {
            // A batch size of 1 makes the task fetch and write one row at a time.
            return 1;
        }

        @Override
        public String multiEditFileName(String name) {
            // The proposed name is ignored, so the download becomes staff.xlsx.
            return "staff";
        }
    }

    @Test
    void exportTaskAppliesTheListPluginsHooks() throws ReflectiveOperationException {
        // Rows 1 and 3 are the S01 and S03 staff, so only Ann and Cid appear.
        host.run("list hrtest_staffquery " + EditingExportPlugin.class.getName(), "select 1 3", "op exportlist");
        progressForm();
        assertTrue(host.run("progress progressbarap", "progress progressbarap", "progress progressbarap").contains("/staff.xlsx"));
        String book = host.run("downloaded");
        assertTrue(book.contains("Staff query 0: number | name")
                && book.contains("Staff query 1: S01 | ANN") && book.contains("Staff query 2: S03 | CID"), book);
        assertFalse(book.contains("5000"));
    }
}
