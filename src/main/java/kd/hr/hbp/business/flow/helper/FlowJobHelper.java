/*
 * Works on flow entities whose hrflowentry rows are nodes linked by front-node ids. getFlowChartVo
 * turns the rows into chart data. createFlowInstance copies a flow setting into a saved flow
 * instance with one waiting job instance per job node. buildTreeModel turns a flow instance into a
 * JobNode tree cached by instance id, and getEntryNextList answers successor queries from that
 * cache, so it must run first or the answer is an empty list. The cache is static and shared by
 * all threads; entries are overwritten, never removed.
 */
package kd.hr.hbp.business.flow.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.ComboProp;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.hr.hbp.business.flow.JobNode;
import kd.hr.hbp.business.flow.chart.FlowChartVo;
import kd.hr.hbp.business.flow.chart.NodeInfo;
import kd.hr.hbp.common.constants.flow.FlowJobStatusEnum;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 业务流程工具：流程节点（分录 hrflowentry）的名称、流程图数据、流程实例与作业实例的创建、作业树。
 * 节点以 entryboid 标识，frontnodeentryids 为其前序节点 entryboid，以";"分隔。
 */
public class FlowJobHelper {
    /** 作业树中结束节点的 id */
    public static final long END_NODE_ID = -1L;

    /** 已构建的作业树，按流程实例 id */
    private static final Map<Object, JobNode> TREE_CACHE = new ConcurrentHashMap<>();

    private FlowJobHelper() {
    }

    public static String getFlowEntryEntityName(DynamicObject entry) {
        return getFlowEntryEntityName(entry, false);
    }

    /**
     * 节点名称：开始、结束节点为节点类型的显示名，作业节点为作业（流程实例中为其作业实例）名称，子流程节点为流程名称
     */
    public static String getFlowEntryEntityName(DynamicObject entry, boolean isInstance) {
        String type = entry.getString("type");
        // For start and end, the name is the combo item's display text for the type value; if the
        // type property is not a combo, the raw type string is returned.
        if ("start".equals(type) || "end".equals(type)) {
            IDataEntityProperty typeProp = entry.getDataEntityType().getProperties().get("type");
            return typeProp instanceof ComboProp ? ((ComboProp) typeProp).getItemByName(type) : type;
        }
        DynamicObject node = null;
        if ("job".equals(type)) {
            // In instance mode a job node prefers its job instance's name, falling back to the job
            // setting when no instance is linked.
            node = isInstance && Objects.nonNull(entry.getDynamicObject("jobins")) ? entry.getDynamicObject("jobins") : entry.getDynamicObject("job");
        } else if ("jobflow".equals(type)) {
            node = entry.getDynamicObject("jobflow");
        }
        // Any other type, or a missing referenced object, gives an empty name.
        return Objects.isNull(node) ? "" : node.getString("name");
    }

    /**
     * 流程图数据：每个节点一份信息，每个节点的后续节点为前序节点含有它的节点。流程实例的作业节点带其作业实例的状态，其余为等待运行。
     */
    public static FlowChartVo getFlowChartVo(DynamicObject flowDy, boolean isInstance) {
        FlowChartVo flowChartVo = new FlowChartVo();
        DynamicObjectCollection entries = flowDy.getDynamicObjectCollection("hrflowentry");
        for (DynamicObject entry : entries) {
            String id = entry.getString("entryboid");
            String type = entry.getString("type");
            String name = getFlowEntryEntityName(entry, isInstance);
            // Any type other than start, end or jobflow, including an empty one, is charted as a
            // job.
            NodeInfo.NodeType nodeType = "start".equals(type) ? NodeInfo.NodeType.START : "end".equals(type) ? NodeInfo.NodeType.END
                    : "jobflow".equals(type) ? NodeInfo.NodeType.JOBFLOW : NodeInfo.NodeType.JOB;
            FlowJobStatusEnum status = FlowJobStatusEnum.STATUS_WAIT;
            if (isInstance && nodeType == NodeInfo.NodeType.JOB && Objects.nonNull(entry.getDynamicObject("jobins"))) {
                // Status comes from the job instance's jobstatus code.
                status = FlowJobStatusEnum.getByStatus(entry.getDynamicObject("jobins").getString("jobstatus"));
            }
            flowChartVo.getNodeInfoMap().put(id, new NodeInfo(name, nodeType, status));
            // Every node gets an empty successor list up front, so the second pass can append to
            // it and nodes without successors still have a key.
            flowChartVo.getNodeIdToNextIdMap().put(id, new ArrayList<>());
            // With several start or end rows, the last one read wins.
            if (nodeType == NodeInfo.NodeType.START) {
                flowChartVo.setStartNodeId(id);
                flowChartVo.setStartNodeName(name);
            } else if (nodeType == NodeInfo.NodeType.END) {
                flowChartVo.setEndNodeId(id);
                flowChartVo.setEndNodeName(name);
            }
        }
        // Edges need a second pass because a front node can appear later in the entries than the
        // node naming it. Example: entry B with front ids "A;C" is added to both A's and C's
        // lists; front ids matching no entry are ignored.
        for (DynamicObject entry : entries) {
            for (String frontId : getFrontNodeIds(entry)) {
                List<String> nextIds = flowChartVo.getNodeIdToNextIdMap().get(frontId);
                if (Objects.nonNull(nextIds)) {
                    nextIds.add(entry.getString("entryboid"));
                }
            }
        }
        return flowChartVo;
    }

