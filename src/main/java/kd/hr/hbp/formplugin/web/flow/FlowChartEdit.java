/*
 * Renders a flow chart as mxGraph XML for a workflow designer control, and supplies it when the
 * designer asks for its initial data or when a refresh operation runs. The chart model comes
 * either from a form custom parameter holding its JSON or from a service class called by
 * reflection. getGraphXml writes the fixed root cells, then the start node, the middle nodes laid
 * out row by row, the end node and finally the edges. paintDynamicNode must run before paintLine,
 * because it builds the map from model node ids to chart cell ids that paintLine then extends and
 * reads. Row numbers come from a level-by-level walk outward from the start node over the
 * successor map.
 */
package kd.hr.hbp.formplugin.web.flow;

import com.alibaba.fastjson.JSONObject;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.upgrade.ClassManager;
import kd.bos.workflow.component.WorkflowDesigner;
import kd.bos.workflow.design.plugin.IWorkflowDesigner;
import kd.hr.hbp.business.flow.chart.FlowChartVo;
import kd.hr.hbp.business.flow.chart.NodeInfo;

import org.apache.commons.lang3.exception.ExceptionUtils;

/**
 *<h1> 流程图插件 </h1>
 */
public class FlowChartEdit extends AbstractFormPlugin implements IWorkflowDesigner{
    /**
     * Key for the model-id to chart-id map in the map that paintDynamicNode returns;
     * FLOWCHART_ROW_COUNT is the key for the total row count in that same map.
     */
    private static final String NODE_ID_TO_CHART_ID_MAP="nodeIdToChartIdMap";
    private static final String FLOWCHART_ROW_COUNT="flowchartRowCount";
    /**
     * Returns a one-entry map holding graph_xml, and the params argument is not read. On any
     * failure, the error and its stack trace are shown in the parent view and pushed to it, this
     * view is closed and the exception is rethrown, so the designer never gets partial data.
     */
    @Override
    public Map<String,Object> getDesignerInitData(Map<String,Object> params){
        Map<String,Object> data=new HashMap<>(1);
        try {
            Object isServiceGetVo = this.getView().getFormShowParameter().getCustomParam("customIsServiceGetVo");
            FlowChartVo flowChartVo;
            // String.valueOf lets both a Boolean true and the string "true" select the service
            // path; null or any other value falls through to the JSON parameter.
            if ("true".equals(String.valueOf(isServiceGetVo))) {
                flowChartVo = getFlowChartVo();
            } else {
                // In this branch the parameter must hold a fastjson JSONObject; any other type
                // fails the cast and a missing one fails with a null pointer, and both end in the
                // catch below.
                JSONObject flowChartJsonObj = (JSONObject) this.getView().getFormShowParameter().getCustomParam("customFlowChartVoKey");
                flowChartVo = flowChartJsonObj.toJavaObject(FlowChartVo.class);
            }
            data.put("graph_xml",getGraphXml(flowChartVo));
        } catch (Exception e){
            IFormView parentView = this.getView().getParentView();
            parentView.showErrMessage(ExceptionUtils.getStackTrace(e),e.toString());
            this.getView().sendFormAction(parentView);
            this.getView().close();
            throw e;
        }
        return data;
    }
    /**
     * Loads the class named by customFlowServicePath, creates it through its no-argument
     * constructor and calls its public getFlowChartVo(Object, String) with the record id and
     * metadata number parameters. A missing method gives a business error that names the method; a
     * failing constructor, an access error or an exception thrown inside the service gives a
     * generic failure message.
     */
    private FlowChartVo getFlowChartVo(){
        String servicePath = (String) this.getView().getFormShowParameter().getCustomParam("customFlowServicePath");
        Object dyId = this.getView().getFormShowParameter().getCustomParam("customFlowChartDyId");
        String metaNumber = (String)this.getView().getFormShowParameter().getCustomParam("customFlowChartDyMetaNumber");
        try {
            Class<?> clazz = ClassManager.forName(servicePath);
            Method getFlowChartVoMethod = clazz.getMethod("getFlowChartVo", Object.class, String.class);
            return (FlowChartVo) getFlowChartVoMethod.invoke(clazz.newInstance(),dyId,metaNumber);
        } catch (NoSuchMethodException e) {
            throw new KDBizException(MessageFormat.format(
                    ResManager.loadKDString("流程图服务中找不到默认的流程图服务接口实现方法“{0}”。", "FlowChartEdit_0",
                            "hrmp-hbp-formplugin"), "getFlowChartVo"));
        } catch (InvocationTargetException | InstantiationException | IllegalAccessException e) {
            throw new KDBizException(ResManager.loadKDString("流程图服务执行失败。", "FlowChartEdit_1",
                    "hrmp-hbp-formplugin"));
        }
    }
    /**
     * On the refresh operation the chart is rebuilt through getDesignerInitData and the
     * flowdesigner control is reopened with it; other operations pass through unchanged.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate)args.getSource();
        String operateKey = operate.getOperateKey();
        if("refresh".equals(operateKey)){
            WorkflowDesigner designer =this.getControl("flowdesigner");
            Map<String,Object> params = new HashMap<>(0);
            Map<String,Object> flowchartInfo = this.getDesignerInitData(params);
            designer.open("WorkflowModel",flowchartInfo);
        }
    }

    /**
     * 构建流程图图形界面数据xml
     */
    public String getGraphXml(FlowChartVo flowChartVo){
        // node_0 is the root cell and node_1 the diagram cell that every node and edge below names
        // as its parent. The start and end nodes are looked up in the node info map by the model's
        // start and end ids, and a business error is thrown when either is missing.
        StringBuilder xml=new StringBuilder();
        xml.append("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>");
        xml.append("<mxGraphModel grid=\"0\">");
        xml.append("    <root>");
        xml.append("        <mxCell id=\"node_0\" />");
        xml.append("        <mxCell id=\"node_1\" type=\"Diagram\" parent=\"node_0\">");
        xml.append("            <Object process_id=\"hbp_flow_chart\" as=\"properties\" />");
        xml.append("        </mxCell>");
        //开始节点默认id
        String startNodeId="hbp_flow_chart_StartSignalEvent";
        //开始节点默认名称
        String startNodeName=flowChartVo.getStartNodeName();
        //开始节点默认配置信息
        NodeInfo startNode=flowChartVo.getNodeInfoMap().get(flowChartVo.getStartNodeId());
        if(Objects.isNull(startNode)){
            throw new KDBizException(ResManager.loadKDString("开始节点获取为空。",
                    "FlowChartEdit_2", "hrmp-hbp-formplugin"));
        }
        String startNodeStatus=startNode.getStatus().getCode();
        // The shape name joins the event type with the node's status code, so the same node draws
        // differently for each status.
        String startNodeStyle="shape=ierp.bpmn.StartSignalEvent_"+startNodeStatus+";whiteSpace=wrap;spacingLeft=50;spacingRight=10;overflow=hidden;";
        double startNodeWidth=115.0;
        double startNodeHeight=45.0;
        // Middle nodes are 150 wide against the start node's 115, so they are anchored at 356 −
        // 17.5 = 338.5. That puts their centre at 338.5 + 75 = 413.5, the same as the start node's
        // 356 + 57.5.
        double startNodeX=356.0;
        double startNodeY=0.0;
        xml.append(getOneNodeStr(startNodeId,startNodeName,startNodeStyle,"StartSignalEvent","node_1",1,false, startNodeWidth, startNodeHeight, startNodeX, startNodeY));
        //获取流程设置存在节点  计算位置
        Map<String, Object> nodeParams = paintDynamicNode(xml, flowChartVo, startNodeX-17.5, startNodeY);
        //根据流程节点，获取流程图行数
        int nodeRowNum = (int)nodeParams.get(FLOWCHART_ROW_COUNT);
        //结束节点默认id
        String endNodeId="hbp_flow_chart_EndNoneEvent";
        //结束节点默认名称
        String endNodeName=flowChartVo.getEndNodeName();
        //结束节点默认配置信息
        NodeInfo endNode=flowChartVo.getNodeInfoMap().get(flowChartVo.getEndNodeId());
        if(Objects.isNull(endNode)){
            throw new KDBizException(ResManager.loadKDString("结束节点获取为空。",
                    "FlowChartEdit_3", "hrmp-hbp-formplugin"));
        }
        String endNodeStatus=endNode.getStatus().getCode();
        String endNodeStyle="shape=ierp.bpmn.EndNoneEvent_"+endNodeStatus+";whiteSpace=wrap;spacingLeft=50;spacingRight=10;overflow=hidden;";
        double endNodeWidth=115.0;
        double endNodeHeight=45.0;
        double endNodeX=356.0;
        // The end node uses the same 100-unit row pitch as the middle nodes. With four rows
        // (start, two middle rows, end), the middle rows sit at y 100 and 200 and the end node at
        // y 300.
        double endNodeY=100*(nodeRowNum - 1);
        xml.append(getOneNodeStr(endNodeId,endNodeName,endNodeStyle,"EndNoneEvent","node_1",1,false, endNodeWidth, endNodeHeight, endNodeX, endNodeY));
        //画条线。
        paintLine(flowChartVo, xml, startNodeId,nodeParams, endNodeId);
        xml.append("    </root>");
        xml.append("</mxGraphModel>");
        return xml.toString();
    }

