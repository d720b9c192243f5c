/*
 * Runs a dialog that compares two historical versions of one business object side by side in a
 * list bound to the parent page's form. initialize reads the form id and boid from the parent
 * view's page cache, binds the list to that form and registers column, filter and row-formatting
 * listeners, then loads the current user's field control rules. setFilter chooses the pair of
 * version ids, caches them in this view's page cache and limits the list to them. afterBindData
 * loads both records, colours differing columns and caches the equal field keys, which
 * createListColumns drops when the checkbox is ticked. customEvent and propertyChanged refresh the
 * list so these steps run again.
 */
package kd.hr.hbp.formplugin.web.newhismodel;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.SortType;
import kd.bos.entity.list.column.ColumnDesc;
import kd.bos.entity.list.column.TextColumnDesc;
import kd.bos.entity.report.CellStyle;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.container.Container;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.events.SetFilterListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.ListColumn;
import kd.bos.list.events.CreateListColumnsListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.FieldControlRuleDto;
import kd.bos.permission.api.FieldControlRules;
import kd.hr.hbp.business.application.impl.common.HRLongValueParseService;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.constants.newhismodel.EventOperateEnums;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.util.newhismodel.HisModelListCommonTool;

/**
 * @Description 历史数据-版本选择列表插件
 */
public class HisVersionComparePlugin extends AbstractFormPlugin implements CreateListColumnsListener, SetFilterListener {

    private static final Log LOGGER = LogFactory.getLog(HisVersionComparePlugin.class);
    /**
     * 第一次前端选择的主表ID
     */
    private static final String SELECTED_FIRST_ID = "selectedFirstId";

    /**
     * 第二次前端选择的主表ID
     */
    private static final String SELECTED_TWICE_ID = "selectedTwiceId";

    /**
     * 表单标识
     */
    private String hisFormId = null;

    /**
     * 业务ID
     */
    private Long boId = null;

    /**
     * 当前用户拥有的字段控制权限规则
     */
    private List<FieldControlRuleDto> fieldControlRuleDtos = null;

    /**
     * 所属组织
     */
    private String mainOrg = null;

    /**
     * Returns early when the parent view is gone, leaving hisFormId, boId and the rules null and
     * registering no listener. The parent cache must hold a numeric "boid", since Long.parseLong
     * throws on null or non-numeric text.
     */
    @Override
    public void initialize() {
        super.initialize();
        IFormView parentView = this.getView().getViewNoPlugin(this.getView().getFormShowParameter().getParentPageId());
        if (parentView == null) {
            return;
        }
        hisFormId = parentView.getPageCache().get("formId");
        boId = Long.parseLong(parentView.getPageCache().get("boid"));
        BillList billList = this.getControl("billlistap");
        billList.setBillFormId(hisFormId);
        billList.addCreateListColumnsListener(this);
        billList.addSetFilterListener(this);
        // packageData runs once per rendered cell and reads fieldControlRuleDtos and mainOrg, so
        // both are filled later in this method before any row is packaged.
        billList.addPackageDataListener(this::packageData);

        //获取字段级别控制权限规则
        String appNum = EntityMetadataCache.getDataEntityType(hisFormId).getAppId();
        String appId = EntityMetadataCache.getAppInfo(appNum).getId();
        // Asks the HR permission service for the current user's field control rules on this form
        // within its app, passing an empty map as the last argument, and casts the result to
        // FieldControlRules.
        FieldControlRules fieldControlRules = (FieldControlRules) HRMServiceHelper.invokeHRMPService("hrcs", "IHRCSDataPermissionService", "getFieldControlRules",
                new Object[]{RequestContext.get().getCurrUserId(), appId, hisFormId, Collections.emptyMap()});
        this.fieldControlRuleDtos = fieldControlRules.getFieldControlRuleDtos();
        // mainOrg holds the name of the form's main organization property. packageData uses it as
        // a key into each row to find that row's organization.
        mainOrg = EntityMetadataCache.getDataEntityType(hisFormId).getMainOrg();
        LOGGER.info("HisVersionComparePlugin_init appNum: {}, appId: {}, fieldControlRules: {}", appNum, appId, fieldControlRules);
    }

