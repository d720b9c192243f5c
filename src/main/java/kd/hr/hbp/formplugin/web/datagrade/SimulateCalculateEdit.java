/*
 * Before the data-grade simulation form binds its data, copies the datagradeparam text it was
 * opened with into the page cache under the datagradedecisiontableap#$_allvalue key. An empty or
 * missing parameter leaves the cache unchanged.
 */
package kd.hr.hbp.formplugin.web.datagrade;

import java.util.EventObject;

import kd.bos.form.FormShowParameter;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;

public class SimulateCalculateEdit extends HRDataBaseEdit {

    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String allValueStr = (String)formShowParameter.getCustomParam("datagradeparam");
        if (HRStringUtils.isNotEmpty(allValueStr)) {
            this.getPageCache().put("datagradedecisiontableap#$_allvalue", allValueStr);
        }
    }

}
