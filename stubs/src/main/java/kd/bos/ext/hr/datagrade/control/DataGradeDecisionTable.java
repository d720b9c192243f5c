/* Stand-in of the host platform (low-code business platform API): the members this project calls, plain and in memory. */
package kd.bos.ext.hr.datagrade.control;

import kd.bos.form.control.Control;

/**
 * The data-grade decision table control. The table sent to it is kept in the page cache under
 * "&lt;key&gt;#$_allvalue"; the client writes the rows it edits under "&lt;key&gt;#$_value" and the defaults under
 * "&lt;key&gt;#$_defvalue". Each call is printed as sent to the client.
 */
public class DataGradeDecisionTable extends Control {

    public DataGradeDecisionTable(String key) {
        super(key);
    }

    public void updateControlData(String tableJson) {
        view.getPageCache().put(key + "#$_allvalue", tableJson);
        clientViewProxy.invokeControlMethod(key, "updateControlData", tableJson);
    }

    public void updateBillStatus(String billStatus) {
        clientViewProxy.invokeControlMethod(key, "updateBillStatus", billStatus);
    }
}