    /**
     * Adds the start and end model ids to the chart id map filled by paintDynamicNode, then writes
     * one edge for each successor entry. Edge ids are numbered SequenceFlow1, 2, … in the
     * successor map's iteration order. Every edge leaves its source at bottom centre and enters
     * its target at top centre, with an empty bend-point list.
     */
    private void paintLine(FlowChartVo flowChartVo, StringBuilder xml, String startNodeId, Map<String, Object> nodeParams, String endNodeId) {
        //画条线。
        Map<String, List<String>> nodeIdToNextIdMap = flowChartVo.getNodeIdToNextIdMap();
        @SuppressWarnings("unchecked")
        Map<String,String> nodeIdMap = (Map<String,String>)nodeParams.get(NODE_ID_TO_CHART_ID_MAP);
        nodeIdMap.put(flowChartVo.getStartNodeId(),startNodeId);
        nodeIdMap.put(flowChartVo.getEndNodeId(),endNodeId);
        int count=1;
        String FLOWCHART_LINE_STYLE="html=1;jettySize=auto;orthogonalLoop=1;strokeColor=#7F93BC;";
        for(Map.Entry<String,List<String>> entry :nodeIdToNextIdMap.entrySet()){
            String nodeId=entry.getKey();
            List<String> subNodeIds=entry.getValue();
            String sourceId=nodeIdMap.get(nodeId);
            String lineIdPre="hbp_flow_chart_SequenceFlow";
            for(String subNodeId:subNodeIds){
                String targetId=nodeIdMap.get(subNodeId);
                String lineId=lineIdPre+count;
                String lineStyle="html=1;jettySize=auto;orthogonalLoop=1;strokeColor=#7F93BC;exitX=0.5;exitY=1;entryX=0.5;entryY=0";
                String kneePoint="";
                xml.append(getOneLineStr(lineId,lineStyle,"SequenceFlow","node_1",1,sourceId,targetId,kneePoint));
                count++;
            }
        }
    }

