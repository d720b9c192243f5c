/*
 * Builds the columns, column groups and query filters for the pop-up selection lists of
 * history-versioned data, and drives the effective-date range field on those lists. The column
 * builders strip internal fields, capture the visible grid columns, remove them and re-add them as
 * fresh columns. They then add a hidden business ID and a version number column, plus start date,
 * end date and version status columns. Optionally they wrap the result in a version group and a
 * current-data group. The filter builders add enable and status conditions and restrict rows by
 * current-version flag, version status and date overlap. Page cache entries carry the first-load
 * flag and the cached date range between calls.
 */
package kd.hr.hbp.formplugin.web.newhismodel.pluginservice;

import com.google.common.collect.Lists;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TimeZone;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.filter.SortType;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.container.Container;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operatecol.OperationColItem;
import kd.bos.list.BillList;
import kd.bos.list.DynamicTextListColumn;
import kd.bos.list.IListColumn;
import kd.bos.list.IListView;
import kd.bos.list.ListColumn;
import kd.bos.list.ListColumnGroup;
import kd.bos.list.ListOperationColumn;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.domain.service.impl.newhismodel.hisversion.HisVersionReviseService;
import kd.hr.hbp.common.constants.newhismodel.EnumHisDataVersionStatus;
import kd.hr.hbp.common.constants.newhismodel.EventOperateEnums;
import kd.hr.hbp.common.constants.newhismodel.HisFieldNameConstants;
import kd.hr.hbp.common.constants.newhismodel.HisLineTimeTplConstants;
import kd.hr.hbp.common.util.DateUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.util.newhismodel.HisLineF7FilterHandler;
import kd.hr.hbp.formplugin.web.util.newhismodel.HisModelListCommonTool;

public class HisModelF7TplListServise implements HisLineTimeTplConstants, HisFieldNameConstants {

    /**
     * Key of both the view control and the model field read in initParams; the model value is read
     * only when the control exists.
     */
    public static final String SHOW_DISABLE = "isshowdisabled";

    public static final String HIS_BUS_FIELD_GRP = "hisBusinessFieldsGroup";

    public static final String CUR_FIELD_GRP = "currentFieldsGroup";

    public static final String GRID_VIEW = "gridview";

    public static final String FSEQ = "fseq";

    /**
     * Used both as a model field key and as a page cache key; a cached value overrides the model
     * value in buildEffdateFilter and showDateField.
     */
    public static final String F7_EFFDATE_START = "f7effdatestart";

    public static final String F7_EFFDATE_END = "f7effdateend";

    public static final String KEY = "key";

    public static final String CAPTION = "caption";

    public static final String FIELD_NAME = "fieldName";

    public static final String F7_EFFDATE_RANGE = "f7effectdaterange";

    public static final String IS_SHOW_CUR_NUM_AND_NAME = "isShowCurrentNumAndName";

    public static final String VERSION_DATA_FILTER = "versiondatafilter";

    /**
     * Page cache key whose value "1" marks the first load of the page, as read by isPageStart.
     */
    public static final String IS_PAGE_START = "isPageStart";

    /**
     * Lazily created shared instance; volatile so the double-checked creation in getInstance
     * publishes a fully built object to other threads.
     */
    private static volatile HisModelF7TplListServise hisModelF7TplListServise = null;

    private static final Log LOGGER = LogFactory.getLog(HisModelF7TplListServise.class);

    public static HisModelF7TplListServise getInstance() {
        if (hisModelF7TplListServise == null) {
            // The lock is the class object of HisVersionReviseService; the second null check
            // inside it stops two threads that both passed the first check from each creating an
            // instance.
            synchronized (HisVersionReviseService.class) {
                if (hisModelF7TplListServise == null) {
                    hisModelF7TplListServise = new HisModelF7TplListServise();
                }
            }
        }
        return hisModelF7TplListServise;
    }

