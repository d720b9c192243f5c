/*
 * Describes one chart node by name, node type and run status, with a no-argument and a full
 * constructor and a setter for each field.
 */
package kd.hr.hbp.business.flow.chart;

import kd.hr.hbp.common.constants.flow.FlowJobStatusEnum;

/**
 * 流程图节点信息：名称、节点类型（图形）与运行状态
 */
public class NodeInfo {

    /** 节点类型，code 为流程图中的图形名 */
    public enum NodeType {
        /**
         * FlowJobHelper maps entry types start, end and jobflow to these; any other type, not only
         * job, becomes JOB.
         */
        START("StartSignalEvent"),
        END("EndNoneEvent"),
        JOB("AutoTask"),
        JOBFLOW("CallActivity");

        private final String code;

        NodeType(String code) {
            this.code = code;
        }

        public String getCode() {
            return code;
        }
    }

    private String name;
    private NodeType type;
    /**
     * Waiting unless the node is a job with a linked job instance in a flow instance.
     */
    private FlowJobStatusEnum status;

    public NodeInfo() {
    }

    public NodeInfo(String name, NodeType type, FlowJobStatusEnum status) {
        this.name = name;
        this.type = type;
        this.status = status;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public NodeType getType() {
        return type;
    }

    public void setType(NodeType type) {
        this.type = type;
    }

    public FlowJobStatusEnum getStatus() {
        return status;
    }

    public void setStatus(FlowJobStatusEnum status) {
        this.status = status;
    }
}
