/*
 * Customises the columns of a time-axis master data list, working on the columns that the parent
 * hook has already built. On a normal list page (not a lookup page) it takes one of two paths,
 * chosen by the "option" custom parameter. If option is not "showhisversion", it only removes the
 * ismodify column when no audit is needed. If it is "showhisversion", it rebuilds the column set
 * for the history view: it strips the version-related columns and any operation columns, then adds
 * version status, effective and expiry dates, version source, operator, operation time, version
 * number (as the first column), plan effect date and a fresh operation column. After that it
 * builds the history button bar and records in the page cache whether revise is open.
 */
package kd.hr.hbp.formplugin.web.newhismodel;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.filter.SortType;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.operatecol.OperationColItem;
import kd.bos.list.IListColumn;
import kd.bos.list.IListView;
import kd.bos.list.ListColumn;
import kd.bos.list.ListOperationColumn;
import kd.bos.list.ListShowParameter;
import kd.hr.hbp.business.application.impl.common.HRLongValueParseService;
import kd.hr.hbp.business.domain.util.HisModelEditAuditTool;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.util.newhismodel.HisModelEditBtnGenTool;
import kd.hr.hbp.formplugin.web.util.newhismodel.HisModelEditBuTool;
import kd.hr.hbp.formplugin.web.util.newhismodel.HisModelListCommonTool;

/**
 * @类描述 支持时间轴的主数据列表插件
 */
