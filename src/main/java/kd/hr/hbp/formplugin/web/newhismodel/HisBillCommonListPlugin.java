/*
 * Connects a bill list's filter events to the shared HisCommonFilterService: each overridden hook
 * runs the parent's handling first and then the service's matching method. initialize and
 * setFilter pass both the view and the page cache, the filter-container init and search hooks pass
 * only the view, and the F7 hook only the page cache. filterColumnSetFilter calls only the parent.
 */
package kd.hr.hbp.formplugin.web.newhismodel;

import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.hr.hbp.common.constants.HRBaseConstants;
import kd.hr.hbp.common.constants.newhismodel.HisFieldNameConstants;
import kd.hr.hbp.common.constants.newhismodel.HisLineTimeTplConstants;
import kd.hr.hbp.common.constants.newhismodel.HisSysConstants;
import kd.hr.hbp.formplugin.web.HRCoreBaseBillList;
import kd.hr.hbp.formplugin.web.newhismodel.pluginservice.HisCommonFilterService;

/**
 * 单据关联基础数据列表插件
 */
public class HisBillCommonListPlugin extends HRCoreBaseBillList implements HRBaseConstants,HisSysConstants, HisLineTimeTplConstants, HisFieldNameConstants {

    /**
     * Fetched once when the plugin object is created and used by every hook after that.
     */
    private final HisCommonFilterService commonFilterService = HisCommonFilterService.getInstance();

    @Override
    public void initialize() {
        super.initialize();
        commonFilterService.initialize(getView(),getPageCache());
    }

    @Override
    public void filterColumnSetFilter(SetFilterEvent args) {
        // Column filters get only the parent's behaviour; the service is not called here.
        super.filterColumnSetFilter(args);
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        commonFilterService.filterContainerInit(args, getView());
    }

    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        super.filterContainerSearchClick(args);
        commonFilterService.filterContainerSearchClick(args,getView());
    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent evt) {
        super.filterContainerBeforeF7Select(evt);
        commonFilterService.filterContainerBeforeF7Select(evt, getPageCache());
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        commonFilterService.setFilter(e,getView(),getPageCache());
    }
}