    /**
     * Rebuilds the version list layout in a fixed order: drop internal fields, capture and remove
     * visible grid columns, add version number and business ID, re-add the captured columns, add
     * date and status columns, then group. addHisGroup must run before addCurrentGroup, or the
     * current code and name columns would be moved into the version group.
     */
    public void createVerF7ListColumn(BeforeCreateListColumnsArgs args, IFormView view){
        List<IListColumn> columnList = args.getListColumns();
        // If either group already exists the layout was built before, so returning here keeps
        // columns and groups from being added twice.
        if (args.getListGroupColumns().stream().anyMatch(group ->
                HRStringUtils.equals(HIS_BUS_FIELD_GRP, group.getKey()) ||
                        HRStringUtils.equals(CUR_FIELD_GRP, group.getKey()))) {
            return;
        }
        //去除一下字段
        Set<String> keySet = Stream.of("issyspreset","firstbsed","ismodify").collect(Collectors.toSet());

        // Removes the preset flag, first start date and modified flag columns by list field key
        // before any capture, so they are never re-added.
        args.getListColumns().removeIf(column -> keySet.contains(column.getListFieldKey()));

        // 暂存业务字段
        List<Map<String, String>> businessColumns = Lists.newArrayListWithCapacity(args.getListColumns().size());
        //设置所有字段显示方式为不固定
        for (IListColumn col : args.getListColumns()) {
            // Unfixing every column lets only the code and name columns created later in
            // addCurrentGroup stay fixed.
            col.setFixed(false);
            //获取业务字段（显示的、非序号）
            if (HRStringUtils.equals(GRID_VIEW, col.getParentViewKey())
                    && col.getVisible() != 0 && !HRStringUtils.equals(FSEQ, col.getFieldName())) {
                //缓存业务字段
                Map<String, String> map = new HashMap<>(16);
                // Only key and localized caption are kept; the re-created column takes all other
                // settings from HisModelListCommonTool.createListColumn.
                map.put(KEY, col.getListFieldKey());
                map.put(CAPTION, col.getCaption().getLocaleValue());
                businessColumns.add(map);
            }
        }
        // 删除不需要的字段
        args.getListColumns()
                .removeIf(col -> !HRStringUtils.equals(FSEQ, col.getFieldName())
                        && HRStringUtils.equals(GRID_VIEW, col.getParentViewKey())
                        && col.getVisible() != 0);

        //[历史数据版本号,业务ID]

        addVersionNumAndBoIdCol(columnList,view,false);

        // [动态新增回原来的业务字段]
        businessColumns.forEach(map -> {
            // Re-adding the captured columns after addVersionNumAndBoIdCol places them after the
            // business ID column, with the version number at index 0.
            ListColumn col = HisModelListCommonTool
                    .createListColumn(map.get(KEY), map.get(CAPTION), (Container) view.getControl(GRID_VIEW));
            columnList.add(col);
        });
        // 添加生效日期，失效日期，版本状态
        addVersionF7Col(columnList, view);
        // The version group takes every column present at this point except the sequence and
        // business ID columns.
        addHisGroup(args, view);
        addCurrentGroup(args, view);
    }

    /**
     * Pick lists for business data keep their standard columns and only gain the operation column.
     */
    public void createBusF7ListColumn(BeforeCreateListColumnsArgs args){
        List<IListColumn> columnList = args.getListColumns();
        //增加操作列
        addOperationCol(columnList);
    }

    /**
     * Builds one operation column with a single item whose key is "showallversion", with list key
     * "listoperatecol" and sequence 2.
     */
    private void addOperationCol(List<IListColumn> columnList){
        ListOperationColumn colOperate = new ListOperationColumn();
        List<OperationColItem> items = Lists.newArrayListWithCapacity(16);
        OperationColItem operationColItem = new OperationColItem();
        operationColItem.setOperationName(new LocaleString(ResManager.loadKDString("查看所有版本",
                "HisModelF7TplListService_8", "hrmp-hbp-formplugin")));
        operationColItem.setOperationKey("showallversion");
        operationColItem.setVisible(true);
        items.add(operationColItem);
        colOperate.setOperationColItems(items);
        // 63 is the same visibility value given to the code and name columns; the filters in this
        // class only distinguish 0 from nonzero.
        colOperate.setVisible(63);// 显示
        colOperate.setName(new LocaleString(ResManager.loadKDString("操作",
                "HisModelF7TplListService_9","hrmp-hbp-formplugin")));
        colOperate.setCaption(new LocaleString(ResManager.loadKDString("操作",
                "HisModelF7TplListService_9","hrmp-hbp-formplugin")));
        colOperate.setKey("listoperatecol");
        colOperate.setSeq(2);
        ((List) columnList).add(colOperate);
    }