    /**
     * Picks the compared pair only while no first id is cached, so a pair chosen later through
     * customEvent survives each refresh. The parent cache "selectedIds" holds a JSON list of the
     * ids the user picked.
     */
    @Override
    public void setFilter(SetFilterEvent event) {
        IFormView parentView = this.getView().getViewNoPlugin(this.getView().getFormShowParameter().getParentPageId());
        String selectedIds = parentView.getPageCache().get("selectedIds");
        //获取选中的版本ID
        List<Object> ObjectIds = SerializationUtils.fromJsonString(selectedIds, List.class);
        List<Long> ids = HRLongValueParseService.getInstance().parseLongForList(ObjectIds);
        //默认取第一和第二个作为比较对象
        if (this.getPageCache().get(SELECTED_FIRST_ID) == null) {
            // One picked id caches only the first id. Two picked ids are cached in the order they
            // were picked.
            if (ids.size() == 1) {
                this.getPageCache().put(SELECTED_FIRST_ID, ids.get(0).toString());
            } else if (ids.size() == 2) {
                this.getPageCache().put(SELECTED_FIRST_ID, ids.get(0).toString());
                this.getPageCache().put(SELECTED_TWICE_ID, ids.get(1).toString());
            } else if (ids.size() > 2) {
                //按照版本号降序排序，取前两个版本ID
                HRBaseServiceHelper helper = new HRBaseServiceHelper(hisFormId);
                // With three or more picked ids, the query sorts them by hisversion descending, so
                // the two highest versions become the pair. For example, picks of versions 1, 2
                // and 3 compare 3 with 2.
                DynamicObjectCollection versions = helper.queryOriginalCollection("id",
                        new QFilter[]{new QFilter("id", "in", ids)}, "hisversion desc");
                DynamicObject firstDy = versions.get(0);
                this.getPageCache().put(SELECTED_FIRST_ID, firstDy.getString("id"));
                DynamicObject secondDy = versions.get(1);
                this.getPageCache().put(SELECTED_TWICE_ID, secondDy.getString("id"));
            }
        }

        String selectedFirstId = this.getPageCache().get(SELECTED_FIRST_ID);
        String selectedTwiceId = this.getPageCache().get(SELECTED_TWICE_ID);
        // Neither id cached: adds a condition that compares id with id by not-equal instead of
        // matching chosen ids. Only the first id cached: the list is limited to that one row.
        if (HRStringUtils.isEmpty(selectedFirstId) && HRStringUtils.isEmpty(selectedTwiceId)) {
            event.getQFilters().add(new QFilter("id", "!=", "id", true));
        } else if (HRStringUtils.isEmpty(selectedTwiceId)) {
            event.getQFilters().add(new QFilter("id", "=", Long.parseLong(selectedFirstId)));
        } else {
            event.getQFilters().add(new QFilter("id", "in", new Object[] { Long.parseLong(selectedFirstId), Long.parseLong(selectedTwiceId) }));
            // Sorting newest first matches the order the default pair was chosen in.
            event.setOrderBy("hisversion desc");
        }
    }

    /**
     * Rebuilds the columns only when the parent cached "showListColumnForVersionCompare". That
     * JSON list holds maps whose "colflag" is the field key and "colname" is the caption.
     * Otherwise the default columns stay.
     */
    @Override
    public void createListColumns(BeforeCreateListColumnsArgs args) {
        IFormView parentView = this.getView().getViewNoPlugin(this.getView().getFormShowParameter().getParentPageId());
        String showListColumnForVersionCompare = parentView.getPageCache().get("showListColumnForVersionCompare");
        if (HRStringUtils.isNotEmpty(showListColumnForVersionCompare)) {
            //列表列集合
            List<Map<String, Object>> colMapList = SerializationUtils.fromJsonString(showListColumnForVersionCompare, List.class);
            //当前用户是否勾选了仅展示变更字段
            if ((Boolean) this.getModel().getValue("checkboxfield")) {
                // "sameValueFieldNums" is written by afterBindData. Equal-valued columns are
                // therefore removed only after a bind has compared the pair and the list has been
                // refreshed.
                String sameValueFieldNums = this.getView().getPageCache().get("sameValueFieldNums");
                if (HRStringUtils.isNotEmpty(sameValueFieldNums)) {
                    Set<String> sameValueFieldNumSet = SerializationUtils.fromJsonString(sameValueFieldNums, Set.class);
                    //移除与比较的版本字段值相同的字段
                    colMapList.removeIf(map -> sameValueFieldNumSet.contains(map.get("colflag")));
                }
            }
            // Clears the default columns so only the hidden boid column and the sorted compare
            // columns remain.
            args.getListColumns().clear();

            //创建版本比较第一列BOID
            ListColumn boIdCol = HisModelListCommonTool.createListColumn("boid", ResManager.loadKDString("业务ID", "HisVersionComparePlugin_0",
                    "hrmp-hbp-formplugin"), this.getView().getControl("listgridviewap"));
            boIdCol.setOrder(SortType.ASC.name());
            // The boid column comes first, sorted ascending and hidden with setVisible(0).
            boIdCol.setVisible(0);
            args.addListColumn(boIdCol);

            // sortFields returns an insertion-ordered map, and that order becomes the
            // left-to-right column order.
            Map<String, String> colMap = sortFields(colMapList);

            colMap.forEach((fieldKey, fieldName) -> {
                ListColumn newCol = HisModelListCommonTool.createListColumn(fieldKey, fieldName,
                        this.getView().getControl("listgridviewap"));
                args.addListColumn(newCol);
            });
        }
    }

