/*
 * Tests drive the job-flow designer, its predecessor picker, the flow chart, the job definition
 * form and a test run of a flow, all through a ScriptHost built without a script. Because JUnit
 * creates a new instance per test, each test gets its own host and loads only the entity and row
 * lines of a stub script with declare. Forms are opened by declaring their controls before the
 * plug-in line. flowForm opens hbp_flow, pickPredecessors opens and confirms the picker for one
 * entry row, and flowRows reads the entry rows of whichever view is current. The run tests share
 * testRun, then read the job instances, the flow instance and the job instance forms it left.
 */
package kd.hr.hbp.formplugin.web.flow;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import host.ScriptHost;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.control.Control;

/** The job-flow jobs as the example host drives them, on the records of stubs/jobflow.script and stubs/jobrun.script. */
class JobFlowJobsTest {
    private final ScriptHost host = new ScriptHost();

    /** The entities and records a script declares. */
    private void declare(String script) throws Exception {
        // Only entity and row lines are replayed, so any forms or other commands in the stub
        // script are not opened here.
        for (String line : Files.readAllLines(Path.of("stubs", script), StandardCharsets.UTF_8)) {
            if (line.startsWith("entity ") || line.startsWith("row ")) {
                host.run(line);
            }
        }
    }

    private String flowForm(String pkId) throws ReflectiveOperationException {
        // A null pkId puts a comment line in place of the show command, so no record is loaded and
        // the form opens as a new flow.
        return host.run("control frontnodename TextEdit", "control jobflow BasedataEdit", "control hrflowentry EntryGrid",
                pkId == null ? "# new" : "show pkid " + pkId, "form hbp_flow " + JobFlowEdit.class.getName());
    }

    private String pickPredecessors(int row, String... picked) throws ReflectiveOperationException {
        // The row click chooses which flow row gets predecessors. The grid is declared again for
        // the picker form before its plug-in attaches. Then rows are picked by index in the
        // picker's own grid and confirmed.
        return host.run("rowclick hrflowentry " + row, "click frontnodename", "control hrflowentry EntryGrid",
                "child " + JobFlowFrontNodeEdit.class.getName(), "gridselect hrflowentry " + String.join(" ", picked), "click btnok");
    }

    private DynamicObjectCollection flowRows() {
        return host.view().getModel().getEntryEntity("hrflowentry");
    }

    @Test
    void designerKeepsStartAndEndAndChecksThePredecessorsPicked() throws Exception {
        declare("jobflow.script");
        flowForm(null);
        // A new flow starts with a start row at 0 and an end row at 1, so added job rows land at 2
        // and 3.
        assertEquals("start", flowRows().get(0).getString("type"));
        assertEquals("end", flowRows().get(1).getString("type"));
        // Job 101 goes to row 2 and job 102 to row 3, after the business app is set.
        host.run("set bizapp 11", "addrow hrflowentry", "set type job 2", "set job 101 2", "addrow hrflowentry", "set type job 3", "set job 102 3");
        // Setting the app fills in its cloud.
        assertEquals("HR Cloud", host.view().getModel().getDataEntity().getDynamicObject("bizcloud").getString("name"));
        // The start row's entryboid is kept to check the link stored on row 2.
        String startId = flowRows().get(0).getString("entryboid");
        pickPredecessors(2, "0");
        // Links are stored as ids, and names as labels, each followed by ";".
        assertEquals(startId + ";", flowRows().get(2).getString("frontnodeentryids"));
        assertEquals("Start;", flowRows().get(2).getString("frontnodename"));

        // Picking Start together with another row is refused, and the picker stays open for a new
        // choice.
        String refused = pickPredecessors(3, "0", "1");
        assertTrue(refused.contains("error: 选择[Start]节点后,不能再多选其他节点作为前序节点"), refused);
        assertFalse(host.view().isClosed(), "the picker stays open");
        // In the picker's grid, row 1 is the Sync staff job.
        host.run("gridselect hrflowentry 1", "click btnok");
        assertEquals("Sync staff;", flowRows().get(3).getString("frontnodename"));

        String endPicker = host.run("rowclick hrflowentry 1", "click frontnodename");
        // The end row's picker is sent only the Count staff node as its candidate.
        assertTrue(endPicker.contains("frontFlowEntry=[{\"frontnodename\":\"Count staff\""), "the end row is offered only the last node");
        // Deleting the start row is refused, and row 0 stays.
        assertTrue(host.run("delrow hrflowentry 0").contains("row 0: kept"));
        assertEquals(startId + ";", flowRows().get(2).getString("frontnodeentryids"), "a refused delete keeps the links");
        // The end row cannot move up, so it stays below the job rows.
        assertTrue(host.run("rowclick hrflowentry 1", "bar movedetailentryupbtn moveentryup").contains("tip: [End]行节点不能上移"));
    }

