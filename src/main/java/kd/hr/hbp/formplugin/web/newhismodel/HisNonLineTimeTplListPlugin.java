/*
 * Customizes an HR list page that runs in one of two modes, chosen by the "hisinfolist" custom
 * parameter. When the parameter is empty, the page is an ordinary business list of current,
 * non-discarded records. When it equals "hisinfolist", the page lists the non-current versions of
 * one business object, whose id comes from the "boid" parameter. The list events are tied together
 * by that flag: setFilter narrows the rows, beforeCreateListColumns rebuilds the columns and adds
 * a hidden "revise" operation, packageData shows that operation row by row, and
 * filterContainerInit swaps the common filters for a version-status filter. Hyperlink clicks and
 * the revise operation open other forms, and the list refreshes when some of those close or
 * finish.
 */
package kd.hr.hbp.formplugin.web.newhismodel;

import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.EventObject;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.filter.SortType;
import kd.bos.entity.list.column.TextColumnDesc;
import kd.bos.entity.property.ComboProp;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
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
import kd.bos.list.plugin.IListPlugin;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.hr.hbp.business.application.impl.common.HRLongValueParseService;
import kd.hr.hbp.business.domain.service.impl.newhismodel.HisReviseValidateService;
import kd.hr.hbp.business.domain.util.HisModelEditAuditTool;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.business.util.HRBaseDataConfigUtil;
import kd.hr.hbp.common.cache.HRPageCache;
import kd.hr.hbp.common.constants.HRBaseConstants;
import kd.hr.hbp.common.constants.newhismodel.EnumHisDataVersionStatus;
import kd.hr.hbp.common.constants.newhismodel.EventOperateEnums;
import kd.hr.hbp.common.constants.newhismodel.HisFieldNameConstants;
import kd.hr.hbp.common.constants.newhismodel.HisSysConstants;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseList;
import kd.hr.hbp.formplugin.web.util.newhismodel.HisModelEditBtnGenTool;
import kd.hr.hbp.formplugin.web.util.newhismodel.HisModelEditBuTool;
import kd.hr.hbp.formplugin.web.util.newhismodel.HisShowFormHandler;

/**
 * The overrides that behave differently by mode read the "hisinfolist" flag again from the form
 * show parameter each time, so the mode is fixed by how the list was opened and is not kept in any
 * field.
 */
public class HisNonLineTimeTplListPlugin extends HRDataBaseList implements HRBaseConstants, HisFieldNameConstants, HisSysConstants, IListPlugin {

    /**
     * Sort clause used only in history mode, so rows come back with the largest hisversion value
     * first.
     */
    private static final String HISVERSION_DESC = "hisversion desc";

    @Override
    public void packageData(PackageDataEvent event) {
        super.packageData(event);
        // Runs in both modes, before the mode check: a hisversion text cell whose formatted value
        // is "Z0001" is shown blank.
        if (event.getSource() instanceof TextColumnDesc) {
            TextColumnDesc col = (TextColumnDesc) event.getSource();
            String key = col.getKey();
            if (HRStringUtils.equals("hisversion", key) && HRStringUtils.equals("Z0001", event.getFormatValue().toString())) {
                event.setFormatValue("");
            }
        }

        // Everything below concerns only the operation column of the history list; in the ordinary
        // list the method stops here.
        String hisInfoList = (String) this.getView().getFormShowParameter().getCustomParam("hisinfolist");
        if (!HRStringUtils.equals(hisInfoList, "hisinfolist")) {
            return;
        }

        if (!(event.getSource() instanceof ListOperationColumnDesc)) {
            return;
        }

        // Here the cell value is the row's list of operation buttons. createOperationColumn adds
        // "revise" as hidden, so it stays hidden unless the row has a datastatus property whose
        // value is not the temporary status. Rows without that property keep it hidden.
        List<OperationColItem> operationColItems = (List<OperationColItem>) event.getFormatValue();
        if (event.getRowData().containsProperty("datastatus")) {
            String dataStatus = event.getRowData().getString("datastatus");
            //非暂存状态才能进行数据修复操作
            if (!HRStringUtils.equals(dataStatus, EventOperateEnums.CHANGE_BEFORE_STATUS_TEMP.getValue())) {
                for (OperationColItem opItem : operationColItems) {
                    //数据修复按钮可用
                    if ("revise".equals(opItem.getOperationKey())) {
                        opItem.setVisible(true);
                    }
                }
            }
        }
    }

