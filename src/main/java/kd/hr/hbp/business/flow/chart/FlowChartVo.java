/*
 * Plain holder for flow chart data: start and end ids with their names, node details keyed by
 * entry id, and each id's successor list. Both maps start as empty LinkedHashMaps, so their
 * getters return null only after a setter passes null, and iteration follows the order
 * FlowJobHelper inserts entries.
 */
package kd.hr.hbp.business.flow.chart;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 流程图数据：开始、结束节点，各节点信息（按节点 id）及每个节点的后续节点 id
 */
public class FlowChartVo {
    private String startNodeId;
    private String startNodeName;
    private String endNodeId;
    private String endNodeName;
    private Map<String, NodeInfo> nodeInfoMap = new LinkedHashMap<>();
    /**
     * Every node id is a key, possibly with an empty list; successors appear in the entry order of
     * the nodes naming it as a front node.
     */
    private Map<String, List<String>> nodeIdToNextIdMap = new LinkedHashMap<>();

    public String getStartNodeId() {
        return startNodeId;
    }

    public void setStartNodeId(String startNodeId) {
        this.startNodeId = startNodeId;
    }

    public String getStartNodeName() {
        return startNodeName;
    }

    public void setStartNodeName(String startNodeName) {
        this.startNodeName = startNodeName;
    }

    public String getEndNodeId() {
        return endNodeId;
    }

    public void setEndNodeId(String endNodeId) {
        this.endNodeId = endNodeId;
    }

    public String getEndNodeName() {
        return endNodeName;
    }

    public void setEndNodeName(String endNodeName) {
        this.endNodeName = endNodeName;
    }

    public Map<String, NodeInfo> getNodeInfoMap() {
        return nodeInfoMap;
    }

    public void setNodeInfoMap(Map<String, NodeInfo> nodeInfoMap) {
        this.nodeInfoMap = nodeInfoMap;
    }

    public Map<String, List<String>> getNodeIdToNextIdMap() {
        return nodeIdToNextIdMap;
    }

    public void setNodeIdToNextIdMap(Map<String, List<String>> nodeIdToNextIdMap) {
        this.nodeIdToNextIdMap = nodeIdToNextIdMap;
    }
}
