/*
 * Hooks into base-data organization creation; on import it only runs the inherited
 * beforeImportData handling.
 */
package kd.hr.hbp.formplugin.web.bdctrl;

import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.form.plugin.bdctrl.BaseDataCreateOrgPlugin;

public class HRBaseDataCreateOrgPluginExt extends BaseDataCreateOrgPlugin {
    public HRBaseDataCreateOrgPluginExt() {
    }

    @Override
    public void beforeImportData(BeforeImportDataEventArgs evt) {
        super.beforeImportData(evt);
    }
}
