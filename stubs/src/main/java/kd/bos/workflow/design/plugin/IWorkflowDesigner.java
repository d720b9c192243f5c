/* Stand-in of the host platform (low-code business platform API): the members this project calls, plain and in memory. */
package kd.bos.workflow.design.plugin;

import java.util.Map;

/** A plug-in of a form holding a workflow designer: it gives the designer's first data (the graph). */
public interface IWorkflowDesigner {
    Map<String, Object> getDesignerInitData(Map<String, Object> params);
}