    /**
     * Assigns each node a row, groups node ids by row, then places every node from row 2 onward
     * except the end node. Cell ids are numbered AutoTask1, 2, … in row-then-column order. Returns
     * the model-id to chart-id map and the total row count under the two key constants.
     */
    private Map<String, Object> paintDynamicNode(StringBuilder xml, FlowChartVo flowChartVo, double startNodeX, double startNodeY) {
        //节点id与下一节点id的对应关系
        Map<String, List<String>> nodeIdToNextIdMap = flowChartVo.getNodeIdToNextIdMap();
        //节点id与配置信息的对应关系
        Map<String,NodeInfo> nodeInfoMap=flowChartVo.getNodeInfoMap();
        Map<String, Integer> nodeRowMap=new LinkedHashMap<>(nodeIdToNextIdMap.size());
        int totalRowNum = setNodeRowMap(flowChartVo, nodeRowMap);
        List<List<String>> batchSortedNodeIdList=getBatchSortedNodeIdList(nodeRowMap, totalRowNum);
        //动态节点页面xml
        Map<String,Object> result = new HashMap<>(2);
        Map<String,String> nodeIdMap=new HashMap<>(nodeIdToNextIdMap.size());
        int count=0;
        // 每个节点的默认坐标
        for(int i=1;i<batchSortedNodeIdList.size();i++){
            List<String> nodeIds = batchSortedNodeIdList.get(i);
            int size=nodeIds.size();
            // Columns are 200 apart (width 150 plus a 50 gap) around startNodeX. With 3 nodes,
            // middleColumn is 1 and x comes out as 138.5, 338.5 and 538.5; with 2 nodes the centre
            // is left empty and x is 138.5 and 538.5. size counts an end node that shares the row,
            // even though that node is skipped.
            int middleColumn=size/2;
            boolean isOdd=size % 2 != 0;
            for(int j=0;j<size;j++){
                String nodeId=nodeIds.get(j);
                // The end node is drawn by getGraphXml with its own id and style.
                if(flowChartVo.getEndNodeId().equals(nodeId)){
                    continue;
                }
                // count advances only for drawn nodes, so chart ids stay consecutive.
                count++;
                //页面id，内部节点id与页面id的对应关系
                NodeInfo nodeInfo = nodeInfoMap.get(nodeId);
                if(Objects.isNull(nodeInfo)){
                    throw new KDBizException(MessageFormat.format(
                            ResManager.loadKDString("获取节点[{0}]信息为空", "FlowChartEdit_4",
                            "hrmp-hbp-formplugin"),nodeId));
                }
                String nodeName = nodeInfo.getName();
                String nodeStyle = nodeInfo.getType().getCode();
                String id="hbp_flow_chart_AutoTask"+count;
                String style="shape=ierp.bpmn."+nodeStyle+"_"+nodeInfo.getStatus().getCode()+";whiteSpace=wrap;spacingLeft=50;spacingRight=10;overflow=hidden;";
                double width=150.0;
                double height=45.0;
                double x;
                if(isOdd){
                    if(j<(middleColumn)){
                        x=startNodeX-(middleColumn-j)*(width+50.0);
                    } else {
                        x=startNodeX+(j-middleColumn)*(width+50.0);
                    }
                } else if(j<(middleColumn)){
                    x=startNodeX-(middleColumn-j)*(width+50.0);
                } else {
                    x=startNodeX+(j-middleColumn+1)*(width+50.0);
                }
                double y=startNodeY+i*100;
                xml.append(getOneNodeStr(id,nodeName,style,"AutoTask","node_1",1,false, width, height, x, y));
                nodeIdMap.put(nodeId,id);
            }
        }
        result.put(NODE_ID_TO_CHART_ID_MAP,nodeIdMap);
        result.put(FLOWCHART_ROW_COUNT,totalRowNum);
        return result;
    }