    /**
     * 添加版本号和业务ID
     */
    public void addVersionNumAndBoIdCol(List<IListColumn> columnList, IFormView view, boolean showVersionNum){
        //取消所有列的排序
        columnList.forEach(column-> column.setOrder(SortType.NotOrder.name()));

        // The business ID column is hidden (visibility 0) but sorted ascending; since every
        // existing column was set to no sorting just above, it is the only sort key.
        ListColumn colBoId = HisModelListCommonTool.createListColumn("boid",
                ResManager.loadKDString("业务ID", "HisModelF7TplListService_10", "hrmp-hbp-formplugin"),
                (Container) view.getControl(GRID_VIEW));
        colBoId.setVisible(0);
        colBoId.setOrder(SortType.ASC.name());
        columnList.add(colBoId);

        ListColumn colVersion = HisModelListCommonTool.createListColumn("hisversion",
                ResManager.loadKDString("版本号", "HisModelF7TplListService_1", "hrmp-hbp-formplugin"),
                (Container) view.getControl(GRID_VIEW));
        // createVerF7ListColumn passes false, hiding the version number; createF7ListColumn passes
        // true, showing it.
        if (!showVersionNum) {
            colVersion.setVisible(0);
        }
        // Inserting at index 0 puts the version number ahead of every column present, including
        // the sequence column.
        columnList.add(0,colVersion);
    }

    /**
     * 缺少时添加生效日期、失效日期、版本状态列
     */
    public void addVersionF7Col(List<IListColumn> columnList, IFormView view) {
        // Each of the three columns is added only when no column with that list field key exists
        // yet, so a start date kept from the grid is not duplicated.
        if (columnList.stream().noneMatch(column -> HRStringUtils.equals(column.getListFieldKey(), "bsed"))) {
            ListColumn colBsed = HisModelListCommonTool.createListColumn("bsed",
                    ResManager.loadKDString("生效日期", "HisModelF7TplListService_2", "hrmp-hbp-formplugin"),
                    (Container) view.getControl(GRID_VIEW));
            columnList.add(colBsed);
        }
        if (columnList.stream().noneMatch(column -> HRStringUtils.equals(column.getListFieldKey(), "bsled"))) {
            ListColumn colBsled = HisModelListCommonTool.createListColumn("bsled",
                    ResManager.loadKDString("失效日期", "HisModelF7TplListService_3", "hrmp-hbp-formplugin"),
                    (Container) view.getControl(GRID_VIEW));
            columnList.add(colBsled);
        }
        if (columnList.stream().noneMatch(column -> HRStringUtils.equals(column.getListFieldKey(), "datastatus"))) {
            ListColumn colDataStatus = HisModelListCommonTool.createListColumn("datastatus",
                    ResManager.loadKDString("版本状态", "HisModelF7TplListService_4", "hrmp-hbp-formplugin"),
                    (Container) view.getControl(GRID_VIEW));
            columnList.add(colDataStatus);
        }
    }

    /**
     * 创建历史字段轴字段分组
     */
    private void addHisGroup(BeforeCreateListColumnsArgs args, IFormView view) {
        // The cast needs the view to be a list view; the entity's display name builds the group
        // caption, for example a display name "Position" gives "Position版本".
        LocaleString displayName =
            ((IListView) view).getListModel().getDataEntityType().getDisplayName();
        ListColumnGroup hisGroup = new ListColumnGroup();
        hisGroup.setKey(HIS_BUS_FIELD_GRP);
        hisGroup.setName(new LocaleString(String
            .format(ResManager.loadKDString("%s版本", "HisModelF7TplListService_5", "hrmp-hbp-formplugin"),
                displayName.getLocaleValue())));
        hisGroup.setParentViewKey(GRID_VIEW);
        hisGroup.setVisible(11);
        // The sequence and business ID columns stay outside the group; every other column gets the
        // group as parent, but only ListColumn instances are added to its item list.
        args.getListColumns().forEach(col -> {
            if (HRStringUtils.equals(FSEQ, col.getFieldName())) {
                return;
            }
            if (HRStringUtils.equals("boid", col.getFieldName())) {
                return;
            }
            col.setParentViewKey(HIS_BUS_FIELD_GRP);
            col.setParent(hisGroup);
            if (col instanceof ListColumn) {
                hisGroup.getItems().add((ListColumn) col);
            }
        });
        args.addListColumnGroup(hisGroup);
    }

