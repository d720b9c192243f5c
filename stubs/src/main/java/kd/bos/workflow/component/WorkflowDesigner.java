/* Stand-in of the host platform (low-code business platform API): the members this project calls, plain and in memory. */
package kd.bos.workflow.component;

import java.util.Map;

import kd.bos.form.control.Control;

/** The workflow designer control: it draws the model it is opened with. */
public class WorkflowDesigner extends Control {
    private Map<String, Object> data;

    public WorkflowDesigner(String key) {
        super(key);
    }

    public void open(String modelType, Map<String, Object> data) {
        this.data = data;
    }

    /** The data it was opened with last. */
    public Map<String, Object> getData() {
        return data;
    }
}
