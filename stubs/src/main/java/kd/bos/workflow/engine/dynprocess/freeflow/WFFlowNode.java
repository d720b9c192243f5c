/* Stand-in of the host platform (low-code business platform API): the members this project calls, plain and in memory. */
package kd.bos.workflow.engine.dynprocess.freeflow;

/** A node an element of the flow leads to, by id. */
public class WFFlowNode {
    private final String id;

    public WFFlowNode(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