    /**
     * 创建当前数据轴字段分组
     */
    private void addCurrentGroup(BeforeCreateListColumnsArgs args, IFormView view) {
        LocaleString displayName =
            ((IListView) view).getListModel().getDataEntityType().getDisplayName();
        ListColumnGroup currentGroup = new ListColumnGroup();
        currentGroup.setKey(CUR_FIELD_GRP);
        // This group's caption is the plain entity display name, unlike the version group which
        // appends a suffix.
        currentGroup.setName(displayName);
        currentGroup.setParentViewKey(GRID_VIEW);
        currentGroup.setVisible(11);
        DynamicTextListColumn currentName = createDynamicListColumn("currentnameforhis",
            ResManager.loadKDString("名称", "HisModelF7TplListService_6", "hrmp-hbp-formplugin"));
        currentName.setParent(currentGroup);

        // Name is inserted at index 0 first and code second, so the final order begins code, name,
        // then the version number.
        args.getListColumns().add(0, currentName);
        DynamicTextListColumn currentNum = createDynamicListColumn("currentnumforhis",
            ResManager.loadKDString("编码", "HisModelF7TplListService_7", "hrmp-hbp-formplugin"));
        currentNum.setParent(currentGroup);
        args.getListColumns().add(0, currentNum);
        // Items are added code first, name second, matching the column order produced above.
        currentGroup.getItems().add(currentNum);
        currentGroup.getItems().add(currentName);
        args.addListColumnGroup(currentGroup);
    }

    /**
     * 动态增加列字段
     *
     * @param key key
     * @param caption 字段标题
     * @return DynamicTextListColumn
     */
    private DynamicTextListColumn createDynamicListColumn(String key, String caption) {
        // The key doubles as the list field key, which lets code outside this class fill these
        // text columns by name; each column is centered, fixed and shown under the current-data
        // group.
        DynamicTextListColumn dyCol = new DynamicTextListColumn();
        dyCol.setCaption(new LocaleString(caption));
        dyCol.setKey(key);
        dyCol.setListFieldKey(key);
        dyCol.setVisible(63);
        dyCol.setParentViewKey(CUR_FIELD_GRP);
        dyCol.setTextAlign("center");
        dyCol.setFixed(true);
        dyCol.setSeq(0);
        return dyCol;
    }

    /**
     * 设置F7列表的过滤条件
     */
    public void initParams(ListShowParameter listParameter, SetFilterEvent event, IFormView view, IDataModel model, IPageCache pageCache, Map<String, Date> changeDateMap ) {
        // Appends enable and status filters only for fields the entity actually has, then lets
        // HisLineF7FilterHandler add its conditions for business or version lists.
        List<QFilter> qFilters = event.getQFilters();
        BillList billList = (BillList) event.getSource();
        Map<String, IDataEntityProperty> fields = billList.getEntityType().getFields();
        if (fields.containsKey("enable")){
            boolean showDisable = false;
            // showDisable defaults to false when the form has no such control.
            if (view.getControl(SHOW_DISABLE) != null) {
                showDisable = (Boolean) model.getValue(SHOW_DISABLE);
            }
            Object isShowDisableData = listParameter.getCustomParam("isShowDisableData");
            Optional<QFilter> enableQFilter = qFilters.stream()
                    .filter(qFilter -> qFilter != null && "enable".equals(qFilter.getProperty()))
                    .findAny();

            // 不显示禁用，默认只有一种状态情况
            if (!showDisable && (!isPageStart(pageCache) || !(Boolean) Optional.ofNullable(isShowDisableData).orElse(false))) {
                QFilter enableFilter = new QFilter("enable", "=", "1");
                qFilters.add(enableFilter);
            } else if (enableQFilter.isPresent()){
                // Calls or on the enable filter already in the list, so no new filter is added for
                // this case.
                enableQFilter.get().or(new QFilter("enable", "=", "0"));
            } else {
                // 同时查询启用和禁用
                QFilter enableFilter = new QFilter("enable", "=", "1");
                // With no enable filter present, one combined filter accepting enable 1 or 0 is
                // added.
                qFilters.add(enableFilter.or(new QFilter("enable", "=", "0")));
            }
        }
        if (fields.containsKey("status")){
            // Rows are limited to status "C" whenever the entity has a status field; there is no
            // option to show others.
            QFilter statusFilter = new QFilter("status", "=", "C");
            qFilters.add(statusFilter);
        }

        //获取各个F7输入框的输入筛选值
        HisLineF7FilterHandler handler = HisLineF7FilterHandler.getInstance();
        // The business check decides which set of input-driven filters the handler adds.
        if(handler.isBusinessF7(view)){
            handler.addBusinessF7QFilters(listParameter, qFilters);
        }else{
            handler.addVersionF7QFilters(listParameter, qFilters, view, changeDateMap);
        }
    }