    /**
     * 修改版本比较对话框列表行数据
     *
     * @param event 事件
     */
    @ExcludeFromJacocoGeneratedReport
    private void packageData(PackageDataEvent event) {
        // The event source is the column being formatted. Its property name is the key checked
        // against each rule's unreadable fields.
        ColumnDesc columnDesc = (ColumnDesc) event.getSource();
        if (columnDesc == null || columnDesc.getFieldProp() == null) {
            return;
        }
        String fieldNum = columnDesc.getFieldProp().getName();

        //表单不含生效日期字段时，版本号为Z0001的单元格显示为空
        if (!this.isHisLine() && event.getSource() instanceof TextColumnDesc) {
            TextColumnDesc col = (TextColumnDesc) event.getSource();
            String key = col.getKey();
            if (HRStringUtils.equals("hisversion", key)
                    && HRStringUtils.equals("Z0001", event.getFormatValue().toString())) {
                event.setFormatValue("");
            }
        }
        //字段数据权限控制
        for (FieldControlRuleDto rule : this.fieldControlRuleDtos) {
            //设置了所属组织
            if (HRStringUtils.isNotEmpty(mainOrg)) {
                // createOrg stays 0 when the row's org value is neither a DynamicObject nor a
                // Long, for example when it is null. Then only a rule whose org set holds 0 can
                // apply.
                long createOrg = 0L;
                Object createOrgObj = event.getRowData().get(mainOrg);
                if (createOrgObj instanceof DynamicObject) {
                    createOrg = ((DynamicObject) createOrgObj).getLong("id");
                } else if (createOrgObj instanceof Long) {
                    createOrg = (Long) createOrgObj;
                }
                Set<Long> orgs = Sets.newHashSetWithExpectedSize(16);
                Long mainOrgId = rule.getMainOrgId();
                orgs.add(mainOrgId);
                // The rule's scope is its main org, plus its sub orgs when it includes them. A row
                // outside that scope is skipped for this rule, and the next rule is tried.
                if (rule.getIncludeSubOrg()) {
                    orgs.addAll(rule.getSubOrgId());
                }

                if (!orgs.contains(createOrg)) {
                    LOGGER.info("HisVersionComparePlugin_init_packageData orgs: {}, createOrg: {}", orgs, createOrg);
                    continue;
                }
            }
            Set<String> canNotReadFields = rule.getFieldControlRule().getCanNotReadFields();
            LOGGER.info("HisVersionComparePlugin_init_packageData canNotReadFields: {}", canNotReadFields);
            if (canNotReadFields.contains(fieldNum)) {
                event.setFormatValue("******");
                break;
            }
        }
    }

