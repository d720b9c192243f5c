/* Stand-in of the host platform (low-code business platform API): the members this project calls, plain and in memory. */
package kd.bos.workflow.engine.dynprocess.freeflow;

/** A node of the flow that a task can be rejected to: its item id and name. */
public class WFRejectNodesModel {
    private final String itemId;
    private final String name;

    public WFRejectNodesModel(String itemId, String name) {
        this.itemId = itemId;
        this.name = name;
    }

    public String getItemId() {
        return itemId;
    }

    public String getName() {
        return name;
    }
}