    /**
     * Builds columns for version lists only. With isShowCurrentNumAndName true it follows the same
     * steps as createVerF7ListColumn but shows the version number; otherwise only version,
     * business ID and date columns are added, with no groups and no re-creation of grid columns.
     */
    public void createF7ListColumn(BeforeCreateListColumnsArgs args, IFormView view) {
        //如果是引用数据F7，则不需要创建这些字段
        if(HisLineF7FilterHandler.getInstance().isBusinessF7(view)){
            return;
        }
        List<IListColumn> columnList = args.getListColumns();
        if (args.getListGroupColumns().stream().anyMatch(group ->
                HRStringUtils.equals(HIS_BUS_FIELD_GRP, group.getKey()) ||
                        HRStringUtils.equals(CUR_FIELD_GRP, group.getKey()))) {
            return;
        }
        //去除一下字段
        Set<String> keySet = Stream.of("issyspreset","firstbsed","ismodify").collect(Collectors.toSet());

        args.getListColumns().removeIf(column -> keySet.contains(column.getListFieldKey()));
        //获取是否显示名称和编码的分组
        Boolean isShowCurrentNumAndName = (Boolean) view.getFormShowParameter().getCustomParam(IS_SHOW_CUR_NUM_AND_NAME);
        // A missing parameter counts as false, choosing the plain layout in the else branch.
        if(isShowCurrentNumAndName!=null && isShowCurrentNumAndName){
            // 暂存业务字段
            List<Map<String, String>> businessColumns = Lists.newArrayListWithCapacity(args.getListColumns().size());
            //设置所有字段显示方式为不固定
            for (IListColumn col : args.getListColumns()) {
                col.setFixed(false);
                //获取业务字段（显示的、非序号）
                if (HRStringUtils.equals(GRID_VIEW, col.getParentViewKey())
                        && col.getVisible() != 0 && !HRStringUtils.equals(FSEQ, col.getFieldName())) {
                    //缓存业务字段
                    Map<String, String> map = new HashMap<>(16);
                    map.put(KEY, col.getListFieldKey());
                    map.put(CAPTION, col.getCaption().getLocaleValue());
                    businessColumns.add(map);
                }
            }

            // 删除不需要的字段
            args.getListColumns()
                    .removeIf(col -> !HRStringUtils.equals(FSEQ, col.getFieldName())
                            && HRStringUtils.equals(GRID_VIEW, col.getParentViewKey())
                            && col.getVisible() != 0);

            //[历史数据版本号,业务ID]
            addVersionNumAndBoIdCol(columnList,view,true);

            // [动态新增回原来的业务字段]
            businessColumns.forEach(map -> {
                ListColumn col = HisModelListCommonTool
                        .createListColumn(map.get(KEY), map.get(CAPTION), (Container) view.getControl(GRID_VIEW));
                columnList.add(col);
            });
            // 添加生效日期，失效日期，版本状态
            addVersionF7Col(columnList, view);
            addHisGroup(args, view);
            addCurrentGroup(args, view);
        }else{
            // In the plain layout existing grid columns keep their settings and fixed state; only
            // sorting is cleared by addVersionNumAndBoIdCol.
            addVersionNumAndBoIdCol(columnList,view,true);
            addVersionF7Col(columnList, view);
        }
    }

    /**
     * 判断是否首次进入页面
     * @param pageCache
     * @return
     */
    private boolean isPageStart(IPageCache pageCache) {
        // Any value other than "1", including a missing entry, means the page is not on its first
        // load.
        String isPageStart = pageCache.get(IS_PAGE_START);
        return HRStringUtils.equals(isPageStart, "1");
    }