    /**
     * 列表列字段排序
     *
     * @param colMapList 列表列
     * @return 返回排序后的列表列
     */
    private Map<String, String> sortFields(List<Map<String, Object>> colMapList) {
        // Orders the compare columns. Header columns come first, then entry columns. When
        // history-operation columns are cached, they are placed by their own grouping, and the
        // rest are inserted before "changedescription". The TreeMap first sorts keys
        // alphabetically, so "name", "age" and "dept.no" become "age", "dept.no", "name".
        Map<String, String> sortColMap = Maps.newLinkedHashMapWithExpectedSize(16);
        //将字段进行排序，才能获取根据变更字段排序的顺序
        Map<String, String> colMap = Maps.newTreeMap();
        for (Map<String, Object> map : colMapList) {
            colMap.put((String) map.get("colflag"), (String) map.get("colname"));
        }
        //判断是否存在分录，如果存在分录把它分录的字段排在一起
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(hisFormId);
        Map<String, EntityType> allEntities = dataEntityType.getAllEntities();
        Map<String, String> entryNotSortColMap = Maps.newLinkedHashMapWithExpectedSize(16);
        // Any column key that is a field of an entry entity moves into the entry group, in
        // alphabetical order within each entry.
        for (Map.Entry<String,EntityType> entityTypeEntry : allEntities.entrySet()) {
            if (entityTypeEntry.getValue() instanceof EntryType) {
                Map<String, IDataEntityProperty> fields = entityTypeEntry.getValue().getFields();
                colMap.forEach((String key,String name) -> {
                    if (fields.containsKey(key)) {
                        entryNotSortColMap.put(key, name);
                    }
                });
            }
        }
        //有可能是关联表体字段，一对多基础资料控件，多对多基础资料控件，基础资料字段的布局要根据控件来处理
        for (Map.Entry<String, String> entry : colMap.entrySet()) {
            String fieldKey = entry.getKey();
            if (fieldKey.contains(".")) {
                String baseDataFieldKey = fieldKey.split("\\.")[0];
                if (entryNotSortColMap.containsKey(baseDataFieldKey)) {
                    entryNotSortColMap.put(fieldKey, entry.getValue());
                }
            }
        }
        //移除表头中的，因为最终排序后colMap存放的是表头的控件
        colMap.entrySet().removeIf(entry -> entryNotSortColMap.containsKey(entry.getKey()));

        Map<String, String> newNotSortColMap = Maps.newLinkedHashMapWithExpectedSize(16);
        newNotSortColMap.putAll(colMap);
        // The rebuilt map keeps header columns first, then entry columns, for example "age",
        // "name", then the entry fields.
        newNotSortColMap.putAll(entryNotSortColMap);
        colMap = newNotSortColMap;

        //历史操作列对应的字段集合
        IFormView parentView = this.getView().getViewNoPlugin(this.getView().getFormShowParameter().getParentPageId());
        String showListHisColumnForVersionCompare = parentView.getPageCache().get("showListHisColumnForVersionCompare");
        // The parent caches the history-operation columns as one JSON object of key to caption.
        // The same checkbox filter used for the main columns is applied to it.
        if (HRStringUtils.isNotEmpty(showListHisColumnForVersionCompare)) {
            //因为历史操作列的字段集合不重复只会存在一列，所以此类型为Map
            Map<String, String> hisColMap = SerializationUtils.fromJsonString(showListHisColumnForVersionCompare, Map.class);
            //当前用户是否勾选了仅展示变更字段
            if ((Boolean) this.getModel().getValue("checkboxfield")) {
                String sameValueFieldNums = this.getView().getPageCache().get("sameValueFieldNums");
                if (HRStringUtils.isNotEmpty(sameValueFieldNums)) {
                    Set<String> sameValueFieldNumSet = SerializationUtils.fromJsonString(sameValueFieldNums, Set.class);
                    //移除与比较的版本字段值相同的字段
                    hisColMap.entrySet().removeIf(entry -> sameValueFieldNumSet.contains(entry.getKey()));
                }
            }
            Map<String, String> finalNotSortColMap = colMap;
            // Drops history columns that are absent from the remaining columns, so a column
            // already filtered out never reappears here.
            hisColMap.entrySet().removeIf(entry -> !finalNotSortColMap.containsKey(entry.getKey()));

            // sortHisColMap groups dotted history keys that share a prefix.
            hisColMap = sortHisColMap(hisColMap);

            //colMap中只保留需要手动放置的列，所以要把历史列移除出去
            Map<String, String> finalHisColMap = hisColMap;
            // Removes from colMap every column whose key, or its part before the dot, is a history
            // column. What is left is the block placed just before "changedescription".
            colMap.entrySet().removeIf(entry -> {
                if (entry.getKey().contains(".")) {
                    return finalHisColMap.containsKey(entry.getKey().split("\\.")[0]);
                }
                return finalHisColMap.containsKey(entry.getKey());
            });

            // Walks the history columns in order. For a dotted history key, each remaining column
            // with the same prefix, or whose key equals that prefix, is placed at this point
            // instead of the history key. A history key with no such match is placed itself.
            // Because sortColMap is a LinkedHashMap, putting a key again keeps its first position.
            for (Map.Entry<String, String> entry : hisColMap.entrySet()) {
                //变更说明之前放入其余的列
                if (HRStringUtils.equals(entry.getKey(), "changedescription")) {
                    sortColMap.putAll(colMap);
                }

                String key = entry.getKey();
                boolean isPut = false;
                for (Map.Entry<String, String> colMapEntry : colMap.entrySet()) {
                    if (key.contains(".")) {
                        //历史列字段与分录里的基础资料字段进行比较
                        if (colMapEntry.getKey().contains(".") && HRStringUtils.equals(key.split("\\.")[0], colMapEntry.getKey().split("\\.")[0])) {
                            sortColMap.put(colMapEntry.getKey(), colMapEntry.getValue());
                            isPut = true;
                            continue;
                        //历史列字段与分录里的文本字段进行比较
                        } else if (HRStringUtils.equals(key.split("\\.")[0], colMapEntry.getKey())) {
                            sortColMap.put(colMapEntry.getKey(), colMapEntry.getValue());
                            isPut = true;
                            continue;
                        }
                    }
                }
                if (!isPut) {
                    sortColMap.put(entry.getKey(), entry.getValue());
                }
            }

            // Without a "changedescription" history column, the remaining columns go after all
            // history columns.
            if (!sortColMap.containsKey("changedescription")) {
                sortColMap.putAll(colMap);
            }
            return sortColMap;
        }
        // With no history columns cached, the header-then-entry order is returned unchanged.
        return colMap;
    }