    /**
     * 按流程设置创建流程实例并保存：复制流程节点，每个作业节点按其作业设置创建一个等待运行的作业实例（入参默认值为运行值）
     *
     * @return 流程实例 id
     */
    public static long createFlowInstance(DynamicObject settingDy, MainEntityType runningEntityType) {
        // The job instance entity is named by replacing flowins with jobins in the running
        // entity's name, so the two entity numbers must follow that pattern.
        MainEntityType jobInsType = EntityMetadataCache.getDataEntityType(runningEntityType.getName().replace("flowins", "jobins"));
        DynamicObject flowIns = new DynamicObject(runningEntityType);
        flowIns.set("name", settingDy.get("name"));
        flowIns.set("number", settingDy.get("number"));
        flowIns.set("flow", settingDy);
        DynamicObjectCollection insEntries = flowIns.getDynamicObjectCollection("hrflowentry");
        for (DynamicObject entry : settingDy.getDynamicObjectCollection("hrflowentry")) {
            DynamicObject insEntry = insEntries.addNew();
            // Copying entryboid and frontnodeentryids keeps the same node graph in the instance
            // for buildTreeModel to walk.
            for (String field : new String[] {"seq", "entryboid", "type", "job", "jobflow", "frontnodeentryids"}) {
                insEntry.set(field, entry.get(field));
            }
            DynamicObject job = entry.getDynamicObject("job");
            if ("job".equals(entry.getString("type")) && Objects.nonNull(job)) {
                // The job is reloaded by id so its jobaction rows and input parameters are
                // available to copy.
                insEntry.set("jobins", createJobInstance(BusinessDataServiceHelper.loadSingle(job.getPkValue(), job.getDynamicObjectType().getName()), jobInsType));
            }
        }
        // Each job instance is saved inside the loop before the flow instance, which is saved
        // last; its id is read only after this save.
        SaveServiceHelper.save(new DynamicObject[] {flowIns});
        return Long.parseLong(String.valueOf(flowIns.getPkValue()));
    }

    private static DynamicObject createJobInstance(DynamicObject jobDy, MainEntityType jobInsType) {
        DynamicObject jobIns = new DynamicObject(jobInsType);
        jobIns.set("name", jobDy.get("name"));
        jobIns.set("number", jobDy.get("number"));
        jobIns.set("job", jobDy);
        jobIns.set("jobstatus", FlowJobStatusEnum.STATUS_WAIT.getStatus());
        DynamicObjectCollection insActions = jobIns.getDynamicObjectCollection("jobaction");
        for (DynamicObject action : jobDy.getDynamicObjectCollection("jobaction")) {
            DynamicObject insAction = insActions.addNew();
            insAction.set("actiontype", action.get("actiontype"));
            insAction.set("syscapability", action.get("syscapability"));
            DynamicObjectCollection insParams = insAction.getDynamicObjectCollection("inparam");
            for (DynamicObject inParam : action.getDynamicObjectCollection("inparam")) {
                DynamicObject insParam = insParams.addNew();
                for (String field : new String[] {"inparamname", "inparamtype", "inparamdesc", "inparambizobject", "inobjectproperty", "inismust"}) {
                    insParam.set(field, inParam.get(field));
                }
                // The setting's default value and default name become the run and display values,
                // so the new instance starts with those defaults.
                insParam.set("runvalue", inParam.get("defaultvalue"));
                insParam.set("displayvalue", inParam.get("defaultname"));
            }
        }
        SaveServiceHelper.save(new DynamicObject[] {jobIns});
        return jobIns;
    }

