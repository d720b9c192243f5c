/*
 * List plugin for testing. As soon as its view is set, it writes "company_name_visible" = "false"
 * into the view's show parameters and logs that, so the value is in place before later events read
 * it.
 */
package kd.hr.hbp.formplugin.web.org.test;

import kd.bos.form.IFormView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;

@ExcludeFromJacocoGeneratedReport
public class OrgTreeTestPlugin extends AbstractListPlugin {

    protected static final Log LOGGER = LogFactory.getLog(OrgTreeTestPlugin.class);

    @Override
    public void setView(IFormView formView) {
        super.setView(formView);
        // 隐藏公司名称
        getView().getFormShowParameter().setCustomParam("company_name_visible", "false");
        LOGGER.info("kd.hr.hbp.formplugin.web.org.test.TestPlugin, set custom param");
    }
}