    /**
     * 历史操作列进行排序
     *
     * @param hisColMap 待排序的map
     * @return 返回排序后的hisColMap
     */
    @ExcludeFromJacocoGeneratedReport
    private Map<String, String> sortHisColMap(Map<String, String> hisColMap) {
        // Keeps each dotted prefix's keys together. Plain keys seen before a group's first member
        // stay ahead of that group. For {x, a.1, y, a.2}, the only prefix is "a". The walk adds x,
        // a.1, skips y and adds a.2, and the final loop appends y, giving x, a.1, a.2, y.
        Map<String, String> newHisColMap = Maps.newLinkedHashMapWithExpectedSize(hisColMap.size());

        List<String> baseDataNums = Lists.newArrayListWithCapacity(10);
        hisColMap.forEach((key, name) -> {
            if (key.contains(".")) {
                String baseDataKey = key.split("\\.")[0];
                if (!baseDataNums.contains(baseDataKey)) {
                    baseDataNums.add(baseDataKey);
                }
            }
        });

        // Without dotted keys, the same map instance is returned.
        if (baseDataNums.isEmpty()) {
            return hisColMap;
        }

        for (String baseDataKey : baseDataNums) {
            boolean findBaseData = false;
            for (Map.Entry<String, String> entry : hisColMap.entrySet()) {
                if (entry.getKey().contains(".")) {
                    String fieldKey = entry.getKey().split("\\.")[0];
                    if (HRStringUtils.equals(fieldKey, baseDataKey)) {
                        findBaseData = true;
                        newHisColMap.put(entry.getKey(), entry.getValue());
                    }
                } else if (!findBaseData && !newHisColMap.containsKey(entry.getKey())) {
                    newHisColMap.put(entry.getKey(), entry.getValue());
                }
            }
        }
        // Appends every key not yet placed, in the original order.
        for (Map.Entry<String, String> entry : hisColMap.entrySet()) {
            if (!newHisColMap.containsKey(entry.getKey())) {
                newHisColMap.put(entry.getKey(), entry.getValue());
            }
        }

        return newHisColMap;
    }

