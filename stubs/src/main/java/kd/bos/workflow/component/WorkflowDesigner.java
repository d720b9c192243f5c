/* Stand-in of the host platform (low-code business platform API): the members this project calls, plain and in memory. */
package kd.bos.workflow.component;

import java.util.Map;

import kd.bos.form.control.Control;

/** The workflow designer control: the client draws the model it is opened with (the graph of its "graph_xml"). */
public class WorkflowDesigner extends Control {
    public WorkflowDesigner(String key) {
        super(key);
    }

    public void open(String modelType, Map<String, Object> data) {
    }
}
