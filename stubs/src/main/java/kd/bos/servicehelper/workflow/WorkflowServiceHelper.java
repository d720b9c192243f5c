/* Stand-in of the host platform (low-code business platform API): the members this project calls, plain and in memory. */
package kd.bos.servicehelper.workflow;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.dynprocess.freeflow.WFFlowElement;
import kd.bos.workflow.engine.dynprocess.freeflow.WFFlowNode;
import kd.bos.workflow.engine.dynprocess.freeflow.WFRejectNodesModel;

/**
 * The workflow engine, on the store's rows: wf_flowelement (id, procdefid, name, type, next: the ids it leads to,
 * comma separated, and node properties such as allowrejectandgoback), wf_processinstance (id, procdefid) and
 * wf_task (id, procinstid, node: the element the task waits at).
 */
public class WorkflowServiceHelper {
    /** The user tasks before the task's node on the way from the start, in flow order. */
    public static List<WFRejectNodesModel> getRejectNodes(Long taskId, String type) {
        DynamicObject task = Store.current().get("wf_task", taskId);
        List<WFRejectNodesModel> nodes = new ArrayList<>();
        if (task == null) {
            return nodes;
        }
        long procDefId = Store.current().get("wf_processinstance", task.get("procinstid")).getLong("procdefid");
        for (DynamicObject element : flowOrder(procDefId)) {
            if ("UserTask".equals(element.getString("type")) && !element.getString("id").equals(task.getString("node"))
                    && reaches(element, task.getString("node"), new ArrayList<>())) {
                nodes.add(new WFRejectNodesModel(element.getString("id"), element.getString("name")));
            }
        }
        return nodes;
    }

    /** A property of a node of the process instance's definition (its name in lower case on the row). */
    public Object getNodeProp(Long procInstId, String nodeId, String propName) {
        DynamicObject element = Store.current().get("wf_flowelement", nodeId);
        return element == null ? null : element.get(propName.toLowerCase());
    }

    public static List<WFFlowElement> getProcElementsByProcDefId(Long procDefId) {
        List<WFFlowElement> elements = new ArrayList<>();
        for (DynamicObject row : Store.current().query("wf_flowelement", new QFilter("procdefid", "=", procDefId))) {
            List<WFFlowNode> next = new ArrayList<>();
            next(row).forEach(id -> next.add(new WFFlowNode(id)));
            elements.add(new WFFlowElement(row.getString("id"), row.getString("type"), next));
        }
        return elements;
    }

    /** Opens the flow chart of the bill's process; the stand-in tells the user which. */
    public static void viewFlowchart(String pageId, Object businessKey) {
        host.FormView.shown().add("flow chart of bill " + businessKey);
    }

    private static List<String> next(DynamicObject element) {
        String next = element.getString("next");
        return next == null || next.isEmpty() ? List.of() : Arrays.asList(next.split(","));
    }

    /** The definition's elements, breadth first from its start events. */
    private static List<DynamicObject> flowOrder(long procDefId) {
        List<DynamicObject> order = new ArrayList<>(Store.current().query("wf_flowelement",
                new QFilter("procdefid", "=", procDefId).and(new QFilter("type", "=", "StartSignalEvent"))));
        for (int i = 0; i < order.size(); i++) {
            for (String id : next(order.get(i))) {
                DynamicObject element = Store.current().get("wf_flowelement", id);
                if (element != null && !order.contains(element)) {
                    order.add(element);
                }
            }
        }
        return order;
    }

    private static boolean reaches(DynamicObject from, String nodeId, List<DynamicObject> seen) {
        seen.add(from);
        for (String id : next(from)) {
            DynamicObject element = Store.current().get("wf_flowelement", id);
            if (id.equals(nodeId) || element != null && !seen.contains(element) && reaches(element, nodeId, seen)) {
                return true;
            }
        }
        return false;
    }
}