    /**
     * Writes one vertex cell with the arguments inserted as given, except that value is escaped
     * for an XML attribute. Doubles print in Java form,
     * such as 338.5 or 356.0.
     */
    private String getOneNodeStr(String id,String value,String style,String type,String parent, int  vertex,boolean clickable,double width, double height, double x, double y){
        StringBuilder nodeStr=new StringBuilder();
        nodeStr.append("        <mxCell id=\"").append(id).append("\" ");
        nodeStr.append("value=\"").append(escapeXmlAttr(value)).append("\" ");
        nodeStr.append("style=\"").append(style).append("\" ");
        nodeStr.append("type=\"").append(type).append("\" ");
        nodeStr.append("parent=\"").append(parent).append("\" ");
        nodeStr.append("vertex=\"").append(vertex).append("\" ");
        nodeStr.append("clickable=\"").append(clickable).append("\">");
        //属性对象
        nodeStr.append("            <Object paramName=\"paramValue\" as=\"properties\" />");
        //节点位置
        nodeStr.append("            <mxGeometry width=\"").append(width).append("\" ");
        nodeStr.append("height=\"").append(height).append("\" ");
        nodeStr.append("x=\"").append(x).append("\" ");
        nodeStr.append("y=\"").append(y).append("\" ");
        nodeStr.append("as=\"").append("geometry").append("\"/>");
        nodeStr.append("        </mxCell>");
        return nodeStr.toString();
    }

    /**
     * & is replaced first, so the ampersands of the entities added afterwards are not escaped a
     * second time. A null name stays null, and StringBuilder then writes the text null.
     */
    private static String escapeXmlAttr(String s) {
        if (s == null) {
            return null;
        }
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&apos;");
    }