    /**
     * 构造版本的引用F7的过滤条件：非当前版本，按版本状态和生效日期过滤
     * @param qFilters
     * @param model
     * @param pageCache
     */
    public void buildVerFilter(List<QFilter> qFilters, IDataModel model, IPageCache pageCache) {
        //保留已删除，已作废，待生效，生效中，已失效的
        qFilters.removeIf(filter -> filter != null && HRStringUtils.equals(filter.getProperty(), "datastatus"));
        // Removing earlier datastatus and iscurrentversion filters first ensures the conditions
        // below are the only ones on those fields.
        qFilters.removeIf(filter -> filter != null && HRStringUtils.equals(filter.getProperty(), "iscurrentversion"));
        // '0' is a char literal, selecting rows whose current-version flag is 0, that is
        // non-current versions.
        QFilter currentVersionFilter = new QFilter("iscurrentversion", "=", '0');
        qFilters.add(currentVersionFilter);
        // Accepts five version statuses: deleted, discarded, to-be-effective, effective and
        // invalidated.
        QFilter dataStatusFilter = new QFilter("datastatus", "in", Stream.of(EnumHisDataVersionStatus.DELETED.getStatus()
                , EnumHisDataVersionStatus.DISCARDED.getStatus()
                , EnumHisDataVersionStatus.TO_BE_EFFECT.getStatus()
                , EnumHisDataVersionStatus.EFFECTING.getStatus()
                , EnumHisDataVersionStatus.INVALIDED.getStatus()).collect(Collectors.toSet()));
        qFilters.add(dataStatusFilter);
        //获取生效日期过滤条件
        buildEffdateFilter(qFilters, model, pageCache);
    }

    /**
     * 构建生效日期和失效日期过滤条件
     * @param qFilters
     * @param model
     * @param pageCache
     */
    private void buildEffdateFilter(List<QFilter> qFilters, IDataModel model, IPageCache pageCache) {
        // Resolves the date range in three steps: model values, then today's local midnight for
        // any missing end, then page cache values, which win when present.
        Date effDateStart = (Date) model.getValue(F7_EFFDATE_START);
        Date effDateEnd = (Date) model.getValue(F7_EFFDATE_END);
        if (effDateStart == null) {
            long current=System.currentTimeMillis();
            // Subtracting the milliseconds elapsed since local midnight gives midnight today; with
            // an offset of 8 hours and local time 10:00, the remainder is 36,000,000 ms and the
            // result is 00:00 local time.
            long dayTime = current - (current + TimeZone.getDefault().getRawOffset())%(1000*3600*24);
            effDateStart = new Date(dayTime);
        }
        if (effDateEnd == null) {
            long current=System.currentTimeMillis();
            long dayTime = current - (current + TimeZone.getDefault().getRawOffset())%(1000*3600*24);
            effDateEnd = new Date(dayTime);
        }
        String effDateStartCache = pageCache.get(F7_EFFDATE_START);
        if (effDateStartCache != null) {
            // The literal string "null" in the cache clears the date, which later skips the date
            // filter entirely.
            if (HRStringUtils.equals(effDateStartCache, "null")) {
                effDateStart = null;
            } else {
                effDateStart = DateUtils.stringToDate(effDateStartCache);
            }
        }
        String effDateEndCache = pageCache.get(F7_EFFDATE_END);
        if (effDateEndCache != null) {
            if (HRStringUtils.equals(effDateEndCache, "null")) {
                effDateEnd = null;
            } else {
                effDateEnd = DateUtils.stringToDate(effDateEndCache);
            }
        }
        // 自定义过滤条件
        if (effDateStart != null && effDateEnd != null) {
            // Keeps a version whose span overlaps the range or whose end date lies within it; with
            // range Jan 1 to Jan 31, a version running Dec 15 to Jan 10 matches the first
            // condition.
            QFilter bsedFilter = new QFilter("bsed", "<=", effDateEnd).and("bsled", ">=", effDateStart);
            QFilter bsledFilter = new QFilter("bsled", "<=", effDateEnd).and("bsled", ">=", effDateStart);
            qFilters.add(bsedFilter.or(bsledFilter));
        }
    }

    /**
     * 构造业务引用F7的过滤条件，只过滤生效中待生效中的可以查看
     * @param qFilters
     */
    public void buildBusFilter(List<QFilter> qFilters) {
        //只保留当前版本中生效中，待生效的
        qFilters.removeIf(filter -> filter != null && HRStringUtils.equals(filter.getProperty(), "datastatus"));
        // As in buildVerFilter, prior filters on these fields are dropped so only the conditions
        // below apply.
        qFilters.removeIf(filter -> filter != null && HRStringUtils.equals(filter.getProperty(), "iscurrentversion"));
        // Selects only rows flagged as the current version.
        QFilter currentVersionFilter = new QFilter("iscurrentversion", "=", '1');
        qFilters.add(currentVersionFilter);
        // Only the effective and to-be-effective statuses from EventOperateEnums are accepted.
        QFilter dataStatusFilter = new QFilter("datastatus", "in", Stream.of(EventOperateEnums.CHANGE_BEFORE_STATUS_EFFECTING.getValue(),EventOperateEnums.CHANGE_BEFORE_STATUS_TOBEEFFECT.getValue()).collect(Collectors.toSet()));
        qFilters.add(dataStatusFilter);
    }