    /**
     * 流程实例的作业树：根节点为流程实例，其子节点为开始节点的后续节点；作业节点 id 为作业实例 id，结束节点为 -1，
     * 子流程节点不运行，其后续节点接到它的前序节点下
     */
    public static JobNode buildTreeModel(DynamicObject runningDy) {
        DynamicObjectCollection entries = runningDy.getDynamicObjectCollection("hrflowentry");
        JobNode root = new JobNode(runningDy.getPkValue());
        // built maps entryboid to its node, so a node reached from several front nodes is created
        // once and shared.
        Map<String, JobNode> built = new LinkedHashMap<>();
        entries.stream().filter(entry -> "start".equals(entry.getString("type")))
                .forEach(start -> addNextNodes(root, start.getString("entryboid"), entries, built));
        TREE_CACHE.put(String.valueOf(root.getId()), root);
        return root;
    }

    private static void addNextNodes(JobNode parent, String entryBoId, DynamicObjectCollection entries, Map<String, JobNode> built) {
        for (DynamicObject next : entries) {
            // A row is a successor of entryBoId when entryBoId is among its front ids; the whole
            // entry list is scanned on each call.
            if (!getFrontNodeIds(next).contains(entryBoId)) {
                continue;
            }
            String nextId = next.getString("entryboid");
            String type = next.getString("type");
            if ("jobflow".equals(type)) {
                // A subflow node gets no tree node; its successors attach to the current parent
                // instead. Example: A, then jobflow F, then B makes B a child of A.
                addNextNodes(parent, nextId, entries, built);
                continue;
            }
            JobNode node = built.get(nextId);
            if (Objects.isNull(node)) {
                // End nodes take the fixed id -1; job nodes take their job instance's primary key,
                // so every job entry reached here needs a linked jobins.
                node = new JobNode("end".equals(type) ? END_NODE_ID : next.getDynamicObject("jobins").getPkValue());
                built.put(nextId, node);
                // Recording the node before recursing means a path looping back to it reuses the
                // node instead of recursing forever.
                addNextNodes(node, nextId, entries, built);
            }
            parent.getChildren().add(node);
        }
    }

    /**
     * 作业树中某节点的后续节点 id；节点 id 为 0 时为开始节点的后续节点，树或节点不存在时为空
     */
    public static List<Object> getEntryNextList(Object rootId, long jobNodeId) {
        JobNode root = TREE_CACHE.get(String.valueOf(rootId));
        // A jobNodeId of 0 selects the root, whose children are the start node's successors; any
        // other id is searched depth first.
        JobNode node = Objects.isNull(root) || jobNodeId == 0L ? root : findNode(root, jobNodeId);
        return Objects.isNull(node) ? new ArrayList<>() : node.getChildren().stream().map(JobNode::getId).collect(Collectors.toList());
    }

    private static JobNode findNode(JobNode node, long id) {
        for (JobNode child : node.getChildren()) {
            // Ids are compared as strings so a Long primary key matches the long argument; the
            // first depth-first match wins.
            JobNode found = String.valueOf(id).equals(String.valueOf(child.getId())) ? child : findNode(child, id);
            if (Objects.nonNull(found)) {
                return found;
            }
        }
        return null;
    }

    private static List<String> getFrontNodeIds(DynamicObject entry) {
        String frontNodeIds = entry.getString("frontnodeentryids");
        // Splits on ";" and drops empty parts, so "A;;B;" gives A and B; a null or empty field
        // gives no front nodes.
        return HRStringUtils.isEmpty(frontNodeIds) ? new ArrayList<>()
                : Arrays.stream(frontNodeIds.split(";")).filter(HRStringUtils::isNotEmpty).collect(Collectors.toList());
    }
}
