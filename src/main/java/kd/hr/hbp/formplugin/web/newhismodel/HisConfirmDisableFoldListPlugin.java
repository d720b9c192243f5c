/*
 * Lists the pending history versions of a single record when the user confirms a disable action.
 * The list's bill form comes from the parent page cache key "hisFormId", and initialize registers
 * this plugin as the list's column and filter listener. setFilter keeps rows that match the boid
 * passed as "pkId", are not the current version, are still waiting to take effect, and have an
 * effective date on or after the disable date from the parent. createListColumns builds six
 * columns in code, sorted by effective date ascending.
 */
package kd.hr.hbp.formplugin.web.newhismodel;

import java.text.ParseException;
import java.util.Date;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.filter.SortType;
import kd.bos.form.IFormView;
import kd.bos.form.container.Container;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.events.SetFilterListener;
import kd.bos.list.BillList;
import kd.bos.list.ListColumn;
import kd.bos.list.events.CreateListColumnsListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.constants.newhismodel.EventOperateEnums;
import kd.hr.hbp.common.constants.newhismodel.HisDisableOperateConstants;
import kd.hr.hbp.common.constants.newhismodel.HisFieldNameConstants;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.util.newhismodel.HisModelListCommonTool;

/**
 * 确认停用时，选择档案折叠界面
 */
public class HisConfirmDisableFoldListPlugin extends AbstractBasePlugIn
        implements HisFieldNameConstants, HisDisableOperateConstants, CreateListColumnsListener, SetFilterListener {

    private static final Log LOGGER = LogFactory.getLog(HisConfirmDisableFoldListPlugin.class);


    @Override
    public void initialize() {
        super.initialize();
        // The parent is looked up by its page id. Without it, initialize returns before setting
        // the form id or registering this plugin's listeners on the list.
        IFormView parentView = this.getView().getViewNoPlugin(this.getView().getFormShowParameter().getParentPageId());
        if (parentView == null) {
            return;
        }
        // 从父页面缓存获取历史单据标识，设置到列表
        String hisFormId = parentView.getPageCache().get("hisFormId");
        BillList billList = this.getControl("billlistap");
        billList.setBillFormId(hisFormId);
        billList.addCreateListColumnsListener(this);
        billList.addSetFilterListener(this);
    }

    @Override
    public void setFilter(SetFilterEvent event) {
        // "pkId" arrives as a string and is parsed to a long, because boid is compared as a
        // number.
        String id = (String) this.getView().getFormShowParameter().getCustomParam("pkId");
        event.getQFilters().add(new QFilter("boid", "=", Long.parseLong(id)));
        // 当前版本为否
        event.getQFilters().add(new QFilter("iscurrentversion", "=", '0'));
        // 根据数据状态过滤出待生效的记录
        event.getQFilters().add(
                new QFilter("datastatus", "=", EventOperateEnums.CHANGE_BEFORE_STATUS_TOBEEFFECT.getValue()));

        // 生效日期不早于确认停用日期
        IFormView parentView = this.getView().getViewNoPlugin(this.getView().getFormShowParameter().getParentPageId());
        // This reads the parent again, so it relies on the parent view still being open when the
        // filter is built.
        String disableDateStr = (String) parentView.getFormShowParameter().getCustomParam("hisDisableDate");
        // The current time is used when the parameter is empty, and also when parsing fails, in
        // which case the error is logged and the default stays.
        Date disableDate = new Date();
        if (HRStringUtils.isNotEmpty(disableDateStr)) {
            try {
                disableDate = HRDateTimeUtils.parseDate(disableDateStr);
            } catch (ParseException ex) {
                LOGGER.error(ex);
            }
        }
        // Because the comparison is >=, a version whose effective date equals the disable date is
        // still listed.
        event.getQFilters().add(new QFilter("bsed", ">=", disableDate));

    }

    @Override
    public void createListColumns(BeforeCreateListColumnsArgs args) {

        // Each column is built by the shared helper against the "listgridviewap" grid container,
        // with a localized caption.
        ListColumn colNumber = HisModelListCommonTool.createListColumn("number",
                ResManager.loadKDString("编码", "HisConfirmDisableFoldListPlugin_1", "hrmp-hbp-formplugin"),
                (Container)this.getView().getControl("listgridviewap"));
        args.addListColumn(colNumber);

        ListColumn colName = HisModelListCommonTool.createListColumn("name",
                ResManager.loadKDString("名称", "HisConfirmDisableFoldListPlugin_2", "hrmp-hbp-formplugin"),
                (Container)this.getView().getControl("listgridviewap"));
        args.addListColumn(colName);

        ListColumn colBsed = HisModelListCommonTool.createListColumn("bsed",
                ResManager.loadKDString("生效日期", "HisConfirmDisableFoldListPlugin_3", "hrmp-hbp-formplugin"),
                (Container)this.getView().getControl("listgridviewap"));
        // Only the effective-date column sets a sort order, so the earliest pending version
        // appears first.
        colBsed.setOrder(SortType.ASC.name());
        args.addListColumn(colBsed);

        ListColumn colBsled = HisModelListCommonTool.createListColumn("bsled",
                ResManager.loadKDString("失效日期", "HisConfirmDisableFoldListPlugin_4", "hrmp-hbp-formplugin"),
                (Container)this.getView().getControl("listgridviewap"));
        args.addListColumn(colBsled);

        ListColumn colDataStatus = HisModelListCommonTool.createListColumn("datastatus",
                ResManager.loadKDString("版本状态", "HisConfirmDisableFoldListPlugin_5", "hrmp-hbp-formplugin"),
                (Container)this.getView().getControl("listgridviewap"));
        args.addListColumn(colDataStatus);

        ListColumn colModifier = HisModelListCommonTool.createListColumn("modifier",
                ResManager.loadKDString("操作人", "HisConfirmDisableFoldListPlugin_6", "hrmp-hbp-formplugin"),
                (Container)this.getView().getControl("listgridviewap"));
        args.addListColumn(colModifier);

    }
}