    /**
     * Writes one edge cell linking two chart ids. kneePoint is inserted raw inside the points
     * array, so an empty string gives an edge with no bend points.
     */
    private String getOneLineStr(String id,String style,String type,String parent, int  edge, String source, String target, String kneePoint){
        StringBuilder lineStr=new StringBuilder();
        lineStr.append("        <mxCell id=\"").append(id).append("\" ");
        lineStr.append("style=\"").append(style).append("\" ");
        lineStr.append("type=\"").append(type).append("\" ");
        lineStr.append("parent=\"").append(parent).append("\" ");
        lineStr.append("edge=\"").append(edge).append("\" ");
        lineStr.append("source=\"").append(source).append("\" ");
        lineStr.append("target=\"").append(target).append("\">");
        //箭头中转折点对象
        lineStr.append("<mxGeometry relative=\"1\" as=\"geometry\" >");
        lineStr.append("<Array as=\"points\">");
        lineStr.append(kneePoint);
        lineStr.append("</Array>");
        lineStr.append("</mxGeometry>");
        lineStr.append("        </mxCell>");
        return lineStr.toString();
    }

    /**
     * 给每个节点设置节点所在行数
     * @param flowChartVo 流程图节点对象
     * @param nodeRowMap  节点所在行数存放map
     * @return 总行数
     */
    private int setNodeRowMap(FlowChartVo flowChartVo, Map<String, Integer> nodeRowMap) {
        //节点间的关系
        Map<String,List<String>> nodeIdToNextIdMap=flowChartVo.getNodeIdToNextIdMap();
        //开始节点在第一行。
        nodeRowMap.put(flowChartVo.getStartNodeId(),1);
        //开始节点的后续节点
        List<String> needSetRowNodes = new ArrayList<>(nodeIdToNextIdMap.get(flowChartVo.getStartNodeId()));
        // needSetRowNodes is the pending work list and nextNodes the current batch; the two
        // separate copies keep the loop in setNodeMapInfoDoLoop from iterating over the list it
        // edits. The start node must have an entry in the successor map.
        List<String> nextNodes=new ArrayList<>(needSetRowNodes);
        return setNodeMapInfoDoLoop(nodeIdToNextIdMap,nodeRowMap,needSetRowNodes,nextNodes,1);
    }

    /**
     * Each call gives every node of the current batch the next row number, removes it once from
     * the pending list and appends its successors, then recurses on a copy of what is still
     * pending. A node reached again later is overwritten with the later row, so it ends in the
     * deepest row at which it is reached. Every visited node, the end node included, needs an
     * entry in the successor map, and the graph must be acyclic for the pending list to empty.
     * Example: S→A,B; A→E; B→C; C→E gives A and B row 2, C row 3, E row 4, and returns 4.
     */
    private int setNodeMapInfoDoLoop(Map<String,List<String>> nodeNextMap,Map<String, Integer> result, List<String> needSetRowNodes,List<String> nextNodes,int rowNum){
        rowNum++;
        for(String nodeId:nextNodes){
            result.put(nodeId,rowNum);
            needSetRowNodes.remove(nodeId);
            needSetRowNodes.addAll(nodeNextMap.get(String.valueOf(nodeId)));
        }
        //下一节点没有的话，返回
        if(needSetRowNodes.isEmpty()){
            return rowNum;
        }
        rowNum=setNodeMapInfoDoLoop(nodeNextMap,result,needSetRowNodes,new ArrayList<>(needSetRowNodes),rowNum);
        return rowNum;
    }
    /**
     * Builds one list per row, where index i holds row i+1. Within a row, nodes keep the order in
     * which the LinkedHashMap first received them, which sets their left-to-right column. A row
     * whose only nodes were later moved deeper yields an empty list.
     */
    private List<List<String>> getBatchSortedNodeIdList(Map<String,Integer> nodeRowMap,int totalRowNum){
        List<List<String>> batchSortedNodeIdList=new ArrayList<>(totalRowNum);
        for(int i=0;i<totalRowNum;i++){
            List<String> rowNodes=new ArrayList<>(10);
            for(Map.Entry<String,Integer> entry :nodeRowMap.entrySet()){
                if(entry.getValue()==i+1){
                    rowNodes.add(entry.getKey());
                }
            }
            batchSortedNodeIdList.add(rowNodes);
        }
        return batchSortedNodeIdList;
    }
}