    @Test
    void cancelAfterARefusedPickClosesThePickerWithoutItsRows() throws Exception {
        declare("jobflow.script");
        flowForm(null);
        host.run("addrow hrflowentry", "set type job 2", "set job 101 2", "addrow hrflowentry", "set type job 3", "set job 102 3");
        // Cancel after the refused pick closes the picker without writing either picked row into
        // row 3.
        String cancelled = pickPredecessors(3, "0", "1") + host.run("click btncancel");
        assertTrue(cancelled.contains("closed hbp_jobflowfrontnode"), cancelled);
        assertEquals("", flowRows().get(3).getString("frontnodeentryids"));
    }

    @Test
    void refusedDeleteOfTheStartRowWithAJobRowKeepsTheLinks() throws Exception {
        declare("jobflow.script");
        flowForm("201");
        // The plug-in is taken from the view so beforeDeleteRow can be called with two rows at
        // once: the start row and a job row.
        JobFlowEdit edit = (JobFlowEdit) host.view().getPlugins().stream().filter(JobFlowEdit.class::isInstance).findFirst().get();
        BeforeDeleteRowEventArgs delete = new BeforeDeleteRowEventArgs((EntryProp) host.view().getModel().getProperty("hrflowentry"), new int[] {0, 2});
        edit.beforeDeleteRow(delete);
        // Because the start row is among the rows, the whole delete is cancelled, and row 1 keeps
        // its link.
        assertTrue(delete.isCancel());
        assertEquals("3;", flowRows().get(1).getString("frontnodeentryids"));
    }

    @Test
    void chartIsDrawnFromTheSavedFlowWithItsEdges() throws Exception {
        declare("jobflow.script");
        String f7 = flowForm("201") + host.run("f7 jobflow");
        // The flow picker leaves out the flow being edited, so only Weekly is offered.
        assertTrue(f7.contains("filter: id != 201  rows: Weekly"), f7);
        // The chart form is opened from the saved flow, and the designer command prints its nodes
        // and edges.
        String chart = host.run("op showflowchart", "control flowdesigner WorkflowDesigner", "child " + FlowChartEdit.class.getName(),
                "designer flowdesigner");
        // Sync staff is drawn in its wait state, between the start and end events.
        assertTrue(chart.contains("node hbp_flow_chart_AutoTask1 'Sync staff' AutoTask_wait at (338.5, 100.0)"), chart);
        assertTrue(chart.contains("edge hbp_flow_chart_StartSignalEvent -> hbp_flow_chart_AutoTask1"), chart);
        assertTrue(chart.contains("edge hbp_flow_chart_AutoTask1 -> hbp_flow_chart_EndNoneEvent"), chart);
        // The chart and flow 201 are closed before flow 202 is opened.
        host.run("close", "close");
        flowForm("202");
        String empty = host.run("op showflowchart", "control flowdesigner WorkflowDesigner", "child " + FlowChartEdit.class.getName(), "op refresh");
        // Flow 202 has no start node, so the refresh fails with a KDBizException, and only the
        // chart form closes.
        assertTrue(empty.contains("refresh: failed, 开始节点获取为空。\n  error: 开始节点获取为空。") && empty.contains("message: kd.bos.exception.KDBizException: 开始节点获取为空。")
                && empty.contains("closed hbp_flow_chart"), empty);
        assertEquals("hbp_flow", host.view().getEntityId(), "the flow stays open");
    }

    @Test
    void jobDefinitionCopiesTheCapabilityAndPicksDefaultsByType() throws Exception {
        declare("jobrun.script");
        // Setting capability 301 on the first action row copies its six input parameters into
        // inparam.
        host.run("control defaultname TextEdit", "control jobaction EntryGrid", "control inparam EntryGrid",
                "form hbp_job " + JobSettingEdit.class.getName(), "addrow jobaction", "set syscapability 301 0");
        DynamicObjectCollection params = host.view().getModel().getEntryEntity("inparam");
        assertEquals(6, params.size());
        assertEquals("Staff", params.get(1).getString("inparambizobject.name"));
        // Row 0 takes a value from a lookup, row 1 from the tree field picker, and row 3 from the
        // dynamic popup.
        host.run("rowclick inparam 0", "click defaultname", "lookuppick 6",
                "rowclick inparam 1", "click defaultname", "control treefield TreeView", "child " + TreeFieldF7Edit.class.getName(),
                "node treefield 2", "click btnok",
                "rowclick inparam 3", "click defaultname", "child " + DynamicPopupEdit.class.getName(), "set insertcontrol true", "click btnok");
        assertEquals("Plant", params.get(0).getString("defaultname"));
        // The tree pick stores the node id as the value and the node text as the name.
        assertEquals("2", params.get(1).getString("defaultvalue"));
        assertEquals("Left", params.get(1).getString("defaultname"));
        assertEquals("true", params.get(3).getString("defaultvalue"));
        // Row 4 names no business object, so its picker refuses. The message counts rows from 1
        // and shows an empty entry caption, because no caption is declared here.
        assertTrue(host.run("rowclick inparam 4", "click defaultname").contains("error: 请先选择[]第[5]行[inparambizobject]字段"));
    }

