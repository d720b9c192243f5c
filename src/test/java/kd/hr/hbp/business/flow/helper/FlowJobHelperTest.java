/*
 * Checks how FlowJobHelper turns a flow instance's entry rows into a chart and into a job tree.
 * Each entry has an entryboid, a type and a semicolon-terminated list of predecessor entryboids in
 * frontnodeentryids, and successors are derived by inverting those lists. The chart carries node
 * names and job states. The job tree, built once per instance, is then queried by parent job
 * instance id. The flow declared before each test runs start, A, a sub-flow, B and end, and also
 * A, C and end.
 */
package kd.hr.hbp.business.flow.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.PluginHost;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.hr.hbp.business.flow.JobNode;
import kd.hr.hbp.business.flow.chart.FlowChartVo;
import kd.hr.hbp.common.constants.flow.FlowJobStatusEnum;

/** The flow rules the designer, chart and test run rest on: successors, job states, the job tree. */
class FlowJobHelperTest {
    /**
     * Output from the host is discarded.
     */
    private final PluginHost host = new PluginHost(new PrintStream(OutputStream.nullOutputStream()));

    /**
     * Declares the entities and rows again before each test, so every test reads the same flow
     * instance 50.
     */
    @BeforeEach
    void declare() throws ReflectiveOperationException {
        // An entry points to a job instance through jobins or to another flow instance through
        // jobflow. Its type is one of start, end, job or jobflow.
        for (String line : new String[] {
            "entity hbp_job name",
            "entity hbp_jobins name jobstatus",
            "entity hbp_flowinsentry entryboid:long type:combo=start/Start,end/End,job/Job,jobflow/Sub-flow job:basedata=hbp_job"
                    + " jobflow:basedata=hbp_flowins jobins:basedata=hbp_jobins frontnodeentryids:text",
            "entity hbp_flowins name hrflowentry:entry=hbp_flowinsentry",
            "row hbp_jobins {\"id\":31,\"name\":\"A\",\"jobstatus\":\"2\"}",
            "row hbp_jobins {\"id\":32,\"name\":\"B\",\"jobstatus\":\"\"}",
            "row hbp_jobins {\"id\":33,\"name\":\"C\",\"jobstatus\":\"3\"}",
            "row hbp_flowins {\"id\":9,\"name\":\"Sub\"}",
            // start -> A -> sub-flow -> B -> end, and A -> C -> end
            "row hbp_flowins {\"id\":50,\"name\":\"Main\",\"hrflowentry\":["
                    + "{\"entryboid\":1,\"type\":\"start\",\"frontnodeentryids\":\"\"},"
                    + "{\"entryboid\":2,\"type\":\"end\",\"frontnodeentryids\":\"5;6;\"},"
                    + "{\"entryboid\":3,\"type\":\"job\",\"jobins\":31,\"frontnodeentryids\":\"1;\"},"
                    + "{\"entryboid\":4,\"type\":\"jobflow\",\"jobflow\":9,\"frontnodeentryids\":\"3;\"},"
                    + "{\"entryboid\":5,\"type\":\"job\",\"jobins\":32,\"frontnodeentryids\":\"4;\"},"
                    + "{\"entryboid\":6,\"type\":\"job\",\"jobins\":33,\"frontnodeentryids\":\"3;\"}]}"}) {
            host.run(line);
        }
    }

    /**
     * Loads flow instance 50 together with its entry rows.
     */
    private DynamicObject flow() {
        return BusinessDataServiceHelper.loadSingle(50L, "hbp_flowins");
    }

    @Test
    void chartHasEachNodesSuccessorsAndTheInstancesJobStates() {
        // Passing true reads the flow as an instance, so node states come from each node's job
        // instance.
        FlowChartVo chart = FlowJobHelper.getFlowChartVo(flow(), true);
        assertEquals("1", chart.getStartNodeId());
        assertEquals("2", chart.getEndNodeId());
        // Entries 4 and 6 both list 3 among their predecessors, so node 3 gets both as successors,
        // in entry order.
        assertEquals(List.of("4", "6"), chart.getNodeIdToNextIdMap().get("3"));
        // The end node has no successors and gets an empty list, not null.
        assertEquals(List.of(), chart.getNodeIdToNextIdMap().get("2"));
        // A sub-flow node takes its name from the referenced flow instance, which is 9, named Sub.
        assertEquals("Sub", chart.getNodeInfoMap().get("4").getName());
        // Job instance 31 has state "2", which reads as run success.
        assertEquals(FlowJobStatusEnum.STATUS_RUN_SUCCESS, chart.getNodeInfoMap().get("3").getStatus());
        assertEquals(FlowJobStatusEnum.STATUS_WAIT, chart.getNodeInfoMap().get("5").getStatus(), "an empty state is waiting");
        // Passing false reads the flow as a setting, so every node waits whatever its job instance
        // holds.
        assertEquals(FlowJobStatusEnum.STATUS_WAIT, FlowJobHelper.getFlowChartVo(flow(), false).getNodeInfoMap().get("6").getStatus(),
                "a flow setting's nodes all wait");
    }

    @Test
    void jobTreeRunsThroughSubFlowsToTheEnd() {
        // Building the tree registers it under the root's id, and later lookups pass that id.
        JobNode root = FlowJobHelper.buildTreeModel(flow());
        // Parent 0 asks for the jobs after start, which gives A's job instance, 31.
        assertEquals(List.of(31L), FlowJobHelper.getEntryNextList(root.getId(), 0L));
        // The sub-flow node is not a job of its own, so B (32), which follows it, is listed under
        // A together with C (33).
        assertEquals(List.of(32L, 33L), FlowJobHelper.getEntryNextList(root.getId(), 31L), "the sub-flow's successor hangs under A");
        // C's only successor is the end node, which appears as END_NODE_ID.
        assertEquals(List.of(FlowJobHelper.END_NODE_ID), FlowJobHelper.getEntryNextList(root.getId(), 33L));
        // An id with no built tree yields an empty list rather than an exception.
        assertTrue(FlowJobHelper.getEntryNextList("404", 0L).isEmpty(), "no tree built for that instance");
    }
}