    /**
     * 判断是否是引用F7页面
     * @param view
     */
    public boolean isLookup(IFormView view) {
        // Returns false for any form whose show parameter is not a ListShowParameter.
        boolean isLookup = false;
        if (view.getFormShowParameter() instanceof ListShowParameter) {
            ListShowParameter listShowParameter = (ListShowParameter) view.getFormShowParameter();
            isLookup = listShowParameter.isLookUp();
        }
        return isLookup;
    }

    /**
     * 获取业务的历史轴字段F7过滤样式
     * @param view
     * @return
     */
    public String getFilterStyle(IFormView view) {
        // Returns "1" when no field name was passed; otherwise the value is read from the parent
        // page cache and may be null if no entry exists there.
        String filterStyle = "";
        String fieldName = "";
        Map<String, Object> customParams = view.getFormShowParameter().getCustomParams();
        //判断是否有过滤字段
        if(customParams.containsKey(FIELD_NAME)){
            fieldName =  (String) customParams.get(FIELD_NAME);
            // 获取数据过滤方式
            if(customParams.containsKey("fromFilterGridView")){
                // fromFilterGridView takes precedence when both markers are present; for a field
                // name "org" the cache key becomes "org_fromFilterGridView".
                fieldName = fieldName + "_fromFilterGridView";
            }else if(customParams.containsKey("fromSchemeFilterView")){
                fieldName = fieldName + "_fromSchemeFilterView";
            }
            // The parent page is found by the parent page ID of this form and read without running
            // its plugins.
            IFormView parentView = view.getViewNoPlugin(view.getFormShowParameter().getParentPageId());
            filterStyle = parentView.getPageCache().get(fieldName);
        }else{
            filterStyle = "1";
        }
        return filterStyle;
    }

    /**
     * 显示生效日期和失效日期
     * @param filterStyle
     * @param view
     * @param model
     * @param updateView
     */
    public void showDateField(String filterStyle, IFormView view, IDataModel model, boolean updateView) {
        // Only style "2" shows the date range field; any other value, including null, hides it.
        if(HRStringUtils.equals(filterStyle, "2")){
            view.setVisible(true, F7_EFFDATE_RANGE);
            Date effDateStart = (Date) model.getValue(F7_EFFDATE_START);
            Date effDateEnd = (Date) model.getValue(F7_EFFDATE_END);
            if (effDateStart == null) {
                long current=System.currentTimeMillis();
                long dayTime = current - (current + TimeZone.getDefault().getRawOffset())%(1000*3600*24);
                effDateStart = new Date(dayTime);
            }
            if (effDateEnd == null) {
                long current=System.currentTimeMillis();
                long dayTime = current - (current + TimeZone.getDefault().getRawOffset())%(1000*3600*24);
                effDateEnd = new Date(dayTime);
            }
            // Reads this view's page cache, so "null" or a stored date overrides the model or
            // default midnight, as in buildEffdateFilter.
            String effDateStartCache = view.getPageCache().get(F7_EFFDATE_START);
            if (effDateStartCache != null) {
                if (HRStringUtils.equals(effDateStartCache, "null")) {
                    effDateStart = null;
                } else {
                    effDateStart = DateUtils.stringToDate(effDateStartCache);
                }
            }
            String effDateEndCache = view.getPageCache().get(F7_EFFDATE_END);
            if (effDateEndCache != null) {
                if (HRStringUtils.equals(effDateEndCache, "null")) {
                    effDateEnd = null;
                } else {
                    effDateEnd = DateUtils.stringToDate(effDateEndCache);
                }
            }
            // Writing the resolved dates back to the model keeps the displayed range equal to the
            // range buildEffdateFilter will use.
            model.setValue(F7_EFFDATE_START, effDateStart);
            model.setValue(F7_EFFDATE_END, effDateEnd);
            // Callers pass false when the view will be refreshed anyway; true pushes the range
            // field to the client immediately.
            if(updateView){
                view.updateView(F7_EFFDATE_RANGE);
            }
        }else{
            view.setVisible(false, F7_EFFDATE_RANGE);
        }
    }
}
