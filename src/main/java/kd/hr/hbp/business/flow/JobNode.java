/*
 * Holds an id and a mutable child list; one node object can be added under several parents, making
 * the tree a shared graph.
 */
package kd.hr.hbp.business.flow;

import java.util.ArrayList;
import java.util.List;

/**
 * 流程实例的作业树节点：根节点为流程实例（id 为实例 id），其余节点为作业实例，-1 为结束节点
 */
public class JobNode {
    private final Object id;
    private final List<JobNode> children = new ArrayList<>();

    public JobNode(Object id) {
        this.id = id;
    }

    public Object getId() {
        return id;
    }

    public List<JobNode> getChildren() {
        return children;
    }
}