    /**
     * Toggling "checkboxfield" refreshes the list and view, so the equal-value columns are dropped
     * or restored.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        //选中仅显示变化的字段
        if (HRStringUtils.equals(args.getProperty().getName(), "checkboxfield")) {
            BillList billList = this.getControl("billlistap");
            billList.refresh();
            getView().updateView();
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        // The version dropdown is rebuilt on every bind, even when no full pair is cached yet.
        createComboItems();

        String selectedFirstId = this.getPageCache().get(SELECTED_FIRST_ID);
        String selectedTwiceId = this.getPageCache().get(SELECTED_TWICE_ID);
        // Comparison needs both ids. With one version shown, nothing is coloured and any earlier
        // "sameValueFieldNums" stays cached.
        if (HRStringUtils.isEmpty(selectedFirstId) || HRStringUtils.isEmpty(selectedTwiceId)) {
            return;
        }
        IFormView parentView = this.getView().getViewNoPlugin(this.getView().getFormShowParameter().getParentPageId());
        String showListColumnForVersionCompare = parentView.getPageCache().get("showListColumnForVersionCompare");
        // The local hisFormId shadows the field and is read again from the parent cache.
        String hisFormId = parentView.getPageCache().get("formId");
        if (HRStringUtils.isNotEmpty(showListColumnForVersionCompare)) {
            List<Map<String, Object>> colMapList = SerializationUtils.fromJsonString(showListColumnForVersionCompare, List.class);
            List<String> fieldNums = Lists.newArrayListWithCapacity(10);
            MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(hisFormId);
            // Starts from the main entity's properties, then switches to the first non-entry
            // entity that getAllEntities yields. Only those header properties are compared.
            DataEntityPropertyCollection properties = dataEntityType.getProperties();
            Map<String, EntityType> allEntities = dataEntityType.getAllEntities();
            for (Map.Entry<String, EntityType> entityTypeEntry : allEntities.entrySet()) {
                if (!(entityTypeEntry.getValue() instanceof EntryType)) {
                    properties = entityTypeEntry.getValue().getProperties();
                    break;
                }
            }
            for (Map<String, Object> colMap : colMapList) {
                String fieldKey = (String) colMap.get("colflag");
                // "fseq", "index" and "listoperatecol" are skipped; no field value is compared for
                // them.
                if (HRStringUtils.equals(fieldKey, "fseq") || HRStringUtils.equals(fieldKey, "index")
                        || HRStringUtils.equals(fieldKey, "listoperatecol")) {
                    continue;
                }
                // A dotted key is compared when its prefix is a header property. Entry field keys
                // match neither branch and are never compared or coloured.
                if (fieldKey.contains(".") && properties.containsKey(fieldKey.split("\\.")[0])) {
                    fieldNums.add(fieldKey);
                } else if (properties.containsKey(fieldKey)) {
                    fieldNums.add(fieldKey);
                }
            }
            HRBaseServiceHelper helper = new HRBaseServiceHelper(hisFormId);

            // No sort order is passed, so dys[0] and dys[1] follow load order.
            // isDifferentCompareFieldVal treats both arguments alike, so the order does not change
            // the result.
            DynamicObject[] dys = helper.loadDynamicObjectArray(new QFilter[]{new QFilter("id", "in", new Long[]{Long.parseLong(selectedFirstId),
                    Long.parseLong(selectedTwiceId)})});

            DynamicObject selectedFirstDy = dys[0];
            DynamicObject selectedTwiceDy = dys[1];

            Set<String> sameValueFieldNums = Sets.newHashSetWithExpectedSize(16);

            for (String fieldNum : fieldNums) {
                // A differing field gets coloured in every listed row. An equal field is recorded
                // for createListColumns.
                if (isDifferentCompareFieldVal(selectedFirstDy.get(fieldNum), selectedTwiceDy.get(fieldNum))) {
                    setListUnitStyle(fieldNum);
                } else {
                    sameValueFieldNums.add(fieldNum);
                }
            }

            // Removing the key when all fields differ keeps a set left from an earlier pair from
            // hiding columns.
            if (!sameValueFieldNums.isEmpty()) {
                this.getView().getPageCache().put("sameValueFieldNums",
                        SerializationUtils.toJsonString(sameValueFieldNums));
            } else {
                this.getView().getPageCache().remove("sameValueFieldNums");
            }
        }
    }

    @Override
    public void customEvent(CustomEventArgs args) {
        // The custom control sends the chosen ids as one comma-separated string. "101,102" caches
        // 101 as first and 102 as second. "101," leaves one id and is ignored, as is any count
        // other than two.
        String selectedVersionStr = args.getEventArgs();
        if (HRStringUtils.isEmpty(selectedVersionStr)) {
            return;
        }

        if (HRStringUtils.isEmpty(selectedVersionStr)) {
            return;
        }
        String[] split = selectedVersionStr.split(",");
        List<String> ids = Arrays.stream(split).filter(HRStringUtils::isNotEmpty).collect(Collectors.toList());
        if (ids.size() != 2) {
            return;
        }
        getPageCache().put(SELECTED_FIRST_ID, ids.get(0));
        getPageCache().put(SELECTED_TWICE_ID, ids.get(1));
        // The refresh makes setFilter use the new pair, since the first id is now cached and the
        // default choice is skipped.
        BillList billList = this.getControl("billlistap");
        billList.refresh();
        this.getView().updateView();
    }

    /**
     * 比较两个字段值是否不同
     *
     * @param firstVal  第一个值
     * @param secondVal 第二个值
     * @return boolean 两边值不相同时返回true，需要标记颜色
     */
    @ExcludeFromJacocoGeneratedReport
    private boolean isDifferentCompareFieldVal(Object firstVal, Object secondVal) {
        // Two nulls count as equal, and one null against a value counts as different. Otherwise
        // the first value's type picks the rule, since both values come from the same field.
        if (firstVal == null && secondVal == null) {
            return false;
        } else if (firstVal == null || secondVal == null) {
            return true;
        } else {
            boolean result = false;
            if (firstVal instanceof DynamicObject) {
                // Base data values are compared by their "id" alone.
                result = !Objects.equals(((DynamicObject) firstVal).get("id"),
                        ((DynamicObject) secondVal).get("id"));
            } else if (firstVal instanceof MulBasedataDynamicObjectCollection) {
                // Multi-select base data is compared as sets of the primary keys under
                // "fbasedataid", ignoring order and duplicates. [1,2] against [2,1] is equal.
                // [1,2] against [1,3] differs because containsAll fails.
                Set<Object> firstIds = ((MulBasedataDynamicObjectCollection) firstVal).stream().map(data -> data.getDynamicObject("fbasedataid").getPkValue()).collect(Collectors.toSet());
                Set<Object> secondIds = ((MulBasedataDynamicObjectCollection) secondVal).stream().map(data -> data.getDynamicObject("fbasedataid").getPkValue()).collect(Collectors.toSet());
                return !firstIds.containsAll(secondIds) || firstIds.size() != secondIds.size();
            } else if (firstVal instanceof Date) {
                // Dates are compared to the millisecond.
                result = ((Date) firstVal).getTime() != ((Date) secondVal).getTime();
            } else if (firstVal instanceof OrmLocaleValue) {
                // Multilingual values compare only the text returned by getLocaleValue.
                result = !HRStringUtils.equals(((OrmLocaleValue) firstVal).getLocaleValue(), ((OrmLocaleValue) secondVal).getLocaleValue());
            } else {
                result = !Objects.equals(firstVal, secondVal);
            }
            return result;
        }
    }

