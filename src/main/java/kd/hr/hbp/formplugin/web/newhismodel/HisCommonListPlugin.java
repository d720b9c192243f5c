/*
 * Runs the management list page for history-model data and hands its filter handling to a shared
 * filter service. Each hook first runs the base list behaviour, then passes the event to the
 * service with this view, the page cache, or both. initialize gives the service the view and page
 * cache before any filter container events arrive.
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
import kd.hr.hbp.formplugin.web.HRDataBaseList;
import kd.hr.hbp.formplugin.web.newhismodel.pluginservice.HisCommonFilterService;

/**
 * 管理界面
 */
public class HisCommonListPlugin extends HRDataBaseList
        implements HRBaseConstants, HisSysConstants, HisLineTimeTplConstants, HisFieldNameConstants {

    /**
     * The service is fetched once, when the plugin instance is built, and every hook below reuses
     * it.
     */
    private final HisCommonFilterService commonFilterService = HisCommonFilterService.getInstance();

    @Override
    public void initialize() {
        super.initialize();
        this.commonFilterService.initialize(this.getView(), this.getPageCache());
    }

    @Override
    public void filterColumnSetFilter(SetFilterEvent args) {
        // Unlike the other hooks, column filters only run the base behaviour and are not passed to
        // the service.
        super.filterColumnSetFilter(args);
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        this.commonFilterService.filterContainerInit(args, this.getView());
    }

    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        super.filterContainerSearchClick(args);
        this.commonFilterService.filterContainerSearchClick(args, this.getView());
    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent evt) {
        super.filterContainerBeforeF7Select(evt);
        // F7 selection in the filter panel gets only the page cache, not the view.
        this.commonFilterService.filterContainerBeforeF7Select(evt, this.getPageCache());
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        this.commonFilterService.setFilter(e, this.getView(), this.getPageCache());
    }
}
