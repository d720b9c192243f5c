/*
 * Shows a popup list of the non-current history versions of one business object. initialize binds
 * the "billlistap" list to the form id given in the "billFormId" custom param and registers this
 * plugin as the list's column and filter listener. createListColumns then reshapes the columns,
 * setFilter limits the rows using the "primaryKey" custom param, and afterBindData turns off the
 * grid's selection checkboxes. Both custom params must be supplied by whoever opens the popup.
 */
package kd.hr.hbp.formplugin.web.newhismodel;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.filter.SortType;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.container.Container;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.events.SetFilterListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.ListColumn;
import kd.bos.list.events.CreateListColumnsListener;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.constants.newhismodel.EnumHisDataVersionStatus;
import kd.hr.hbp.common.constants.newhismodel.HisFieldNameConstants;
import kd.hr.hbp.common.constants.newhismodel.HisLineTimeTplConstants;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.util.newhismodel.HisModelListCommonTool;

/**
 * 弹出列表，查看全部版本
 */
public class HisF7ShowAllVersionEdit extends AbstractFormPlugin implements HisLineTimeTplConstants,
        HisFieldNameConstants, CreateListColumnsListener, SetFilterListener {
    @Override
    public void initialize() {
        super.initialize();
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String billFormId = (String)customParams.get("billFormId");
        BillList billList = (BillList)this.getControl("billlistap");
        billList.setBillFormId(billFormId);
        // 监听列表生成
        billList.addCreateListColumnsListener(this);
        billList.addSetFilterListener(this);
    }

    @Override
    public void createListColumns(BeforeCreateListColumnsArgs args) {
        List<IListColumn> columns = args.getListColumns();

        Set<String> keySet = Stream.of("issyspreset", "firstbsed", "ismodify",
                "status").collect(Collectors.toSet());
        // Preset, first-effective, modified and status columns are removed from whatever the list
        // generated.
        columns.removeIf(column -> keySet.contains(column.getListFieldKey()));

        for (IListColumn column : columns) {
            // No remaining column is shown as a hyperlink.
            column.setHyperlink(false);
        }
        ListColumn colVersion = HisModelListCommonTool.createListColumn("hisversion",
                ResManager.loadKDString("版本号","HisModelF7TplListPlugin_2",
                        "hrmp-hbp-formplugin", new Object[0]),
                (Container) this.getView().getControl("gridview"));
        // The version number column is always added at index 0, after the removals, so it comes
        // first.
        columns.add(0, colVersion);

        // 补充创建 数据状态列
        if (columns.stream().noneMatch(column -> HRStringUtils.equals(column.getListFieldKey(), "datastatus"))) {
            // 创建数据状态列
            ListColumn colDataStatus = HisModelListCommonTool.createListColumn("datastatus",
                    ResManager.loadKDString("版本状态","HisModelF7TplListPlugin_5",
                            "hrmp-hbp-formplugin", new Object[0]),
                    (Container) this.getView().getControl("gridview"));
            // Data status, effective date and expiry date columns are only added when the list did
            // not already make them, which avoids duplicate columns.
            columns.add(colDataStatus);
        }

        // 补充创建 生效日期列
        if (columns.stream().noneMatch(column -> HRStringUtils.equals(column.getListFieldKey(), "bsed"))) {
            // 创建生效日期列
            ListColumn colBsed = HisModelListCommonTool.createListColumn("bsed",
                    ResManager.loadKDString("生效日期","HisModelF7TplListPlugin_3",
                            "hrmp-hbp-formplugin", new Object[0]),
                    (Container) this.getView().getControl("gridview"));
            // Only a bsed column created here sorts descending, putting the latest effective date
            // on top; a bsed column the list already had keeps its own order.
            colBsed.setOrder(SortType.DESC.name());
            columns.add(colBsed);

        }

        // 补充创建 失效日期列
        if (columns.stream().noneMatch(column -> HRStringUtils.equals(column.getListFieldKey(), "bsled"))) {

            // 创建失效日期列
            ListColumn colBsled = HisModelListCommonTool.createListColumn("bsled",
                    ResManager.loadKDString("失效日期","HisModelF7TplListPlugin_4",
                            "hrmp-hbp-formplugin", new Object[0]),
                    (Container) this.getView().getControl("gridview"));
            // The expiry date column is appended last when it was missing.
            columns.add(colBsled);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        updateControlMeta();
    }

    private void updateControlMeta() {
        Map<String, Object> clientConfig = new HashMap<>(1);
        // Setting selcheckbox to false hides the selection checkbox column of "gridview"; it is
        // sent as an updateControlMetadata client action after binding.
        clientConfig.put("selcheckbox", false);
        List<Object> list = new ArrayList<>(2);
        list.add("gridview");
        list.add(clientConfig);
        IClientViewProxy proxy = (IClientViewProxy) this.getView().getService(IClientViewProxy.class);
        proxy.addAction("updateControlMetadata", list);
    }

    @Override
    public void setFilter(SetFilterEvent evt) {
        // 数据状态为删除、作废、计划、生效中、已失效的非当前版本数据
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // The cast requires a Long; a param stored as another numeric type throws
        // ClassCastException.
        Long primaryKey = (Long)customParams.get("primaryKey");
        // 自定义过滤条件
        QFilter qFilter = buildFilter(primaryKey);
        // The condition is added to the list's custom filters, so it applies together with the
        // list's own filtering.
        evt.getCustomQFilters().add(qFilter);
    }

    private QFilter buildFilter(Long primaryKey) {
        // 自定义过滤条件
        QFilter qFilter = new QFilter("boid", "=", primaryKey);

        // 非当前数据版本
        QFilter currentVersionFilter = new QFilter("iscurrentversion", "=", '0');
        qFilter.and(currentVersionFilter);

        // 数据状态：删除，作废，计划，生效中，已失效
        QFilter dataStatusFilter = new QFilter("datastatus", "in",
                Stream.of(EnumHisDataVersionStatus.DELETED.getStatus(),
                        EnumHisDataVersionStatus.DISCARDED.getStatus(),
                        EnumHisDataVersionStatus.TO_BE_EFFECT.getStatus(),
                        EnumHisDataVersionStatus.EFFECTING.getStatus(),
                        EnumHisDataVersionStatus.INVALIDED.getStatus())
                        .collect(Collectors.toSet()));

        qFilter.and(dataStatusFilter);
        return qFilter;
    }
}