    @Override
    public void setFilter(SetFilterEvent setFilterEvent) {
        super.setFilter(setFilterEvent);
        String hisInfoList = (String) this.getView().getFormShowParameter().getCustomParam("hisinfolist");
        // Filters added to this list narrow the query together with the filters already in it.
        List<QFilter> qFilters = setFilterEvent.getQFilters();
        // Ordinary list: only current versions whose status is not discarded. A null flag and an
        // empty flag both select this mode.
        if (HRStringUtils.isEmpty(hisInfoList)) {

            QFilter isCurrentFilter = new QFilter("iscurrentversion", "=", "1");
            QFilter dataStatusFilter = new QFilter("datastatus", "!=", EnumHisDataVersionStatus.DISCARDED.getStatus());
            qFilters.add(isCurrentFilter);
            qFilters.add(dataStatusFilter);
        }

        // History list: only non-current versions, with revised ones left out. This matches
        // buildComboItems, which offers no revised option in the status filter.
        if (HRStringUtils.equals(hisInfoList, "hisinfolist")) {
            QFilter isCurrentFilter = new QFilter("iscurrentversion", "=", "0");
            QFilter isReviseFilter = new QFilter("datastatus", "!=", EnumHisDataVersionStatus.REVISED.getStatus());
            qFilters.add(isCurrentFilter);
            qFilters.add(isReviseFilter);

            //历史版本列表去掉【控制策略】
            qFilters.removeIf(filter -> Objects.nonNull(filter) && HRStringUtils.equals(filter.getProperty(), "ctrlstrategy"));
            //排序
            setFilterEvent.setOrderBy(HISVERSION_DESC);
        }

        // Lookup mode applies on top of either mode. Example: a lookup over the ordinary list ends
        // with iscurrentversion=1, datastatus!=discarded, status=C (only if the entity has a
        // status field), and datastatus=1.
        if (this.getView().getFormShowParameter() instanceof ListShowParameter
            && ((ListShowParameter) this.getView().getFormShowParameter()).isLookUp()) {
            // The event source is cast to BillList only to read the entity's field map.
            BillList billList = (BillList) setFilterEvent.getSource();
            Map<String, IDataEntityProperty> fields = billList.getEntityType().getFields();
            if (fields.containsKey("status")) {
                // 生效
                QFilter statusFilter = new QFilter("status", "=", "C");
                qFilters.add(statusFilter);
            }
            // 非暂存
            QFilter dataStatusQfilter = new QFilter("datastatus", "=", "1");
            qFilters.add(dataStatusQfilter);
        }
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);
        ListView view = (ListView) this.getView();

        String hisInfoList = (String) view.getFormShowParameter().getCustomParam("hisinfolist");
        if (!HRStringUtils.equals(hisInfoList, "hisinfolist")) {
            return;
        }

        //该链接匹配到了则不进行跳转，如链接匹配例：hispreset,basic
        Long boid = HRLongValueParseService.getInstance().getLongValueFromMap(view.getFormShowParameter().getCustomParams(), "boid");
        String notShowFields = (String) this.getView().getFormShowParameter().getCustomParam("notOpenDefaultHyperLink");
        // Field names listed here keep the default link behaviour. A value containing a comma is
        // split into a set; otherwise the whole value is compared as a single name. Matching is
        // exact, with no trimming.
        if (HRStringUtils.isNotEmpty(notShowFields)) {
            if (notShowFields.contains(",")) {
                Set<String> fields = Arrays.stream(notShowFields.split(",")).collect(Collectors.toSet());
                if (fields.contains(args.getFieldName())) {
                    return;
                }
            } else {
                if (HRStringUtils.equals(args.getFieldName(), notShowFields)) {
                    return;
                }
            }
        }

        // Cancels the default link handling, so the only form shown is the one opened below.
        args.setCancel(true);

