/*
 * Backs a list form that is opened as a lookup (F7) over history-versioned data, either as a
 * history-field picker or as a general lookup that is not a business F7. The history-field mode
 * holds when the caller passes isFromCommonFilterColumn or isFromSchemeFilterColumn together with
 * isHisVersionField and the view has a versiondatafilter control; it then splits by a filter style
 * of "1" or "2". In each render, beforeCreateListColumns builds the columns and flips the
 * isPageStart page-cache flag, and setFilter strips the default status filters and builds new
 * ones. beforePackageData then loads each row's current number and name by boid into
 * currentDataMap, which packageData writes into the currentnumforhis and currentnameforhis
 * columns. Date fields changed in propertyChanged are kept in changeDateMap and reach the query
 * through initParams in setFilter.
 */
package kd.hr.hbp.formplugin.web.newhismodel;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.list.column.DynamicTextColumnDesc;
import kd.bos.entity.property.ComboProp;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.BillList;
import kd.bos.list.F7SelectedList;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.constants.newhismodel.EnumHisDataVersionStatus;
import kd.hr.hbp.common.constants.newhismodel.EventOperateEnums;
import kd.hr.hbp.common.constants.newhismodel.HisFieldNameConstants;
import kd.hr.hbp.common.constants.newhismodel.HisLineTimeTplConstants;
import kd.hr.hbp.common.util.DatePattern;
import kd.hr.hbp.common.util.DateUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseList;
import kd.hr.hbp.formplugin.web.newhismodel.pluginservice.HisModelF7TplListServise;
import kd.hr.hbp.formplugin.web.util.newhismodel.HisLineF7FilterHandler;
import kd.hr.hbp.formplugin.web.util.newhismodel.HisModelListCommonTool;
import kd.hr.hbp.formplugin.web.util.newhismodel.HisShowFormHandler;

public class HisModelF7TplListPlugin extends HRDataBaseList implements HisLineTimeTplConstants, HisFieldNameConstants {
    private static final Log LOGGER = LogFactory.getLog(HisModelF7TplListPlugin.class);
    /**
     * Written by propertyChanged under the keys changeDate, changeDateStart, changeDateEnd,
     * f7effdatestart and f7effdateend, and handed to initParams in setFilter. A key can map to
     * null when the user clears the date. The expected size of 5 matches those five keys.
     */
    private final Map<String,Date> changeDateMap = Maps.newHashMapWithExpectedSize(5);
    /**
     * Maps the id of a current record to its row with id, number and name. It is null until
     * handleBeforePackageData first runs, and each run replaces it with the data for the page
     * being packaged.
     */
    private Map<Object, DynamicObject> currentDataMap;
    private final HisModelF7TplListServise hisModelF7TplListServise = HisModelF7TplListServise.getInstance();
    /**
     * Set in beforePackageData (true only for filter style "2") and read in packageData, so both
     * steps of one packaging pass make the same choice.
     */
    private boolean boolFilterStyle = false;
    /**
     * Set in initialize and set again in beforePackageData; the other handlers only read it.
     */
    private boolean isHisFieldF7;