    /** Runs the flow list's test run of flow 210. */
    private void testRun() throws Exception {
        declare("jobrun.script");
        // Flow 210 is run from the flow list, and the host waits for its jobs before closing the
        // list.
        host.run("list hbp_flow " + FlowListTest.class.getName(), "select 210", "op run", "wait", "close");
    }

    @Test
    void testRunGoesOnOnlyAfterASuccess() throws Exception {
        testRun();
        // Each job instance carries its job's name and number, and the status the run left it in.
        String jobs = host.run("rows hbp_jobins");
        assertTrue(jobs.contains("name=Count active sales staff, number=J1, job=J1, jobstatus=2"), jobs);
        assertTrue(jobs.contains("name=Send report, number=J2, job=J2, jobstatus=3"), jobs);
        assertTrue(jobs.contains("name=Count left sales staff, number=J3, job=J3, jobstatus=0"), jobs);
    }

    @Test
    void flowInstanceIsShownLockedWithItsNamesAndJobStates() throws Exception {
        testRun();
        // Flow instance 900004 opens in VIEW status, so it cannot be edited.
        String form = host.run("control hrflowentry EntryGrid", "show pkid 900004", "form hbp_flowins " + JobFlowInsEdit.class.getName());
        assertTrue(form.contains("[hbp_flowins status VIEW"), form);
        // Row 3 shows its predecessor by name, taken from the instance's links.
        assertEquals("Count active sales staff;", host.view().getModel().getEntryEntity("hrflowentry").get(3).getString("frontnodename"));
        String chart = host.run("op showflowchart", "control flowdesigner WorkflowDesigner", "child " + FlowChartEdit.class.getName(), "designer flowdesigner");
        // The chart draws Send report in its fail state.
        assertTrue(chart.contains("'Send report' AutoTask_fail"), chart);
    }

    @Test
    void jobInstanceIsEditableOnlyAfterAFailedRun() throws Exception {
        testRun();
        // Job instance 900001 is opened without its save button.
        host.run("control displayvalue TextEdit", "show pkid 900001", "form hbp_jobins " + JobSettingInsEdit.class.getName());
        assertFalse(host.view().<Control>getControl("bar_save").isVisible());
        // The display value shows the picked record's name.
        assertEquals("Active", host.view().getModel().getEntryEntity("inparam").get(1).getString("displayvalue"));
        host.run("close", "control displayvalue TextEdit", "control inparam EntryGrid", "show pkid 900002",
                "form hbp_jobins " + JobSettingInsEdit.class.getName());
        // Instance 900002 shows save, and a value entered in the popup is written to the row's
        // runvalue.
        assertTrue(host.view().<Control>getControl("bar_save").isVisible());
        host.run("rowclick inparam 0", "click displayvalue", "child " + DynamicPopupEdit.class.getName(), "set insertcontrol hr@example.com", "click btnok");
        assertEquals("hr@example.com", host.view().getModel().getEntryEntity("inparam").get(0).getString("runvalue"));
        // The captions are declared so the refusal can name the entry and field. Row 950001 has a
        // bizObject parameter with no business object picked.
        String unpicked = host.run("close", "caption hbp_jobinsinparam.inparambizobject Business object", "caption hbp_jobins.inparamap Input parameters",
                "row hbp_jobins {\"id\":950001,\"jobstatus\":\"3\",\"jobaction\":[{\"inparam\":[{\"inparamtype\":\"string\"},{\"inparamtype\":\"bizObject\"}]}]}",
                "control displayvalue TextEdit", "control inparam EntryGrid", "show pkid 950001", "form hbp_jobins " + JobSettingInsEdit.class.getName(),
                "rowclick inparam 1", "click displayvalue");
        assertTrue(unpicked.contains("error: 请先选择[Input parameters]第[2]行[Business object]字段"), unpicked);
    }
}