        //查看信息
        ListShowParameter parameter = (ListShowParameter) view.getFormShowParameter();
        // The parameter type comes from newBillShowParameter. Both the form id and the pk of the
        // focused row are then set on it explicitly.
        BillShowParameter showParameter = newBillShowParameter(parameter.getBillFormId());
        showParameter.setFormId(parameter.getBillFormId());
        showParameter.setPkId(this.getFocusRowPkId());
        // The form always opens in EDIT operation status. Its bill status is AUDIT when the
        // selected row's bill status is "C", and EDIT for any other value, including null.
        String billStatus = view.getCurrentSelectedRowInfo().getBillStatus();
        showParameter.setStatus(OperationStatus.EDIT);
        if (HRStringUtils.equals(billStatus, "C")) { //生效
            showParameter.setBillStatus(BillOperationStatus.AUDIT);
        } else { //非生效
            showParameter.setBillStatus(BillOperationStatus.EDIT);
        }

        // Cached custom params are copied first, so the fixed keys set afterwards (fromPage,
        // fromHisPageToEdit, boid) overwrite any cached entries with the same names.
        HRPageCache pageCache = new HRPageCache(view.getPageCache());
        Map<String, Object> customParamMap = pageCache.get("customParamMap", Map.class);
        if (customParamMap != null) {
            showParameter.getCustomParams().putAll(customParamMap);
        }
        showParameter.setCustomParam("fromPage", "fromHisAction");
        showParameter.setCustomParam("fromHisPageToEdit", "fromHisAction");
        showParameter.setCustomParam("boid", boid);

        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // When the new tab closes, closedCallBack receives "refreshHisList" and reloads this list.
        showParameter.setCloseCallBack(new CloseCallBack(this, "refreshHisList"));
        view.showForm(showParameter);
    }

    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        IFormView view = this.getView();
        String hisInfoList = (String) view.getFormShowParameter().getCustomParam("hisinfolist");
        //版本控制是否启用  true:启用 false:停用
        boolean needAudit = HisModelEditAuditTool.getNeedAuditForBillList(view);

        List<IListColumn> listColumns = args.getListColumns();
        Iterator<IListColumn> iterator = listColumns.iterator();

        // Ordinary list, done in one pass: remove datastatus and changedescription, and also
        // ismodify when audit is not needed. A column matches at most one of these checks, so
        // remove runs at most once per element.
        if (HRStringUtils.isEmpty(hisInfoList)) {
            //非历史版本列表移除版本状态字段
            while (iterator.hasNext()) {
                String listFieldKey = iterator.next().getListFieldKey();
                if (HRStringUtils.equals(listFieldKey, "datastatus") || HRStringUtils.equals(listFieldKey, "changedescription")) {
                    iterator.remove();
                }
                // 普通业务列表，审核字段不控制，默认显示
                if (HRStringUtils.equals(listFieldKey, "ismodify") && !needAudit) {
                    iterator.remove();
                }
            }
        } else if (HRStringUtils.equals(hisInfoList, "hisinfolist")) {
            //创建分步骤列表上的按钮
            HisModelEditBtnGenTool.createNonHisListBtnBar(view, needAudit);

            Long boid = HRLongValueParseService.getInstance().getLongValueFromMap(this.getView().getFormShowParameter().getCustomParams(), "boid");
            ListShowParameter parameter = (ListShowParameter) this.getView().getFormShowParameter();
            String billFormId = parameter.getBillFormId();
            // The result decides below whether a versionsource column is appended.
            boolean isExistVersionSource = HisModelEditBuTool.exitsOriginSyncData(billFormId, boid);

            //删除字段
            while (iterator.hasNext()) {
                String listFieldKey = iterator.next().getListFieldKey();
                // The history list drops the ismodify and status columns entirely.
                if (HRStringUtils.equals(listFieldKey, "ismodify") || HRStringUtils.equals(listFieldKey, "status")) {
                    iterator.remove();
                }
            }

            //移除无用字段
            Set<String> keySet = Stream.of("modifier", "modifier.name", "modifytime", "issyspreset").collect(Collectors.toSet());

            // Every remaining column is marked NotOrder, so the order comes only from the
            // hisversion sort set in setFilter. The removal that follows clears the columns
            // re-created below and any configured operation column, which keeps the appended ones
            // from being duplicated.
            listColumns.forEach(column -> column.setOrder(SortType.NotOrder.name()));
            listColumns.removeIf(col -> keySet.contains(col.getListFieldKey()) || col instanceof ListOperationColumn);

            //列表中增加【版本来源】字段列
            if (isExistVersionSource) {
                // Columns are appended in this order: versionsource (only when origin sync data
                // exists), modifier.name with a column filter, modifytime, then the operation
                // column if one is returned. Finally hisversion is inserted at index 0.
                ListColumn colVersionSource = createListColumn("versionsource", ResManager.loadKDString("版本来源", "HisLineTimeTplListPlugin_18", "hrmp-hbp-formplugin"));
                listColumns.add(colVersionSource);
            }

            //新增【操作人字段】
            ListColumn colModifier = createListColumn("modifier.name", ResManager.loadKDString("操作人", "HisLineTimeTplListPlugin_14", "hrmp-hbp-formplugin"));
            colModifier.setColumnFilter(true);
            listColumns.add(colModifier);

            //新增【操作时间】字段
            ListColumn colModifyTime = createListColumn("modifytime", ResManager.loadKDString("操作时间", "HisLineTimeTplListPlugin_15", "hrmp-hbp-formplugin"));
            listColumns.add(colModifyTime);

            //新增操作列
            ListOperationColumn operationColumn = createOperationColumn();
            if (operationColumn != null) {
                listColumns.add(operationColumn);
            }

            //新增【版本号】字段,放到最前面
            ListColumn colVersion = createListColumn("hisversion", ResManager.loadKDString("版本号", "HisLineTimeTplListPlugin_16", "hrmp-hbp-formplugin"));
            listColumns.add(0, colVersion);
        }
    }

    private ListOperationColumn createOperationColumn() {
        // Looks up the history-event configuration for the list's entity through the hrcs service.
        // An empty map means no event object is configured, and revise stays allowed.
        Map<String, String> hisEntityEventMap =
                (Map<String, String>) HRMServiceHelper.invokeHRMPService("hrcs", "IHRCSHismodelService",
                        "getHisEntityEventBo", new Object[]{((IListView) this.getView()).getListModel().getDataEntityType().getName()});
        this.getView().getPageCache().put("openrevise", "1");
        if (hisEntityEventMap.isEmpty()) {
            //没有配置事件对象则默认可以数据修复
            this.getPageCache().put("openrevise", "1");
        } else {
            //配置了事件对象，未开启数据修复则不构建数据修复按钮，默认可以进行数据修复
            if (HRStringUtils.equals(hisEntityEventMap.get("openrevise"), "0")) {
                return null;
            } else {
                this.getPageCache().put("openrevise", "1");
            }

        }

        ListOperationColumn column = new ListOperationColumn();
        // The column holds a single "revise" item. It starts hidden, and packageData shows it for
        // each qualifying row.
        List<OperationColItem> items = Lists.newArrayListWithCapacity(16);
        OperationColItem reviseItem = new OperationColItem();
        reviseItem.setOperationName(new LocaleString(ResManager.loadKDString("修订", "HisLineTimeTplListPlugin_17", "hrmp-hbp-formplugin")));
        reviseItem.setOperationKey("revise");
        //默认隐藏，有需要的时候再显示出来
        reviseItem.setVisible(false);
        items.add(reviseItem);
        column.setOperationColItems(items);
        column.setVisible(63);
        column.setName(new LocaleString(ResManager.loadKDString("操作", "HisLineTimeTplListPlugin_11", "hrmp-hbp-formplugin")));
        column.setCaption(new LocaleString(ResManager.loadKDString("操作", "HisLineTimeTplListPlugin_11", "hrmp-hbp-formplugin")));
        // The fixed key identifies this column, and sequence 2 positions it.
        column.setKey("listoperatecol");
        column.setSeq(2);
        return column;
    }

    /**
     * Builds a plain list column whose key, list field key and field name are all the given key,
     * for example "modifier.name" for the operator column. Every column built here gets sequence
     * 1.
     */
    private ListColumn createListColumn(String key, String caption) {
        ListColumn col = new ListColumn();
        col.setKey(key);
        col.setCaption(new LocaleString(caption));
        col.setListFieldKey(key);
        col.setFieldName(key);
        col.setSeq(1);
        col.setVisible(63);
        return col;
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        IFormView view = this.getView();
        String hisInfoList = (String) view.getFormShowParameter().getCustomParam("hisinfolist");
        // History list: the scheme filter and card view are hidden, and the confirm-audit and
        // delete-history buttons are always shown.
        if (HRStringUtils.equals(hisInfoList, "hisinfolist")) {
            //历史版本列表，隐藏方案过滤和卡片视图
            view.setVisible(Boolean.FALSE, "schemefilterview", "cardview");
            //分步骤的时态模型列表不区分操作类型，都显示
            view.setVisible(Boolean.TRUE, "tbl_auditconfirmchange", "tbl_deletehis");

            //不加载过滤方案列表
            IClientViewProxy viewProxy = (IClientViewProxy) view.getService(IClientViewProxy.class);
            // Drops the queued client call that would load the filter scheme list, matching the
            // hidden scheme filter.
            viewProxy.removeInvokeControlMethod("filtercontainerap", "loadSchemeList");
        } else {
            //非历史版本列表上不显示该按钮 -- 参考非时态模型，一般只在历史版本列表上显示
            view.setVisible(Boolean.FALSE, "tbl_confirmchange", "tbl_auditconfirmchange", "tbl_deletehis");

            //未提交、已审核状态增加反审核操作
            Map<String, Object> status = HRBaseDataConfigUtil.getStatus(((ListView) view).getBillFormId());
            boolean needAudit = (boolean) status.get("auditcheck");
            String enableStatus = (String) status.get("enablestatus");
            view.setVisible(needAudit && HRStringUtils.equals(enableStatus, "10"), "tblunaudit");
        }
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        String hisInfoList = (String) this.getView().getFormShowParameter().getCustomParam("hisinfolist");
        if (HRStringUtils.equals(hisInfoList, "hisinfolist")) {
            // In history mode only, all common filter columns are replaced by the single
            // datastatus filter, and any "customfilter" entry left in the page cache is removed.
            args.getCommonFilterColumns().clear();
            addFilterColumn(args);
            if (Objects.nonNull(this.getPageCache().get("customfilter"))) {
                this.getPageCache().remove("customfilter");
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate op = (AbstractOperate) args.getSource();
        String operateKey = op.getOperateKey();
        // Acts only on the revise operation, and only if it has not already been cancelled.
        if (HRStringUtils.equals(operateKey, "revise") && !args.isCancel()) {
            String billFormId = ((ListView) this.getView()).getBillFormId();
            //校验当前组织是否可以修订此数据
            boolean orgValidate = HisReviseValidateService.getInstance().reviseOrgValidate(this.getView(), getFocusRowPkId(), billFormId);
            if (!orgValidate) {
                this.getView().showTipNotification(ResManager.loadKDString("不允许修订非本组织创建的数据。", "HisLineTimeTplFormEdit_10", "hrmp-hbp-formplugin"));
                args.setCancel(true);
                return;
            }
            //分步骤时态模型列表页面修订页面
            HisShowFormHandler.getInstance().newNoTimeLineRevisePage((ListView) this.getView(), getFocusRowPkId(), this, this.getModel());
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        switch (operateKey) {
            case "deletehis":
            case "audithisconfirmchange":
                //这里的刷新页面一定要调用两个方法，列表上移除选中行会导致列表空一天记录，此时只刷新页面无法初始化没数据，加上刷新列表数据方法之后列表上才能显示数据
                ListView listView = (ListView) this.getView();
                listView.clearSelection();
                listView.refresh();
                break;
            case "versionchangecompare":
                // A failed compare opens nothing. On success, the primary keys of all selected
                // rows, deduplicated in a set, are passed to the comparison list.
                if (!args.getOperationResult().isSuccess()) {
                    return;
                }
                Set<Object> selectedRowIds = this.getSelectedRows().stream().map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toSet());
                HisShowFormHandler.getInstance().showVersionChangeCompareList((ListView) this.getView(), selectedRowIds);
                break;
            default:
                break;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        String actionId = event.getActionId();
        // Only the action id set in billListHyperLinkClick triggers a refresh; any other callback
        // only reaches the superclass.
        if (HRStringUtils.equals(actionId, "refreshHisList")) {
            ListView listView = (ListView) this.getView();
            listView.refresh();
        }
    }

    /**
     * 列表添加过滤字段--版本状态
     */
    private void addFilterColumn(FilterContainerInitArgs args) {
        //版本控制是否启用  true:启用 false:停用
        boolean needAudit = HisModelEditAuditTool.getNeedAuditForBillList(this.getView());
        //动态label的值维护
        String billFormId = ((ListView) this.getView()).getListModel().getDataEntityType().getName();
        List<ValueMapItem> valueMapItemList = Lists.newArrayList(((ComboProp) EntityMetadataCache.getDataEntityType(billFormId).getFields().get("datastatus")).getComboItems());
        // 移除已修订状态
        valueMapItemList.removeIf(item -> EnumHisDataVersionStatus.REVISED.getStatus().equals(item.getValue()));
        //非控版
        if (!needAudit) {
            valueMapItemList.removeIf(item -> EnumHisDataVersionStatus.TEMP.getStatus().equals(item.getValue()));
        } else {
            valueMapItemList.removeIf(item -> EnumHisDataVersionStatus.TEMP.getStatus().equals(item.getValue()));
            ValueMapItem valueMapItem = new ValueMapItem();
            valueMapItem.setName(new LocaleString(ResManager.loadKDString("暂存", "HisNonLineTimeTplListPlugin_1", "hrmp-hbp-formplugin")));
            valueMapItem.setValue(EnumHisDataVersionStatus.TEMP.getStatus());
            valueMapItemList.add(0, valueMapItem);
        }
        //动态添加版本状态字段作为列表配置过滤字段
        CommonFilterColumn dataStatusColumn = new CommonFilterColumn();
        // The version-status filter is a multi-select text filter keyed on datastatus. Its options
        // are the ones built by buildComboItems.
        dataStatusColumn.setKey("datastatus");
        dataStatusColumn.setCaption(new LocaleString(ResManager.loadKDString("版本状态", "HisNonLineTimeTplListPlugin_0", "hrmp-hbp-formplugin")));
        dataStatusColumn.setFieldName("datastatus");
        dataStatusColumn.setType("text");
        List<ComboItem> combos = buildComboItems(needAudit);
        dataStatusColumn.setComboItems(combos);
        dataStatusColumn.setMulti(true);

        args.addFilterColumn(dataStatusColumn);
    }

    /**
     * 构建分步骤的时态模型 版本状态字段
     */
    private List<ComboItem> buildComboItems(boolean needAudit) {
        // Options are built in this order: temp (only when needAudit is true), deleted, effecting,
        // discarded. So the list has three entries without audit and four with it. No revised
        // option is built, which matches the history filter that excludes revised rows.
        List<ComboItem> combos = Lists.newArrayListWithExpectedSize(16);
        // 非控版没有暂存
        if (needAudit) {
            ComboItem temp = new ComboItem();
            temp.setCaption(new LocaleString(ResManager.loadKDString("暂存", "HisNonLineTimeTplListPlugin_1", "hrmp-hbp-formplugin")));
            temp.setValue(EnumHisDataVersionStatus.TEMP.getStatus());
            combos.add(temp);
        }

        // 已删除
        ComboItem deleted = new ComboItem();
        deleted.setCaption(new LocaleString(ResManager.loadKDString("已删除", "HisNonLineTimeTplListPlugin_3", "hrmp-hbp-formplugin")));
        deleted.setValue(EnumHisDataVersionStatus.DELETED.getStatus());
        combos.add(deleted);

        // 生效中
        ComboItem effecting = new ComboItem();
        effecting.setCaption(new LocaleString(ResManager.loadKDString("生效中", "HisNonLineTimeTplListPlugin_2", "hrmp-hbp-formplugin")));
        effecting.setValue(EnumHisDataVersionStatus.EFFECTING.getStatus());
        combos.add(effecting);

        // 已废弃
        ComboItem discarded = new ComboItem();
        discarded.setCaption(new LocaleString(ResManager.loadKDString("已废弃", "HisNonLineTimeTplListPlugin_4", "hrmp-hbp-formplugin")));
        discarded.setValue(EnumHisDataVersionStatus.DISCARDED.getStatus());
        combos.add(discarded);

        return combos;
    }

    /**
     * 创建出基础资料还是普通的资料
     */
    public BillShowParameter newBillShowParameter(String entityId) {
        // Returns a BillShowParameter when checkBaseDataCtrl is true for the entity, and a
        // BaseShowParameter otherwise. Either way, billListHyperLinkClick sets the form id itself
        // afterwards.
        Boolean isBaseDataCtrl = BaseDataServiceHelper.checkBaseDataCtrl(entityId);
        if (isBaseDataCtrl) {
            return new BillShowParameter();
        }
        return new BaseShowParameter();
    }

    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        super.beforeShowBill(e);
        // Each bill form shown through this event, in either list mode, gets the
        // disable_control_title custom param set to "true".
        e.getParameter().setCustomParam("disable_control_title", "true");
    }
}