    /**
     * 创建自定义组合控件展示的下拉框选项
     */
    private void createComboItems() {
        // Sends the custom control the versions of boId that are not current (iscurrentversion
        // '0') and whose datastatus is one of five change-before statuses, newest hisversion
        // first. The items the parent selected are preselected.
        IFormView parentView = this.getView().getViewNoPlugin(this.getView().getFormShowParameter().getParentPageId());
        String selectedIds = parentView.getPageCache().get("selectedIds");
        List<Long> ids = Lists.newArrayListWithCapacity(10);
        if (HRStringUtils.isNotEmpty(selectedIds)) {
            ids = SerializationUtils.fromJsonString(selectedIds, List.class);
        }
        Map<String, Object> customData = Maps.newHashMapWithExpectedSize(2);
        List<Map<String, String>> dropDownList = Lists.newArrayListWithCapacity(10);
        List<Map<String, String>> selectedValue = Lists.newArrayListWithCapacity(10);

        Set<String> dataStatusSet = Stream.of(EventOperateEnums.CHANGE_BEFORE_STATUS_TEMP.getValue(),
                EventOperateEnums.CHANGE_BEFORE_STATUS_TOBEEFFECT.getValue(),
                EventOperateEnums.CHANGE_BEFORE_STATUS_EFFECTING.getValue(),
                EventOperateEnums.CHANGE_BEFORE_STATUS_INVALIDED.getValue(),
                EventOperateEnums.CHANGE_BEFORE_STATUS_DELETED.getValue()).collect(Collectors.toSet());

        HRBaseServiceHelper helper = new HRBaseServiceHelper(hisFormId);
        String selectedProps = "id, hisversion";
        // "bsed" is queried only when the form has that property.
        if (this.isHisLine()) {
            selectedProps = "id, hisversion, bsed";
        }
        DynamicObjectCollection versions = helper.queryOriginalCollection(selectedProps,
                new QFilter[]{new QFilter("boid", "=", boId),
                        new QFilter("iscurrentversion", "=", '0'),
                        new QFilter("datastatus", "in", dataStatusSet)}, "hisversion desc");
        for (DynamicObject version : versions) {
            String hisVersion = version.getString("hisversion");
            if (isHisLine()) {
                // On forms with "bsed", an empty hisversion shows as a temporary version, suffixed
                // with the bsed date in the user's date format when that date exists.
                if (HRStringUtils.isEmpty(hisVersion)) {
                    Date date = version.getDate("bsed");
                    if (date == null) {
                        hisVersion = ResManager.loadKDString("暂存版本", "HisVersionComparePlugin_2", "hrmp-hbp-formplugin");
                    } else {
                        hisVersion = String.format(ResManager.loadKDString("暂存版本%s", "HisVersionComparePlugin_1", "hrmp-hbp-formplugin"), HRDateTimeUtils.getUserSettingFormat().format(date));
                    }
                }
            } else if (hisVersion.startsWith("Z")) {
                hisVersion = ResManager.loadKDString("暂存版本", "HisVersionComparePlugin_2", "hrmp-hbp-formplugin");
            }
            Map<String, String> dropDownItem = Maps.newHashMapWithExpectedSize(2);
            dropDownItem.put("key", version.getString("id"));
            dropDownItem.put("value", hisVersion);
            dropDownList.add(dropDownItem);
            // Items are preselected only when the parent picked at most two ids. With more picks,
            // nothing is marked, even though setFilter still shows the two highest versions.
            if (ids.size() <= 2 && ids.contains(version.getLong("id"))) {
                selectedValue.add(dropDownItem);
            }

        }
        customData.put("dropDownList", dropDownList);
        customData.put("selectedValue", selectedValue);
        IClientViewProxy proxy = (IClientViewProxy) this.getView().getService(IClientViewProxy.class);
        // Pushes the items and selection to the "customcontrolap" control's "data" property
        // through the client view proxy.
        proxy.setEntryProperty("customcontrolap", "data", customData);
    }

