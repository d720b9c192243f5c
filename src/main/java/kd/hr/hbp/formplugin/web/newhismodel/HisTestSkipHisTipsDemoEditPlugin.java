/*
 * Sets the custom parameter "skipHisVersionChangeTips" to true on this form's show parameter
 * before data binding, without calling the superclass's beforeBindData.
 */
package kd.hr.hbp.formplugin.web.newhismodel;

import java.util.EventObject;

import kd.hr.hbp.formplugin.web.HRDataBaseEdit;

public class HisTestSkipHisTipsDemoEditPlugin extends HRDataBaseEdit {
    public HisTestSkipHisTipsDemoEditPlugin() {
    }

    public void beforeBindData(EventObject e) {
        this.getView().getFormShowParameter().setCustomParam("skipHisVersionChangeTips", true);
    }
}
