/*
 * Drives a list of time-line history records in two modes, chosen by the custom parameter
 * "option". When it equals "showhisversion", the list shows the versions of one record: a single
 * version-status filter, its own columns, an operation column whose per-row buttons are switched
 * on in packageData, and hyperlinks routed to an edit page. Otherwise the list shows only current,
 * non-discarded versions, and it hides the change-description column and, when no audit is needed,
 * the modified column. Page-cache keys such as "openrevise", "hisSetDisableDate" and
 * "hisDisableResult" carry state between events, and the hasEntryPackageDataMethod flag tells
 * refreshListView whether a refresh went through packageData. Operations in beforeDoOperation open
 * pages whose close callbacks come back through closedCallBack and refresh the list.
 */
package kd.hr.hbp.formplugin.web.newhismodel;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.filter.SortType;
import kd.bos.entity.property.ComboProp;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operatecol.OperationColItem;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.IListView;
import kd.bos.list.ListColumn;
import kd.bos.list.ListOperationColumn;
import kd.bos.list.ListShowParameter;
import kd.bos.list.column.ListOperationColumnDesc;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.application.impl.common.HRLongValueParseService;
import kd.hr.hbp.business.domain.service.impl.newhismodel.HisCommonService;
import kd.hr.hbp.business.domain.service.impl.newhismodel.HisReviseValidateService;
import kd.hr.hbp.business.domain.util.HisModelEditAuditTool;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.business.util.HRBaseDataConfigUtil;
import kd.hr.hbp.common.cache.HRPageCache;
import kd.hr.hbp.common.constants.newhismodel.EnumHisDataVersionStatus;
import kd.hr.hbp.common.constants.newhismodel.EnumHisVersionSource;
import kd.hr.hbp.common.constants.newhismodel.EventOperateEnums;
import kd.hr.hbp.common.constants.newhismodel.HisDisableOperateConstants;
import kd.hr.hbp.common.constants.newhismodel.HisFieldNameConstants;
import kd.hr.hbp.common.constants.newhismodel.HisLineTimeTplConstants;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseList;
import kd.hr.hbp.formplugin.web.util.newhismodel.HisDisableTool;
import kd.hr.hbp.formplugin.web.util.newhismodel.HisModelEditBtnGenTool;
import kd.hr.hbp.formplugin.web.util.newhismodel.HisModelEditBuTool;
import kd.hr.hbp.formplugin.web.util.newhismodel.HisModelListCommonTool;
import kd.hr.hbp.formplugin.web.util.newhismodel.HisShowFormHandler;

/**
 * 时间轴历史模板列表插件
 */