public class HisLineTimeTplListPluginTest extends HisLineTimeTplListPlugin {

    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        // The parent builds its columns first, so the removals and additions below act on its
        // result.
        super.beforeCreateListColumns(args);
        // 选择页面时不需要自定义列
        if (!isLookup()) {
            // This runs before the changedescription removal below, and keySet does not contain
            // changedescription, so that column survives only in the history-version view.
            createListColumn(args);
            String option = (String) this.getView().getFormShowParameter().getCustomParam("option");
            if (!HRStringUtils.equals(option, "showhisversion")) {
                // For example, an option of null or any value other than "showhisversion" drops
                // the change description column.
                args.getListColumns().removeIf(column -> "changedescription".equals(column.getListFieldKey()));
            }
        }
    }

    /**
     * 是否为选择页面
     */
    private boolean isLookup() {
        // A show parameter that is not a ListShowParameter counts as not a lookup, so the columns
        // are still customised.
        boolean isLookup = false;
        if (this.getView().getFormShowParameter() instanceof ListShowParameter) {
            ListShowParameter listShowParameter = (ListShowParameter) this.getView().getFormShowParameter();
            isLookup = listShowParameter.isLookUp();
        }
        return isLookup;
    }

    private void createListColumn(BeforeCreateListColumnsArgs args) {
        String option = (String) this.getView().getFormShowParameter().getCustomParam("option");
        List<IListColumn> columnList = args.getListColumns();
        // This is computed once and reused for the ismodify removal, the confirm-change operation
        // item and the history button bar.
        final boolean needAudit = HisModelEditAuditTool.getNeedAuditForBillList(this.getView());

        // 非查看历史版本时，不需要审核则移除是否修改列
        if (!HRStringUtils.equals(option, "showhisversion")) {
            if (!needAudit) {
                args.getListColumns().removeIf(column ->
                        HRStringUtils.equals(column.getListFieldKey(), "ismodify"));
            }
            // Outside the history view nothing is added, so the columns stay as the parent built
            // them, minus ismodify when no audit is needed.
            return;
        }
        Set<String> keySet = Stream.of("hisversion", "versionsource",
                "datastatus", "bsed", "bsled",
                "changebsed", "firstbsed", "ismodify",
                "modifier", "modifier.name", "modifytime", "status",
                "issyspreset").collect(Collectors.toSet());
        // Removing first keeps the columns that are re-added below from appearing twice. Of the
        // keys, firstbsed, ismodify, modifier, status and issyspreset are removed and not added
        // back.
        removeExistListColumn(keySet, columnList);

        ListColumn colDataStatus = HisModelListCommonTool
                .createListColumn("datastatus", ResManager.loadKDString("版本状态", "HisLineTimeTplListPlugin_0",
                        "hrmp-hbp-formplugin", new Object[0]));

        columnList.add(colDataStatus);

        ListColumn colBsed = HisModelListCommonTool.createListColumn("bsed", ResManager.loadKDString("生效日期", "HisLineTimeTplListPlugin_1",
                "hrmp-hbp-formplugin", new Object[0]));
        // 生效日期列，默认按降序排列
        colBsed.setOrder(SortType.DESC.name());
        columnList.add(colBsed);

        ListColumn colBsled = HisModelListCommonTool.createListColumn("bsled", ResManager.loadKDString("失效日期", "HisLineTimeTplListPlugin_2",
                "hrmp-hbp-formplugin", new Object[0]));
        columnList.add(colBsled);

        // 有boid时，仅当存在来源同步数据才显示版本来源列
        String billFormId = ((IListView) this.getView()).getListModel().getDataEntityType().getName();
        Long boId = HRLongValueParseService.getInstance().getLongValueFromMap(this.getView().getFormShowParameter().getCustomParams(), "boid");
        // With no boid the version source column is always added. With a boid, it is added only
        // when origin sync data exists for this entity and boid.
        if (boId != null) {
            boolean bool = HisModelEditBuTool.exitsOriginSyncData(billFormId, boId);
            if (bool) {
                ListColumn versionSource = HisModelListCommonTool
                        .createListColumn("versionsource", ResManager.loadKDString("版本来源", "HisLineTimeTplListPlugin_18",
                                "hrmp-hbp-formplugin", new Object[0]));
                columnList.add(versionSource);
            }
        } else {
            ListColumn versionSource = HisModelListCommonTool
                    .createListColumn("versionsource", ResManager.loadKDString("版本来源", "HisLineTimeTplListPlugin_18",
                            "hrmp-hbp-formplugin", new Object[0]));
            columnList.add(versionSource);
        }

        ListColumn colModifier = HisModelListCommonTool.createListColumn("modifier.name", ResManager.loadKDString("操作人", "HisLineTimeTplListPlugin_14",
                "hrmp-hbp-formplugin", new Object[0]));
        // Only the operator column is marked as filterable.
        colModifier.setColumnFilter(true);
        columnList.add(colModifier);

        ListColumn colModifyTime = HisModelListCommonTool.createListColumn("modifytime", ResManager.loadKDString("操作时间", "HisLineTimeTplListPlugin_15",
                "hrmp-hbp-formplugin", new Object[0]));

        colModifyTime.setOrder(SortType.DESC.name());
        columnList.add(colModifyTime);

        // This column is inserted at index 0, so it leads the list even though it is created after
        // the others.
        ListColumn colVersion = HisModelListCommonTool.createListColumn("hisversion", ResManager.loadKDString("版本号", "HisLineTimeTplListPlugin_16",
                "hrmp-hbp-formplugin", new Object[0]));

        // 版本号显示在首列，实现上要设置为第一列
        columnList.add(0, colVersion);

        // 增加plan effect date列
        ListColumn planBSED = HisModelListCommonTool.createListColumn("changebsed", "Plan effect date");
        // Its caption is a fixed string and is not loaded through ResManager.
        columnList.add(planBSED);

        // removeExistListColumn removed every earlier ListOperationColumn, so after this add the
        // list holds only this one.
        ListOperationColumn operationColumn = createOperationColumn(needAudit);
        ((List) columnList).add(operationColumn);

        // 生成列表历史按钮栏
        HisModelEditBtnGenTool.createBillListHisBtnBar(this.getView(), needAudit);
        // 增加判断是否开启修订
        Map<String, String> hisEntityEventMap = (Map<String, String>)HRMServiceHelper.invokeHRMPService(
                "hrcs", "IHRCSHismodelService", "getHisEntityEventBo", new Object[]{billFormId});
        // An empty map, or an "openrevise" value other than "0" (including null), puts "1" in the
        // page cache. A value of "0" leaves the key unset.
        if (hisEntityEventMap.isEmpty()) {
            this.getPageCache().put("openrevise","1");//默认无业务事件（就没有开启修订），设置打开历史变更里面的修订
        }else {
            String openrevise = hisEntityEventMap.get("openrevise");//接口返回为null或非0时都置为1
            if (!HRStringUtils.equals(openrevise,"0")) {
                this.getPageCache().put("openrevise","1");
            }
        }
    }

    /**
     * 移除已存在的列
     */
    private void removeExistListColumn(Set<String> keySet, List<IListColumn> columnList) {
        // 清除所有列的排序
        columnList.forEach(column -> column.setOrder(SortType.NotOrder.name()));
        // 移除keySet中包含的列以及已有的操作列
        columnList.removeIf(col -> keySet.contains(col.getListFieldKey()) || col instanceof ListOperationColumn);
    }

    /**
     * 创建操作列
     */
    private ListOperationColumn createOperationColumn(boolean needAudit) {
        // Builds five items, or six when needAudit is true. Every item starts hidden.
        ListOperationColumn column = new ListOperationColumn();
        // A capacity of 16 is more than the six items this method can add.
        List<OperationColItem> items = Lists.newArrayListWithCapacity(16);

        OperationColItem modifyItem = new OperationColItem();
        modifyItem.setOperationName(new LocaleString(ResManager.loadKDString("修改", "HisLineTimeTplListPlugin_6",
                "hrmp-hbp-formplugin", new Object[0])));
        modifyItem.setOperationKey("his_modify");
        modifyItem.setVisible(false);
        items.add(modifyItem);

        OperationColItem copyItem = new OperationColItem();
        copyItem.setOperationName(new LocaleString(ResManager.loadKDString("复制", "HisLineTimeTplListPlugin_7",
                "hrmp-hbp-formplugin", new Object[0])));
        copyItem.setOperationKey("his_copy");
        copyItem.setVisible(false);
        items.add(copyItem);

        OperationColItem changeBedItem = new OperationColItem();
        changeBedItem.setOperationName(new LocaleString(ResManager.loadKDString("变更生效日期", "HisLineTimeTplListPlugin_8",
                "hrmp-hbp-formplugin", new Object[0])));
        changeBedItem.setOperationKey("changebed");
        changeBedItem.setVisible(false);
        items.add(changeBedItem);

        OperationColItem cancelChangeItem = new OperationColItem();
        cancelChangeItem.setOperationName(new LocaleString(ResManager.loadKDString("取消变更", "HisLineTimeTplListPlugin_9",
                "hrmp-hbp-formplugin", new Object[0])));
        cancelChangeItem.setOperationKey("cancelchange");
        cancelChangeItem.setVisible(false);
        items.add(cancelChangeItem);

        //设置修订操作在操作列表中显示
        OperationColItem reviseItem = new OperationColItem();
        reviseItem.setOperationName(new LocaleString(ResManager.loadKDString("修订", "HisLineTimeTplListPlugin_17",
                "hrmp-hbp-formplugin", new Object[0])));
        reviseItem.setOperationKey("revise");
        reviseItem.setVisible(false);
        items.add(reviseItem);

        // The confirm-change item exists only when the entity needs audit.
        if (needAudit) {
            OperationColItem confirmChangeItem = new OperationColItem();
            confirmChangeItem.setOperationName(new LocaleString(ResManager.loadKDString("确认变更", "HisLineTimeTplListPlugin_10",
                    "hrmp-hbp-formplugin", new Object[0])));
            confirmChangeItem.setOperationKey("confirmchange");
            confirmChangeItem.setVisible(false);
            items.add(confirmChangeItem);
        }

        column.setOperationColItems(items);
        column.setVisible(63);
        column.setName(new LocaleString(ResManager.loadKDString("操作", "HisLineTimeTplListPlugin_11",
                "hrmp-hbp-formplugin", new Object[0])));
        column.setCaption(new LocaleString(ResManager.loadKDString("操作", "HisLineTimeTplListPlugin_11",
                "hrmp-hbp-formplugin", new Object[0])));
        // The key and the sequence 2 identify and place the operation column within the list.
        column.setKey("listoperatecol");
        column.setSeq(2);
        return column;
    }
}