    private static final String BTN_BUSINESS_EXAMPLE = "businessexample";
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Needed so that click below receives the business example button.
        addClickListeners(BTN_BUSINESS_EXAMPLE);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        // Only the business example button is handled here; all other sources go only to the base
        // class.
        if (StringUtils.equals(source.getKey(), BTN_BUSINESS_EXAMPLE) ) {
            HisShowFormHandler.getInstance().openF7BsExample(getView());
        }
    }
    @Override
    public void initialize() {
        super.initialize();
        // Computed once at startup so that the bind, column and filter handlers can read it
        // without rechecking the custom parameters.
        this.isHisFieldF7 = isHisFieldF7();
    }
    
    @Override
    public void beforePackageData(BeforePackageDataEvent event) {
        super.beforePackageData(event);
        // Checked again here, before the flag is read below and later in packageData.
        this.isHisFieldF7 = isHisFieldF7();
        if (isHisFieldF7) {
            String filterStyle = hisModelF7TplListServise.getFilterStyle(this.getView());
            // Only style "2" needs the current number and name lookup. For any other style, null
            // included, the method returns without loading, and the general lookup branch below is
            // never reached in this mode.
            boolFilterStyle = HRStringUtils.equals(filterStyle, "2");
            if (boolFilterStyle) {
                this.handleBeforePackageData(event);
            }
            return;
        }
        // 业务对象F7替换原生F7,排除业务F7
        if (hisModelF7TplListServise.isLookup(this.getView())
                && !HisLineF7FilterHandler.getInstance().isBusinessF7(this.getView())) {
            this.handleBeforePackageData(event);
        }
        
    }

    @Override
    public void packageData(PackageDataEvent e) {
        super.packageData(e);
        // 异动单F7
        if (this.isHisFieldF7) {
            if (boolFilterStyle) {
                this.handlePackageData(e);
            }
            return;
        }
        // 业务对象F7替换原生F7,排除业务F7
        if (hisModelF7TplListServise.isLookup(this.getView())
                && !HisLineF7FilterHandler.getInstance().isBusinessF7(this.getView())) {
            this.handlePackageData(e);
        }
    }
    
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // 1、异动单据列表/列表F7/F7
        if (!hisModelF7TplListServise.isLookup(this.getView())) {
            return;
        }
        if (isHisFieldF7) {
            String filterStyle = hisModelF7TplListServise.getFilterStyle(this.getView());
            // The checkbox is ticked for any style except "1": "2" gives true, "1" gives false,
            // and a missing style (null) also gives true.
            this.getModel().setValue("versiondatafilter", !HRStringUtils.equals(filterStyle, "1"));
        }
        ListShowParameter listParameter = (ListShowParameter) this.getView().getFormShowParameter();
        Object isShowDisableData = listParameter.getCustomParam("isShowDisableData");
        // If isShowDisableData is not passed, it counts as false.
        Boolean showDisableData = (Boolean)Optional.ofNullable(isShowDisableData).orElse(false);
        // isPageStart is true until beforeCreateListColumns has run a second time and stored "0".
        // Because of this the disabled-data checkbox is forced on only for the first render, and
        // later refreshes leave the user's choice alone.
        if (showDisableData && this.isPageStart()) {
            this.getModel().setValue("isshowdisabled", true);
        }
    }

    @Override
    public void afterBindData(EventObject event) {
        super.afterBindData(event);
        // 1、异动单据列表/列表F7/F7
        if (!hisModelF7TplListServise.isLookup(this.getView())) {
            return;
        }
        // 在方式2中，F7弹窗不受状态下拉框影响
        if (isHisFieldF7) {
            String filterStyle = hisModelF7TplListServise.getFilterStyle(this.getView());
            hisModelF7TplListServise.showDateField(filterStyle, this.getView(), this.getModel(), true);
            // 仅异动日期过滤方式才需要
            getView().setVisible(false, "effectdate_flex");
            getView().setVisible(true, "filterstyletip");
            return;
        }
        // 其余场景隐藏 过滤方式/版本状态
        getView().setVisible(false, "filterstyletip", "filterstyleflexap");
        HisLineF7FilterHandler handler = HisLineF7FilterHandler.getInstance();
        ListShowParameter listParameter = (ListShowParameter) this.getView().getFormShowParameter();
        //历史F7是否引用的业务对象F7
        if (handler.isBusinessF7(this.getView())) {
            // A business F7 shows neither effective-date control.
            getView().setVisible(false, "effectdate", "effectdaterange");
        }
        else {
            // 注册参数为空情况，默认为TRUE
            Object isShowEffDateControl = listParameter.getCustomParam("isShowEffDateControl");
            // If isShowEffDateControl is not passed, it counts as true, so the date controls are
            // shown by default.
            if ((Boolean)Optional.ofNullable(isShowEffDateControl).orElse(true)) {
                String effDateFieldType = (String)listParameter.getCustomParam("effDateFieldType");
                // Only the exact value effDateRange shows the range control; any other value, null
                // included, shows the single date.
                if (HRStringUtils.equals(effDateFieldType, "effDateRange")) {
                    getView().setVisible(false, "effectdate");
                    getView().setVisible(true, "effectdaterange");
                    getView().updateView("effectdaterange");
                    Date dateStart = handler.transDate(listParameter.getCustomParam("effdatestart"));
                    Date dateEnd = handler.transDate(listParameter.getCustomParam("effdateend"));
                    // The range is locked only when both ends were passed. For example, with
                    // effdatestart set and effdateend missing, the range stays editable.
                    if (dateStart != null && dateEnd != null) {
                        getView().setEnable(false, "effectdaterange");
                    }
                }
                else {
                    getView().setVisible(false, "effectdaterange");
                    getView().setVisible(true, "effectdate");
                    getView().updateView("effectdate");
                    Date customEffDate = handler.transDate(listParameter.getCustomParam("effectdate"));
                    // A date passed by the caller fixes the list to that date, so the user cannot
                    // change it.
                    if (customEffDate != null) {
                        getView().setEnable(false, "effectdate");
                    }
                }
            }
            else {
                getView().setVisible(false, "effectdate", "effectdaterange");
            }
            Map<String, Object> map = new HashMap<>();
            map.put("columnResizeMode", "fit");
            // Fits the grid columns to the width, in the non-business branch only.
            this.getView().updateControlMetadata("gridview",map);
        }
    }

    /**
     * Returns false only when the cache holds exactly "0". A missing key (first render) or "1"
     * gives true.
     */
    private boolean isPageStart() {
        String isPageStart = getPageCache().get("isPageStart");
        if ("0".equals(isPageStart)) {
            return false;
        }
        return true;
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        if (!hisModelF7TplListServise.isLookup(this.getView())) {
            return;
        }
        List<FilterColumn> filterColumns = args.getCommonFilterColumns();
        CommonFilterColumn filterColumn = new CommonFilterColumn();
        filterColumn.setFieldName("datastatus");
        filterColumn.setCaption(
                new LocaleString(ResManager.loadKDString("版本状态", "HisLineTimeTplListPlugin_0", "hrmp-hbp-formplugin")));
        // The combo items come from the datastatus property of the list's own entity, so each
        // history entity shows its own status list.
        String billFormId = ((ListView) this.getView()).getListModel().getDataEntityType().getName();
        List<ComboItem> combos = new ArrayList<>();  
        List<ValueMapItem> valueMapItemList = new ArrayList<>(
            ((ComboProp)EntityMetadataCache.getDataEntityType(billFormId).getFields().get("datastatus")).getComboItems());
        // The revised status is removed, so it is never offered as a choice in this filter.
        valueMapItemList.removeIf(x -> EnumHisDataVersionStatus.REVISED.getStatus().equals(x.getValue()));
        valueMapItemList.forEach(x -> {  
            ComboItem comboItem = new ComboItem();
            comboItem.setCaption(x.getName());
            comboItem.setValue(x.getValue());
            combos.add(comboItem);
        }); 
        
        filterColumn.setComboItems(combos);
        // Four statuses are selected by default (temporary, to be effective, effective and
        // invalidated). A user can still select any other status that is left.
        List<Object> defaultValues = Lists.newArrayListWithCapacity(16);
        defaultValues.add(EventOperateEnums.CHANGE_BEFORE_STATUS_TEMP.getValue());
        defaultValues.add(EventOperateEnums.CHANGE_BEFORE_STATUS_TOBEEFFECT.getValue());
        defaultValues.add(EventOperateEnums.CHANGE_BEFORE_STATUS_EFFECTING.getValue());
        defaultValues.add(EventOperateEnums.CHANGE_BEFORE_STATUS_INVALIDED.getValue());
        filterColumn.setDefaultValues(defaultValues);
        filterColumn.setMulti(true);
        filterColumn.setMustInput(false);
        // Declared as a custom column with several values allowed, and it is not required.
        filterColumn.setCustom(true);
        filterColumns.add(filterColumn);
    }
    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        super.beforeCreateListColumns(args);
        if (isHisFieldF7) {
            String filterStyle = hisModelF7TplListServise.getFilterStyle(this.getView());
            // Style "1" builds the business-style columns. Any other value, null included, builds
            // the version-style columns. The return means isPageStart is never set in this mode.
            if (HRStringUtils.equals(filterStyle, "1")) {
                hisModelF7TplListServise.createBusF7ListColumn(args);
            }
            else {
                hisModelF7TplListServise.createVerF7ListColumn(args,this.getView());
            }
            return;
        }
        if (hisModelF7TplListServise.isLookup(this.getView())) {
            // 以供区别列表H不同状态下 beforePackageData 事件次数
            String isPageStart = getPageCache().get("isPageStart");
            // The first column build finds no key and stores "1"; every later build stores "0".
            // isPageStart reads this, so beforeBindData can tell the first render from later ones.
            if (isPageStart == null) {
                getPageCache().put("isPageStart", "1");
            }
            else {
                getPageCache().put("isPageStart", "0");
            }
            hisModelF7TplListServise.createF7ListColumn(args,this.getView());
        }
    }
    @Override
    public void setFilter(SetFilterEvent event) {
        super.setFilter(event);
        if (!hisModelF7TplListServise.isLookup(this.getView())) {
            return;
        }
        // 基础资料列表默认会加上数据状态
        List<QFilter> basedataCoreQFilters = event.getBasedataCoreQFilters();
        // The base data list adds data-status and current-version conditions by default. Removing
        // them keeps those conditions from limiting the rows, so the status filter column and the
        // filters built below decide instead.
        basedataCoreQFilters.removeIf(x -> HRStringUtils.equals(x.getProperty(), "datastatus")
            || HRStringUtils.equals(x.getProperty(), "iscurrentversion"));
        List<QFilter> qFilters = event.getQFilters();
        if (isHisFieldF7) {
            String filterStyle = hisModelF7TplListServise.getFilterStyle(this.getView());
            // Same style split as for the columns. After building its filters the history-field
            // mode returns, so initParams is never called for it.
            if (HRStringUtils.equals(filterStyle, "1")) {
                hisModelF7TplListServise.buildBusFilter(qFilters);
            }
            else {
                hisModelF7TplListServise.buildVerFilter(qFilters, this.getModel(),this.getView().getPageCache());
            }
            return;
        }
        if (!HisLineF7FilterHandler.getInstance().isBusinessF7(this.getView())) {
            String formId = ((IListView)this.getView()).getListModel().getDataEntityType().getName();
            // Both the normal and the core filter lists are passed through the history-aware
            // change, so neither one keeps conditions the history list cannot use.
            HisModelListCommonTool.changeHisListBdQFilter(formId, event.getQFilters());
            HisModelListCommonTool.changeHisListBdQFilter(formId, event.getBasedataCoreQFilters());
    
            Boolean isShowCurrentNumAndName = (Boolean) this.getView().getFormShowParameter().getCustomParam("isShowCurrentNumAndName");
            // A missing parameter counts as false.
            if (isShowCurrentNumAndName != null && isShowCurrentNumAndName) {
                // Picks out only the fuzzy-search filters (compare operator "ftlike"). This is a
                // new list, so adding to it leaves the event's list unchanged.
                List<QFilter> currentQFilters = event.getQFilters().stream()
                        .filter((qf) -> qf != null && "ftlike".equals(qf.getCP()))
                        .collect(Collectors.toList());
                if (currentQFilters.size() > 0) {
                    IListView view = (IListView)this.getView();
                    HRBaseServiceHelper helper = new HRBaseServiceHelper(view.getListModel().getDataEntityType().getName());
                    // Limits the lookup to current versions. For example, a search that matches
                    // the current name of record 100 finds id 100, and each search filter is then
                    // joined by or with boid in {100}, so older versions of that record also
                    // appear. If nothing matches, the set is empty.
                    QFilter versionQFilter = new QFilter("iscurrentversion", "=", Character.valueOf('1'));
                    currentQFilters.add(versionQFilter);
                    DynamicObjectCollection boCol = helper.queryOriginalCollection("id", currentQFilters.toArray(new QFilter[0]));
                    QFilter newSearchFilter = new QFilter("boid", "in",
                            boCol.stream().map((bo) -> bo.get("id")).collect(Collectors.toSet()));
                    currentQFilters.forEach((qf) -> qf.or(newSearchFilter));
                }
            }
        }
        ListShowParameter listParameter = (ListShowParameter) this.getView().getFormShowParameter();
        // 2、异动单据列表/列表F7/F7
        hisModelF7TplListServise.initParams(listParameter, event, this.getView(), this.getModel(),this.getPageCache(),changeDateMap);
    }
    
    /**
     * Only the first ChangeData is read. Each date branch applies only when the list is a lookup.
     */
    public void propertyChanged(PropertyChangedArgs propertyChangedArgs) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String fieldKey = propertyChangedArgs.getProperty().getName();
        ChangeData[] changeSet = propertyChangedArgs.getChangeSet();
        ChangeData changeData = changeSet[0];
        if (HRStringUtils.equals("effectdate", fieldKey) && hisModelF7TplListServise.isLookup(this.getView())) {
            // The stored date takes effect in setFilter on refresh. The selection is cleared
            // because rows picked under the old date may no longer be in the list.
            changeDateMap.put("changeDate", (Date)changeSet[0].getNewValue());
            ListView listView = (ListView)this.getView();
            listView.refresh();
            listView.clearSelection();
        }
        else if (HRStringUtils.equals("effdatestart",fieldKey) && hisModelF7TplListServise.isLookup(this.getView())) {
            changeDateMap.put("changeDateStart", (Date)changeSet[0].getNewValue());
            ListView listView = (ListView)this.getView();
            listView.refresh();
            listView.clearSelection();
        }
        else if (HRStringUtils.equals("effdateend",fieldKey) && hisModelF7TplListServise.isLookup(this.getView())) {
            changeDateMap.put("changeDateEnd", (Date)changeSet[0].getNewValue());
            ListView listView = (ListView)this.getView();
            listView.refresh();
            listView.clearSelection();
        }
        else if (HRStringUtils.equals("f7effdatestart",fieldKey) && hisModelF7TplListServise.isLookup(this.getView())) {
            // The value is also stored in the page cache as a yyyy-MM-dd string, or as the literal
            // "null" when cleared. Unlike the effective-date branches, this branch keeps the
            // selection.
            changeDateMap.put("f7effdatestart", (Date)changeSet[0].getNewValue());
            if (changeSet[0].getNewValue() == null) {
                getPageCache().put("f7effdatestart", "null");
            }
            else {
                getPageCache().put("f7effdatestart",
                    DateUtils.dateToString((Date)changeSet[0].getNewValue(), DatePattern.YYYY_MM_DD));
            }
            ListView listView = (ListView)this.getView();
            listView.refresh();
        }
        else if (HRStringUtils.equals("f7effdateend",fieldKey) && hisModelF7TplListServise.isLookup(this.getView())) {
            changeDateMap.put("f7effdateend", (Date)changeSet[0].getNewValue());
            if (changeSet[0].getNewValue() == null) {
                getPageCache().put("f7effdateend", "null");
            }
            else {
                getPageCache().put("f7effdateend",
                    DateUtils.dateToString((Date)changeSet[0].getNewValue(), DatePattern.YYYY_MM_DD));
            }
            ListView listView = (ListView)this.getView();
            listView.refresh();
        }
        // 只针对F7表头生效
        if (HRStringUtils.equals(fieldKey, "versiondatafilter")) {
            // 不管是true还是false 都需要
            boolean filterStyle = (changeData.getNewValue() != null) && (boolean)changeData.getNewValue();
            String filterStyleStr = filterStyle ? "2" : "1";
            // 列表F7才需要处理
            if (customParams.containsKey("fieldName")) {
                String fieldName = (String)customParams.get("fieldName");
                IFormView parentView = this.getView()
                        .getViewNoPlugin(this.getView().getFormShowParameter().getParentPageId());
                if (customParams.containsKey("fromFilterGridView")) {
                    parentView.getPageCache().put(fieldName + "_fromFilterGridView", filterStyleStr);
                }
                else if (customParams.containsKey("fromSchemeFilterView")) {
                    parentView.getPageCache().put(fieldName + "_fromSchemeFilterView", filterStyleStr);
                }
            }
            // After a style switch, both the selected-item panel and the grid selection are
            // cleared, because items picked under the other style may not match the new rows.
            hisModelF7TplListServise.showDateField(filterStyleStr, this.getView(), this.getModel(), false);
            F7SelectedList f7SelectedList = (F7SelectedList)this.getControl("f7selectedlistap");
            f7SelectedList.removeAllItems();
            BillList billList = (BillList)this.getControl("billlistap");
            billList.clearSelection();
            getView().updateView("billlistap");
        }
    }
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate op = ((AbstractOperate) args.getSource());
        String operateKey = op.getOperateKey();
        if (HRStringUtils.equals(operateKey, "showallversion")) {
            // Needs at least one selected row; only the first is used.
            ListSelectedRow row = args.getListSelectedData().get(0);
            Object primaryKey = row.getPrimaryKeyValue();
            String billFormId = ((ListView)this.getView()).getBillFormId();
            // 打开版本管理列表页
            FormShowParameter showParameter = new FormShowParameter();
            // Opens the version list as a modal form and passes it the entity id and the selected
            // row's primary key.
            showParameter.setFormId("hbp_showallversion");
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.setCaption(ResManager.loadKDString("查看所有版本", "HisModelF7TplListPlugin_10", "hrmp-hbp-formplugin"));
            showParameter.setCustomParam("billFormId", billFormId);
            showParameter.setCustomParam("primaryKey", primaryKey);
            this.getView().showForm(showParameter);
        }
    }
    
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        AbstractOperate op = ((AbstractOperate) args.getSource());
        String operateKey = op.getOperateKey();
        if (HRStringUtils.equals(operateKey, "showallversion")) {
            // Refreshes the list after the version form has been opened through this operation.
            this.getView().invokeOperation("refresh");
        }
    }
    
    private void handleBeforePackageData(BeforePackageDataEvent event) {
        // Collects the boid of each row on the page. Duplicate boids are merged into one entry.
        Set<Object> boIds = event.getPageData().stream().map((data) -> data.get("boid")).collect(Collectors.toSet());
        LOGGER.info("handleBeforePackageData.boids = {}", boIds.toString());
        String formId = ((IListView)this.getView()).getListModel().getDataEntityType().getName();
        HRBaseServiceHelper helper = new HRBaseServiceHelper(formId);
        // Looks up the records whose id equals one of the boids, which gives the current number
        // and name for each row's business object.
        DynamicObjectCollection currentData = helper.queryOriginalCollection("id, number, name",
                new QFilter[] {new QFilter("id", "in", boIds)});
        // If an id comes back twice, the first row is kept rather than throwing.
        currentDataMap = currentData.stream().collect(Collectors.toMap((data) -> data.get("id"), (data) -> data, (oldValue, newValue) -> oldValue));
    }
    

    private void handlePackageData(PackageDataEvent e) {
        if (e.getSource() instanceof DynamicTextColumnDesc) {
            DynamicTextColumnDesc col = (DynamicTextColumnDesc)e.getSource();
            Object boId = e.getRowData().get("boid");
            // If a boid has no entry in the map, the cell keeps its default format value.
            if ("currentnumforhis".equals(col.getKey())) {
                if (currentDataMap.get(boId) != null) {
                    e.setFormatValue(currentDataMap.get(boId).get("number"));
                }
            }
            else if ("currentnameforhis".equals(col.getKey())) {
                if (currentDataMap.get(boId) != null) {
                    e.setFormatValue(currentDataMap.get(boId).get("name"));
                }
            }
        }
    }
    
    private boolean isHisFieldF7() {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        LOGGER.info("HisModelF7TplListPlugin.hisFieldFilterFlag excute info : customParams = {}",
            customParams.toString());
        // All three must hold: the list was opened from a common or scheme filter column, the
        // field is marked as a history version field, and the form has a versiondatafilter
        // control.
        return (customParams.containsKey("isFromCommonFilterColumn")
                || customParams.containsKey("isFromSchemeFilterColumn"))
                && customParams.containsKey("isHisVersionField")
                && this.getView().getControl("versiondatafilter") != null;
    }
    
}
