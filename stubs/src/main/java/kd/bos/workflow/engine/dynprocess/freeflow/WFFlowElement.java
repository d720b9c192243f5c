/* Stand-in of the host platform (low-code business platform API): the members this project calls, plain and in memory. */
package kd.bos.workflow.engine.dynprocess.freeflow;

import java.util.List;

/** An element of a process definition: its id, type (StartSignalEvent, UserTask, ...) and the nodes it leads to. */
public class WFFlowElement {
    private final String id;
    private final String type;
    private final List<WFFlowNode> nextNodes;

    public WFFlowElement(String id, String type, List<WFFlowNode> nextNodes) {
        this.id = id;
        this.type = type;
        this.nextNodes = nextNodes;
    }

    public String getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    public List<WFFlowNode> getNextNodes() {
        return nextNodes;
    }
}