    /**
     * 判断要查看的历史数据表单是否包含生效日期字段bsed
     *
     * @return boolean true包含 false不包含
     */
    private boolean isHisLine() {
        // Reads the form metadata on each call. A null "bsed" property means the form has no
        // effective-date line.
        IDataEntityProperty effStartDatePro = EntityMetadataCache.getDataEntityType(hisFormId).getProperties().get("bsed");
        return effStartDatePro != null;
    }

    /**
     * 修改版本比较列表展示字段的单元格颜色标识
     *
     * @param fieldKey 字段标识
     */
    private void setListUnitStyle(String fieldKey) {
        // Builds one CellStyle per row currently in the list, giving that column's text the same
        // fore colour in every row. Under the pair filter, those are the two compared rows.
        BillList billList = this.getView().getControl("billlistap");
        ListSelectedRowCollection currentListAllRowCollection = billList.getCurrentListAllRowCollection();
        List<CellStyle> cellStyles = new ArrayList<>(currentListAllRowCollection.size());
        for (int i = 0; i < currentListAllRowCollection.size(); i++) {
            CellStyle cellStyle = new CellStyle();
            cellStyle.setFieldKey(fieldKey);
            cellStyle.setRow(i);
            cellStyle.setForeColor("#FF991C");
            cellStyles.add(cellStyle);
        }
        billList.setCellStyle(cellStyles);
    }
}