public class HisLineTimeTplListPlugin extends HRDataBaseList implements HisLineTimeTplConstants,
    HisFieldNameConstants, HisDisableOperateConstants {
    private static final Log logger = LogFactory.getLog(HisLineTimeTplListPlugin.class);

    // 记录刷新时是否进入了packageData方法
    private boolean hasEntryPackageDataMethod = false;

    /**
     * In history mode only, swaps every common filter for one multi-select, optional "datastatus"
     * filter built from the entity's combo metadata; in any other mode the container keeps its
     * default columns.
     */
    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        String option = (String) this.getView().getFormShowParameter().getCustomParam("option");
        if (!HRStringUtils.equals(option, "showhisversion")) {
            return;
        }
        List<FilterColumn> filterColumns = args.getCommonFilterColumns();
        // Clearing first leaves the version-status filter as the only common filter, so no filter
        // from the scheme is offered beside it.
        filterColumns.clear();
        CommonFilterColumn filterColumn = new CommonFilterColumn();
        filterColumn.setFieldName("datastatus");
        filterColumn
            .setCaption(new LocaleString(ResManager.loadKDString("版本状态", "HisLineTimeTplListPlugin_0", "hrmp-hbp-formplugin")));
        // Options come from the "datastatus" combo property of the list's entity. They are copied
        // into a new list, so the removeIf below changes only this copy and not the metadata's
        // item list.
        String billFormId = ((ListView)this.getView()).getListModel().getDataEntityType().getName();
        List<ComboItem> combos = new ArrayList<>();
        List<ValueMapItem> valueMapItemList = new ArrayList<>(
            ((ComboProp)EntityMetadataCache.getDataEntityType(billFormId).getFields().get("datastatus"))
                .getComboItems());
        // Revised versions are not offered as a choice, which matches setFilter, where a
        // "datastatus != revised" condition is always added in history mode.
        valueMapItemList.removeIf(item -> EnumHisDataVersionStatus.REVISED.getStatus().equals(item.getValue()));
        valueMapItemList.forEach(valueMapItem -> {
            ComboItem item = new ComboItem();
            item.setCaption(valueMapItem.getName());
            item.setValue(valueMapItem.getValue());
            combos.add(item);
        });
        filterColumn.setComboItems(combos);
        // The four defaults (temp, to-be-effective, effecting, invalidated) are the same four
        // statuses that setFilter passes to addVersionFilter, so the first load and the filter
        // logic agree.
        List<Object> defaultValues = Lists.newArrayListWithCapacity(16);
        defaultValues.add(EventOperateEnums.CHANGE_BEFORE_STATUS_TEMP.getValue());
        defaultValues.add(EventOperateEnums.CHANGE_BEFORE_STATUS_TOBEEFFECT.getValue());
        defaultValues.add(EventOperateEnums.CHANGE_BEFORE_STATUS_EFFECTING.getValue());
        defaultValues.add(EventOperateEnums.CHANGE_BEFORE_STATUS_INVALIDED.getValue());
        filterColumn.setDefaultValues(defaultValues);
        filterColumn.setMulti(true);
        filterColumn.setMustInput(false);
        filterColumn.setCustom(true);
        filterColumns.add(filterColumn);
        // Any "customfilter" entry left in the page cache is dropped each time the filter
        // container is set up in history mode.
        if (Objects.nonNull(this.getPageCache().get("customfilter"))) {
            this.getPageCache().remove("customfilter");
        }
    }

    /**
     * Lookup lists keep their columns untouched. Otherwise createListColumn runs first, and
     * outside history mode the change-description column is removed as well, so it appears only in
     * the version list.
     */
    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        super.beforeCreateListColumns(args);
        if (!isLookup()) {
            createListColumn(args);
            String option = (String) this.getView().getFormShowParameter().getCustomParam("option");
            if (!HRStringUtils.equals(option, "showhisversion")) {
                args.getListColumns()
                    .removeIf(column -> "changedescription".equals(column.getListFieldKey()));
            }
        }
    }

    /**
     * Outside history mode this only removes the "ismodify" column when no audit is needed. In
     * history mode it removes the listed columns and any operation column, then adds its own: data
     * status, effective date, end date, optional version source, operator, operation time, version
     * number at the front, and the operation column at the end. It also builds the history button
     * bar and records in the page cache whether revise is enabled.
     */
    private void createListColumn(BeforeCreateListColumnsArgs args) {
        String option = (String) this.getView().getFormShowParameter().getCustomParam("option");
        List<IListColumn> columnList = args.getListColumns();
        boolean needAudit = HisModelEditAuditTool.getNeedAuditForBillList(this.getView());
        if (!HRStringUtils.equals(option, "showhisversion")) {
            if (!needAudit) {
                args.getListColumns().removeIf(column -> HRStringUtils.equals(column.getListFieldKey(), "ismodify"));
            }
            return;
        }
        Set<String> keySet =
            Stream
                .of("hisversion", "versionsource", "datastatus", "bsed", "bsled", "changebsed", "firstbsed",
                    "ismodify", "modifier", "modifier.name", "modifytime", "status", "issyspreset")
                .collect(Collectors.toSet());
        // Also resets every column's sort order to NotOrder, so only the descending orders set
        // below on bsed and modifytime take effect. Removing the keys first keeps the added
        // columns from appearing twice.
        removeExistListColumn(keySet, columnList);
        ListColumn colDataStatus = HisModelListCommonTool.createListColumn("datastatus",
            ResManager.loadKDString("版本状态", "HisLineTimeTplListPlugin_0", "hrmp-hbp-formplugin"));
        columnList.add(colDataStatus);
        ListColumn colBsed = HisModelListCommonTool.createListColumn("bsed",
            ResManager.loadKDString("生效日期", "HisLineTimeTplListPlugin_1", "hrmp-hbp-formplugin"));
        colBsed.setOrder(SortType.DESC.name());
        columnList.add(colBsed);
        ListColumn colBsled = HisModelListCommonTool.createListColumn("bsled",
            ResManager.loadKDString("失效日期", "HisLineTimeTplListPlugin_2", "hrmp-hbp-formplugin"));
        columnList.add(colBsled);
        // 版本来源
        String billFormId = ((IListView)this.getView()).getListModel().getDataEntityType().getName();
        // With a "boid" parameter, the version-source column is added only when
        // exitsOriginSyncData reports origin sync data for that record. Without one, the column is
        // always added.
        Long boId = HRLongValueParseService.getInstance()
            .getLongValueFromMap(this.getView().getFormShowParameter().getCustomParams(), "boid");
        if (boId != null) {
            if (HisModelEditBuTool.exitsOriginSyncData(billFormId, boId)) {
                ListColumn versionSource = HisModelListCommonTool.createListColumn("versionsource",
                    ResManager.loadKDString("版本来源", "HisLineTimeTplListPlugin_18", "hrmp-hbp-formplugin"));
                columnList.add(versionSource);
            }
        } else {
            ListColumn versionSource = HisModelListCommonTool.createListColumn("versionsource",
                ResManager.loadKDString("版本来源", "HisLineTimeTplListPlugin_18", "hrmp-hbp-formplugin"));
            columnList.add(versionSource);
        }
        ListColumn colModifier = HisModelListCommonTool.createListColumn("modifier.name",
            ResManager.loadKDString("操作人", "HisLineTimeTplListPlugin_14", "hrmp-hbp-formplugin"));
        colModifier.setColumnFilter(true);
        columnList.add(colModifier);
        ListColumn colModifyTime = HisModelListCommonTool.createListColumn("modifytime",
            ResManager.loadKDString("操作时间", "HisLineTimeTplListPlugin_15", "hrmp-hbp-formplugin"));
        colModifyTime.setOrder(SortType.DESC.name());
        columnList.add(colModifyTime);
        ListColumn colVersion = HisModelListCommonTool.createListColumn("hisversion",
            ResManager.loadKDString("版本号", "HisLineTimeTplListPlugin_16", "hrmp-hbp-formplugin"));
        // Inserting at index 0 makes the version number the first column, ahead of the columns
        // kept from the list's design.
        columnList.add(0, colVersion);
        // 操作列
        ListOperationColumn operationColumn = createOperationColumn(needAudit);
        ((List)columnList).add(operationColumn);
        HisModelEditBtnGenTool.createBillListHisBtnBar(this.getView(), needAudit);

        // 查询时间线实体事件是否开启修订
        Map<String, String> hisEntityEventMap =
            (Map)HRMServiceHelper.invokeHRMPService("hrcs", "IHRCSHismodelService", "getHisEntityEventBo",
                new Object[] {billFormId});
        if (hisEntityEventMap.isEmpty()) {
            this.getPageCache().put("openrevise", "1");
        } else {
            if (!HRStringUtils.equals(hisEntityEventMap.get("openrevise"), "0")) {
                this.getPageCache().put("openrevise", "1");
            }
        }
    }

    /**
     * Clears sort order on all remaining columns and drops any column whose key is in keySet, as
     * well as every ListOperationColumn, whatever its key.
     */
    private void removeExistListColumn(Set<String> keySet, List<IListColumn> columnList) {
        columnList.forEach(column -> column.setOrder(SortType.NotOrder.name()));
        columnList.removeIf(col -> keySet.contains(col.getListFieldKey()) || col instanceof ListOperationColumn);
    }

    /**
     * Sets the flag that refreshListView checks, then, in history mode, decides which
     * operation-column items each row shows. Rows in temp status show modify, copy and confirm
     * change. Other rows show copy, plus revise when the cached "openrevise" is "1" and the row's
     * version source is not ORIGIN_DATA_SINK. Change effective date and cancel change are never
     * made visible here.
     */
    @Override
    public void packageData(PackageDataEvent event) {
        // The flag is set before the mode check, so any call at all during a refresh counts as
        // entering this method.
        hasEntryPackageDataMethod = true;
        String option = (String) this.getView().getFormShowParameter().getCustomParam("option");
        if (!HRStringUtils.equals(option, "showhisversion")) {
            super.packageData(event);
            return;
        }
        // Only cells of the operation column are touched, and only for rows that carry a
        // "datastatus" property; every other cell goes straight to the superclass unchanged.
        if (event.getSource() instanceof ListOperationColumnDesc && event.getRowData().containsProperty("datastatus")) {
            // For the operation column, the format value is the list of operation items for that
            // row, so setting visibility on them changes what this row renders.
            List<OperationColItem> operationColItems = (List)event.getFormatValue();
            String dataStatus = event.getRowData().getString("datastatus");
            if (HRStringUtils.equals(dataStatus, EventOperateEnums.CHANGE_BEFORE_STATUS_TEMP.getValue())) {
                operationColItems.stream()
                    .filter(opItem -> "his_modify".equals(opItem.getOperationKey())
                        || "his_copy".equals(opItem.getOperationKey())
                        || "confirmchange".equals(opItem.getOperationKey()))
                    .forEach(opItem -> opItem.setVisible(true));
            } else {
                String enableRevise = getView().getPageCache().get("openrevise");
                for (OperationColItem opItem : operationColItems) {
                    if ("his_copy".equals(opItem.getOperationKey())) {
                        opItem.setVisible(true);
                        continue;
                    }
                    // 修订操作显示效果
                    if ("revise".equals(opItem.getOperationKey())
                        && HRStringUtils.equals(enableRevise, "1")) {
                        // Guards the read of "versionsource" so rows whose type lacks that
                        // property still show revise whenever revise is enabled.
                        if (event.getRowData().getDynamicObjectType().getProperties().containsKey("versionsource")) {
                            String versionSource = event.getRowData().getString("versionsource");
                            if (EnumHisVersionSource.ORIGIN_DATA_SINK.getType().equals(versionSource)) {
                                opItem.setVisible(false);
                                continue;
                            }
                        }
                        opItem.setVisible(true);
                    }
                }
            }
        }
        super.packageData(event);
    }

    /**
     * Lookup lists get no extra conditions. Normal mode keeps only current versions that are not
     * discarded. History mode applies the chosen status filter, removes the scheme's conditions,
     * hides revised versions and drops any condition on "ctrlstrategy".
     */
    @Override
    public void setFilter(SetFilterEvent event) {
        super.setFilter(event);
        if (isLookup()) {
            return;
        }
        String option = (String) this.getView().getFormShowParameter().getCustomParam("option");
        if (!HRStringUtils.equals(option, "showhisversion")) {
            QFilter currentDataFilter = new QFilter("iscurrentversion", "=", '1');
            QFilter dataStatusFilter =
                new QFilter("datastatus", "!=", EnumHisDataVersionStatus.DISCARDED.getStatus());
            event.getQFilters().add(currentDataFilter);
            event.getQFilters().add(dataStatusFilter);
        } else if (HRStringUtils.equals(option, "showhisversion")) {
            // 暂存 待生效 生效中 已失效
            Set<String> dataStatusSet =
                Stream
                    .of(EventOperateEnums.CHANGE_BEFORE_STATUS_TEMP.getValue(),
                        EventOperateEnums.CHANGE_BEFORE_STATUS_TOBEEFFECT.getValue(),
                        EventOperateEnums.CHANGE_BEFORE_STATUS_EFFECTING.getValue(),
                        EventOperateEnums.CHANGE_BEFORE_STATUS_INVALIDED.getValue())
                    .collect(Collectors.toSet());
            // addVersionFilter adds the status condition from the page cache and reports whether
            // all statuses are chosen. That flag then tells removeHisListSchemeFilters how to
            // prune the scheme's conditions.
            boolean chooseAll = HisModelListCommonTool.addVersionFilter(event.getQFilters(), this.getPageCache(), dataStatusSet);
            // 移除历史列表方案中的过滤条件
            HisModelListCommonTool.removeHisListSchemeFilters(this.getView(), event.getQFilters(), chooseAll);
            // 不显示已修订的版本
            QFilter isReviseFilter =
                new QFilter("datastatus", "!=", EnumHisDataVersionStatus.REVISED.getStatus());
            event.getQFilters().add(isReviseFilter);
            // 移除ctrlstrategy属性的过滤条件
            event.getQFilters().removeIf(filter -> Objects.nonNull(filter) && HRStringUtils.equals(filter.getProperty(), "ctrlstrategy"));
        }
    }

    /**
     * Only a ListShowParameter carries the lookup flag, so a list opened with any other kind of
     * show parameter is treated as not being a lookup.
     */
    private boolean isLookup() {
        boolean isLookup = false;
        if (this.getView().getFormShowParameter() instanceof ListShowParameter) {
            ListShowParameter listShowParameter = (ListShowParameter)this.getView().getFormShowParameter();
            isLookup = listShowParameter.isLookUp();
        }
        return isLookup;
    }

    /**
     * Outside history mode, the "tblunaudit" button is shown only when the entity's base-data
     * config has "auditcheck" true and "enablestatus" equal to "10". In history mode its
     * visibility is left as it is.
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        String option = (String) this.getView().getFormShowParameter().getCustomParam("option");
        if (!HRStringUtils.equals(option, "showhisversion")) {
            // 控制反审核按钮的可见性
            Map<String, Object> status = HRBaseDataConfigUtil.getStatus(((ListView)getView()).getBillFormId());
            boolean needAudit = (Boolean)status.get("auditcheck");
            String enableStatus = (String)status.get("enablestatus");

            this.getView().setVisible(needAudit && HRStringUtils.equals(enableStatus, "10"), "tblunaudit");
        }
    }

    /**
     * In history mode, hides the scheme filter and card view, stops the filter container from
     * loading the scheme list, saves this list's page id in the parent page's cache under
     * "hisListPageId", and keeps the custom parameters in the page cache. Lookup lists skip all of
     * this.
     */
    @Override
    public void afterBindData(EventObject event) {
        super.afterBindData(event);
        if (isLookup()) {
            return;
        }
        String option = (String) this.getView().getFormShowParameter().getCustomParam("option");
        if (HRStringUtils.equals(option, "showhisversion")) {
            // 隐藏方案过滤和卡片视图
            this.getView().setVisible(Boolean.FALSE, "schemefilterview", "cardview");
            IClientViewProxy viewProxy = this.getView().getService(IClientViewProxy.class);
            // Removing the queued "loadSchemeList" call keeps the hidden scheme filter from being
            // filled on the client.
            viewProxy.removeInvokeControlMethod("filtercontainerap", "loadSchemeList");
            // 在父页面缓存当前列表页面ID
            IFormView parentView = this.getView().getViewNoPlugin(this.getView().getFormShowParameter().getParentPageId());
            // The list may be opened without a parent page in this session; in that case the page
            // id is not saved anywhere.
            if (parentView != null) {
                parentView.getPageCache().put("hisListPageId", this.getView().getPageId());
            }
            this.putCustomParamsToPageCache();
        }
    }

    /**
     * Merges this page's custom parameters into any map already cached under "customParamMap". New
     * values replace old ones with the same key, and other keys are kept. For example, cached
     * {a:1} merged with parameters {a:2, b:3} gives {a:2, b:3}.
     */
    private void putCustomParamsToPageCache() {
        HRPageCache pageCache = new HRPageCache(this.getPageCache());
        Map<String, Object> customParamMap = pageCache.get("customParamMap", Map.class);
        if (customParamMap == null) {
            customParamMap = new HashMap<>(16);
        }
        customParamMap.putAll(this.getView().getFormShowParameter().getCustomParams());
        pageCache.put("customParamMap", customParamMap);
    }

    /**
     * Every bill opened from this list gets "disable_control_title". In history mode it is also
     * marked as coming from the history action, and its close goes back as
     * "closePageCloseCallBack", which closedCallBack answers by refreshing with operation-column
     * repair.
     */
    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        super.beforeShowBill(e);
        e.getParameter().setCustomParam("disable_control_title", "true");
        String option = (String) this.getView().getFormShowParameter().getCustomParam("option");
        if (HRStringUtils.equals(option, "showhisversion")) {
            e.getParameter().setCustomParam("fromPage", "fromHisAction");
            // 关闭编辑页面后回调刷新列表
            e.getParameter().setCloseCallBack(new CloseCallBack(this, "closePageCloseCallBack"));
        }
    }

    /**
     * In history mode, a hyperlink click opens the record through HisShowFormHandler.modifyData
     * instead of the default bill. The exception is fields named in "notOpenDefaultHyperLink",
     * which keep the default behaviour.
     */
    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);
        String option = (String) this.getView().getFormShowParameter().getCustomParam("option");
        if (!HRStringUtils.equals(option, "showhisversion")) {
            return;
        }
        // 指定的字段不打开默认超链接
        String notShowFields =
            (String) this.getView().getFormShowParameter().getCustomParam("notOpenDefaultHyperLink");
        // The parameter is a comma-separated field list. For example, "number,name" lets clicks on
        // "name" through, while a value with no comma is compared with the field name as a whole.
        if (HRStringUtils.isNotEmpty(notShowFields)) {
            if (notShowFields.contains(",")) {
                Set<String> fields =
                    Arrays.stream(notShowFields.split(",")).collect(Collectors.toSet());
                if (fields.contains(args.getFieldName())) {
                    return;
                }
            } else if (HRStringUtils.equals(args.getFieldName(), notShowFields)) {
                return;
            }
        }
        // Cancelling stops the default bill page from opening; the handler then opens its own page
        // for the focused row, in view mode given the true flag.
        args.setCancel(true);
        HisShowFormHandler.getInstance().modifyData(true, (ListView)this.getView(),
            this.getFocusRowPkId(), this);
    }

    /**
     * Routes each operation key to its page or check before the operation runs. Keys that open a
     * page of their own leave the operation uncancelled, except importdata. For modify and copy, a
     * missing data-rule right opens nothing and shows no message.
     */
    @Override
    @ExcludeFromJacocoGeneratedReport
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate op = (AbstractOperate)args.getSource();
        String operateKey = op.getOperateKey();
        String entityNumber = ((ListView)getView()).getBillFormId();
        Long boId = HRLongValueParseService.getInstance()
            .getLongValueFromMap(this.getView().getFormShowParameter().getCustomParams(), "boid");
        switch (operateKey) {
            // 点击新增时需要校验是否维护了当前等级的数据规则
            case "newhisversion":
                // The right for a new version is checked against the "boid" parameter, while
                // modify and copy check the focused row's primary key.
                boolean hasDataRuleRight = HisCommonService.getInstance().hasDataRuleRight(boId, entityNumber);
                if (!hasDataRuleRight) {
                    // The message names the entity by its display name in the current locale,
                    // taken from entity metadata.
                    String entityName = EntityMetadataCache.getDataEntityType(entityNumber)
                        .getDisplayName()
                        .getLocaleValue();
                    this.getView()
                        .showErrorNotification(String.format(
                            ResManager.loadKDString("无“%s”的“修改”权限，请联系管理员。",
                                "HisLineTimeTplListPlugin_19", "hrmp-hbp-formplugin"),
                            entityName));
                    args.setCancel(true);
                    return;
                }
                if (!args.isCancel() && hasDataRuleRight) {
                    HisShowFormHandler.getInstance().insertDataForHisLineList((ListView)this.getView(), this);
                }
                break;
            case "his_modify":
                if (!args.isCancel()
                        && HisCommonService.getInstance().hasDataRuleRight(getFocusRowPkId(), entityNumber)) {
                    HisShowFormHandler.getInstance().modifyData(false, (ListView)this.getView(),
                        this.getFocusRowPkId(), this);
                }
                break;
            case "changebed":
                HisShowFormHandler.getInstance().openChangeBedPage((ListView)this.getView(), this.getFocusRowPkId(), this);
                break;
            case "importdata":
                // 数据导入
                args.setCancel(true);
                HisShowFormHandler.getInstance().openHisImportStartPage((ListView)this.getView(), this);
                break;
            case "his_disable":
                // 禁用
                HisDisableTool.showSetDisableDatePage(args, ((ListView)this.getView()).getBillFormId(), this.getView(), this);
                break;
            case "his_copy":
                if (!args.isCancel()
                    && HisCommonService.getInstance().hasDataRuleRight(getFocusRowPkId(), entityNumber)) {
                    // 复制 传入当前行id
                    HisShowFormHandler.getInstance().openCopyHisPage((ListView)this.getView(), this.getFocusRowPkId(),
                        this);
                }
                break;
            case "revise":
                if (!args.isCancel()) {
                    // 校验是否为本组织创建的数据
                    String billFormId = ((ListView)this.getView()).getBillFormId();
                    // Revise is allowed only for data created by the current organisation;
                    // otherwise the operation is cancelled with a tip, and the revise page is not
                    // opened.
                    boolean orgValidate = HisReviseValidateService.getInstance().reviseOrgValidate(this.getView(), this.getFocusRowPkId(), billFormId);
                    if (!orgValidate) {
                        this.getView().showTipNotification(ResManager.loadKDString("不允许修订非本组织创建的数据。", "HisLineTimeTplFormEdit_10", "hrmp-hbp-formplugin"));
                        args.setCancel(true);
                        return;
                    }
                    HisShowFormHandler.getInstance().newTimeLineRevisePage((ListView) this.getView(), this.getFocusRowPkId(), this);
                }
                break;
            case "submit":
                // Marks the operation so its server side can tell the submit came from this list;
                // the case then falls through into default, which only breaks.
                AbstractOperate operate = (AbstractOperate)args.getSource();
                operate.getOption().setVariableValue("hisFromListSubmit", "true");
            default:
                break;
        }
    }

    /**
     * Follow-up after an operation. Copy, delete and both confirm-change keys refresh with
     * operation-column repair. Disable shows its result and then does a plain refresh. A
     * successful version compare opens the compare list for the selected rows.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        AbstractOperate op = (AbstractOperate)args.getSource();
        String operateKey = op.getOperateKey();
        switch (operateKey) {
            // 复制、删除、确认变更后刷新历史版本列表
            case "his_copy":
            case "his_delete":
            case "confirmchange":
            case "confirmchangenoaudit":
                refreshListView(true);
                break;
            // 禁用
            case "his_disable":
                HisDisableTool.showDisableResultForList(args, this.getView(), this);
                refreshListView(false);
                break;
            case "versionchangecompare":
                if (!args.getOperationResult().isSuccess()) {
                    return;
                }
                // Collecting into a set gives each selected primary key once, even if a row is
                // selected more than once.
                Set<Object> selectedRowIds =
                    this.getSelectedRows().stream().map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toSet());
                HisShowFormHandler.getInstance().showVersionChangeCompareList((ListView)this.getView(), selectedRowIds);
                break;
        }
    }

    /**
     * The five listed action ids are the close callbacks of the modify, insert, opened bill, copy
     * and revise pages, and each leads to a refresh with operation-column repair.
     * "setDisableDate", "ConfirmDisable" and "closeForHisImport" get their own handling, and any
     * other action id does nothing here.
     */
    @Override
    @ExcludeFromJacocoGeneratedReport
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        String actionId = event.getActionId();
        if (!HRStringUtils.equals(actionId, "closeForModify")
                && !HRStringUtils.equals(actionId, "closeForInsertData")
                && !HRStringUtils.equals(actionId, "closePageCloseCallBack")
                && !HRStringUtils.equals(actionId, "closeForCopyHisData")
                && !HRStringUtils.equals(actionId, "closeForRevise")) {
            if (HRStringUtils.equals(actionId, "setDisableDate")) {
                // 设置禁用日期页面关闭回调，缓存禁用日期后执行禁用操作
                Object returnDate = event.getReturnData();
                // A null return means no date came back, so nothing is cached and disable is not
                // invoked.
                if (returnDate == null) {
                    return;
                }
                // SimpleDateFormat.format accepts a Date or a Number and throws
                // IllegalArgumentException for other types. The date is stored as text, for
                // example 2024-01-31 style "yyyy-MM-dd".
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                this.getPageCache().put("hisSetDisableDate", sdf.format(returnDate));
                this.getView().invokeOperation("his_disable");
            } else if (HRStringUtils.equals("ConfirmDisable", actionId)) {
                // 禁用操作确认回调，刷新数据网格
                String result = (String)this.getPageCache().get("hisDisableResult");
                // The success message shows only when "hisDisableResult" is "1", and the key is
                // cleared then. The list is refreshed in either case.
                if (HRStringUtils.equals("1", result)) {
                    this.getView().showSuccessNotification(ResManager.loadKDString("禁用成功。", "HisLineTimeTplListPlugin_5", "hrmp-hbp-formplugin"));
                    this.getPageCache().remove("hisDisableResult");
                }
                refreshListView(false);
            } else if (HRStringUtils.equals(actionId, "closeForHisImport")) {
                this.refreshListView(false);
            }
        } else {
            refreshListView(true);
        }
    }

    /**
     * 刷新列表界面方法
     */
    @ExcludeFromJacocoGeneratedReport
    private void refreshListView(boolean isHisInfoList) {
        if (!isHisInfoList) {
            this.getView().invokeOperation("refresh");
            return;
        }
        // Resetting the flag before the refresh lets any packageData call during it set the flag
        // back to true. If it stays false, no row was repackaged and the fallback below runs.
        hasEntryPackageDataMethod = false;
        this.getView().invokeOperation("refresh");
        if (!hasEntryPackageDataMethod) {
            logger.info("HisLineTimeTplListPlugin_refreshListView_hasEntryPackageDataMethod");
            try {
                // 未进入packageData时，通过反射取出列表数据并重设操作列
                BillList billList = (BillList)this.getControl("billlistap");
                // getDeclaredMethod finds the method only on the control's own runtime class. Any
                // reflection or cast failure in this block is caught and logged, and the list is
                // left as the refresh made it.
                Method getListDataMethod = billList.getClass().getDeclaredMethod("getListData");
                getListDataMethod.setAccessible(true);
                Map<String, Object> resultMap = (Map)getListDataMethod.invoke(billList);
                List<Object> rowArrayList = (List)resultMap.get("rows");
                // "dataindex" maps field keys to positions within each row list. For example, with
                // datastatus→3 and listoperatecol→7, element 3 of every row is the status string,
                // and element 7 is the list of operation-item maps that gets rebuilt.
                Map<String, Integer> dataIndexMap = (Map)resultMap.get("dataindex");
                Integer dataStatusIndex = dataIndexMap.get("datastatus");
                Integer operateColIndex = dataIndexMap.get("listoperatecol");
                rowArrayList.forEach(rowList -> {
                    String dataStatus = (String)((List<?>)rowList).get(dataStatusIndex);
                    List<Map<String, Object>> operateCol =
                        (List<Map<String, Object>>)((List<?>)rowList).get(operateColIndex);
                    // Each row's items are replaced by six hidden entries in a fixed order, then
                    // the ones that fit the row's status are shown. Temp rows show modify, copy
                    // and confirm change; all other rows show copy and revise.
                    operateCol.clear();
                    addOptItem("his_modify", operateCol);
                    addOptItem("his_copy", operateCol);
                    addOptItem("changebed", operateCol);
                    addOptItem("cancelchange", operateCol);
                    addOptItem("confirmchange", operateCol);
                    addOptItem("revise", operateCol);
                    if (HRStringUtils.equals(dataStatus, EventOperateEnums.CHANGE_BEFORE_STATUS_TEMP.getValue())) {
                        for (Map<String, Object> tempMap : operateCol) {
                            String opk = (String)tempMap.get("opk");
                            if (HRStringUtils.equals(opk, "his_modify") || HRStringUtils.equals(opk, "his_copy")
                                || HRStringUtils.equals(opk, "confirmchange")) {
                                tempMap.put("visible", Boolean.TRUE);
                            }
                        }
                    } else {
                        for (Map<String, Object> tempMap : operateCol) {
                            String opk = (String)tempMap.get("opk");
                            if (HRStringUtils.equals(opk, "his_copy") || HRStringUtils.equals(opk, "revise")) {
                                tempMap.put("visible", Boolean.TRUE);
                            }
                        }
                    }
                });
                // Pushes the edited data map back to the "billlistap" control on the client, so
                // the rebuilt buttons appear without another load.
                IClientViewProxy clientViewProxy = getView().getService(IClientViewProxy.class);
                clientViewProxy.setEntryProperty("billlistap", "data", resultMap);
            } catch (Exception ex) {
                logger.error(ex);
            }
        }
    }

    /**
     * 添加操作项。
     */
    @ExcludeFromJacocoGeneratedReport
    private void addOptItem(String operateKey, List<Map<String, Object>> operateCol) {
        Map<String, Object> cancelChangeItem = Maps.newHashMapWithExpectedSize(2);
        cancelChangeItem.put("opk", operateKey);
        cancelChangeItem.put("visible", Boolean.FALSE);
        operateCol.add(cancelChangeItem);
    }

    /**
     * Builds the operation column with five hidden items (modify, copy, change effective date,
     * cancel change, revise), plus a sixth, confirm change, only when audit is needed. Its key
     * "listoperatecol" is the same key refreshListView looks up in "dataindex", so the two must
     * stay equal.
     */
    private ListOperationColumn createOperationColumn(boolean needAudit) {
        ListOperationColumn column = new ListOperationColumn();
        List<OperationColItem> items = Lists.newArrayListWithCapacity(16);
        OperationColItem modifyItem = new OperationColItem();
        // 修改
        modifyItem.setOperationName(
            new LocaleString(ResManager.loadKDString("修改", "HisLineTimeTplListPlugin_6", "hrmp-hbp-formplugin")));
        modifyItem.setOperationKey("his_modify");
        modifyItem.setVisible(false);
        items.add(modifyItem);
        // 复制
        OperationColItem copyItem = new OperationColItem();
        copyItem
            .setOperationName(new LocaleString(ResManager.loadKDString("复制", "HisLineTimeTplListPlugin_7", "hrmp-hbp-formplugin")));
        copyItem.setOperationKey("his_copy");
        copyItem.setVisible(false);
        items.add(copyItem);
        // 变更生效日期
        OperationColItem changeBedItem = new OperationColItem();
        changeBedItem.setOperationName(
            new LocaleString(ResManager.loadKDString("变更生效日期", "HisLineTimeTplListPlugin_8", "hrmp-hbp-formplugin")));
        changeBedItem.setOperationKey("changebed");
        changeBedItem.setVisible(false);
        items.add(changeBedItem);
        // 取消变更
        OperationColItem cancelChangeItem = new OperationColItem();
        cancelChangeItem
            .setOperationName(new LocaleString(ResManager.loadKDString("取消变更", "HisLineTimeTplListPlugin_9", "hrmp-hbp-formplugin")));
        cancelChangeItem.setOperationKey("cancelchange");
        cancelChangeItem.setVisible(false);
        items.add(cancelChangeItem);
        // 修订
        OperationColItem reviseItem = new OperationColItem();
        reviseItem
            .setOperationName(new LocaleString(ResManager.loadKDString("修订", "HisLineTimeTplListPlugin_17", "hrmp-hbp-formplugin")));
        reviseItem.setOperationKey("revise");
        reviseItem.setVisible(false);
        items.add(reviseItem);
        if (needAudit) {
            OperationColItem confirmChangeItem = new OperationColItem();
            confirmChangeItem.setOperationName(
                new LocaleString(ResManager.loadKDString("确认变更", "HisLineTimeTplListPlugin_10", "hrmp-hbp-formplugin")));
            confirmChangeItem.setOperationKey("confirmchange");
            confirmChangeItem.setVisible(false);
            items.add(confirmChangeItem);
        }
        column.setOperationColItems(items);
        column.setVisible(63);
        column.setName(new LocaleString(ResManager.loadKDString("操作", "HisLineTimeTplListPlugin_11", "hrmp-hbp-formplugin")));
        column.setCaption(new LocaleString(ResManager.loadKDString("操作", "HisLineTimeTplListPlugin_11", "hrmp-hbp-formplugin")));
        column.setKey("listoperatecol");
        column.setSeq(2);
        return column;
    }
}
