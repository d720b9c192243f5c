/*
 * Test plugin for a bill form that restricts the basedata picker on the "orgextend" field. Before
 * the picker opens, it serializes an admin-org filter into the list's "bizQFilterKey" custom
 * param. It also adds a current-version filter directly to the picker's own query filters.
 */
package kd.hr.hbp.formplugin.web.org.test;

import java.util.Arrays;
import java.util.EventObject;
import java.util.List;

import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.formplugin.web.HRCoreBaseBillEdit;

/**
 * 组织扩展维度测试类
 */
@ExcludeFromJacocoGeneratedReport
public class OrgTreeExtendTestPlugin extends HRCoreBaseBillEdit implements BeforeF7SelectListener {

    private static final String ORG_EXTEND = "orgextend";

    @Override
    public void registerListener(EventObject event) {
        BasedataEdit parentEdit = this.getView().getControl(ORG_EXTEND);
        parentEdit.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        ListShowParameter formShowParameter = (ListShowParameter) event.getFormShowParameter();
        //行政层级为1至3级
        QFilter qFilter = new QFilter("level", "in", Arrays.asList(1L,2L,3L));
        //非根节点
        qFilter.and("adminorg.number", "!=", "1111111111111");
        QFilter idQf = new QFilter("adminorg", "!=", 1L);
        qFilter.and(idQf);
        // The level and root filters travel as a serialized string in the custom param, not as
        // query filters of the picker.
        formShowParameter.setCustomParam("bizQFilterKey", qFilter.toSerializedString());
        List<QFilter> customQFilters = event.getCustomQFilters();
        // Added straight to the picker query, so only rows whose iscurrentversion is '1' are
        // listed.
        customQFilters.add(new QFilter("iscurrentversion", "=", '1'));
    }
}
