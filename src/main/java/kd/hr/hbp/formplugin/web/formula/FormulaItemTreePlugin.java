/*
 * Drives the formula editor's item tree and the floating value list beside it. Clicking a child
 * node looks up its cached CalItem and, for base-data or enum items, sends a page of up to 20
 * values to the float control. Double-clicking a leaf inserts the item into the editor, and search
 * rebuilds the tree from cached nodes. Events raised by the float control are passed on to the
 * editor, or reload a page from a given offset. Both lookups read the form's page cache: CalItems
 * keyed by node id, and the flat tree node list.
 */
package kd.hr.hbp.formplugin.web.formula;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.text.MessageFormat;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.ComboProp;
import kd.bos.exception.KDBizException;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.service.formula.entity.floatcontrol.SelectItem;
import kd.hr.hbp.business.service.formula.entity.item.CalItem;
import kd.hr.hbp.business.service.formula.entity.item.TreeNodeItem;
import kd.hr.hbp.business.service.formula.enums.CalItemTypeEnum;
import kd.hr.hbp.business.service.formula.helper.FormulaViewServiceHelper;
import kd.hr.hbp.business.service.formula.utils.FormulaCacheUtils;
import kd.hr.hbp.business.service.formula.utils.FormulaTreeNodeUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 公式要素树树加载树节点Plugin
 */
public class FormulaItemTreePlugin extends AbstractFormPlugin implements TreeNodeClickListener, SearchEnterListener {
    /**
     * 公式项树
     */
    private static final String ITEMTREEVIEW = "itemtreeview";
    /**
     * 查询控件
     */
    private static final String SEARCHAP = "searchap";
    /**
     * 公式编辑器
     */
    private static final String FORMULAEDITOR = "formulaeditor";
    /**
     * 弹出列表
     */
    private static final String FLOAT = "float";

    /**
     * Event name the float control raises to ask for the next page of the current list.
     */
    private static final String APPEND_LOAD_DATA = "appendLoadData";

    /**
     * Event name the float control raises when its own search box changes; the reply carries
     * isSearchInit so the list is rebuilt from the first page.
     */
    private static final String SEARCH_LIST_ITEM = "searchListItem";

    /**
     * 注册插件
     *
     * @param e
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Both controls must exist on the form, otherwise the casts or the listener calls fail
        // when the form opens.
        TreeView treeView = (TreeView) this.getView().getControl(ITEMTREEVIEW);
        treeView.addTreeNodeClickListener(this);
        Search search = (Search) this.getView().getControl(SEARCHAP);
        search.addEnterListener(this);
    }

    /**
     * 树节点点击
     *
     * @param evt
     */
    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        String nodeId = evt.getNodeId().toString();
        String parentId = (String) evt.getParentNodeId();
        // Nodes with no parent id are roots (categories), which have no values to list.
        if (HRStringUtils.isEmpty(parentId)) {
            return;
        }
        FloatResult floatResult = this.getItemValue(nodeId, 0, null);
        // Items that are neither base data nor enum, or that have no values, hide a float that may
        // still show an earlier node's list.
        if (floatResult == null || HRObjectUtils.isEmpty(floatResult.getItems())) {
            this.getView().setVisible(Boolean.FALSE, new String[]{FLOAT});
            return;
        }
        this.getView().setVisible(Boolean.TRUE, new String[]{FLOAT});
        this.showFloat(floatResult, nodeId, false, false);
    }

    /**
     * 获取
     *
     * @param nodeId
     * @param start
     * @param searchValue
     * @return
     */
    private FloatResult getItemValue(String nodeId, int start, String searchValue) {
        // Returns null when the node id is not in the cached map, so treeNodeClick hides the float
        // and customEvent returns without sending anything.
        CalItem calItem = this.getCalItemByNodeId(nodeId);
        if (Objects.isNull(calItem)) {
            return null;
        }
        // An item needs an entity number and a property field before its values can be queried;
        // otherwise null is returned.
        if (CalItemTypeEnum.BASE_DATA == calItem.getItemType()
                && HRStringUtils.isNotEmpty(calItem.getEntityNumber())
                && HRStringUtils.isNotEmpty(calItem.getPropertyField())) {
            return this.getBaseDataFloatList(calItem, start, searchValue);
        }
        if (CalItemTypeEnum.ENUM == calItem.getItemType()
                && HRStringUtils.isNotEmpty(calItem.getEntityNumber())
                && HRStringUtils.isNotEmpty(calItem.getPropertyField())) {
            return this.getEnumItemFloatList(calItem, start, searchValue);
        }
        return null;
    }

    /**
     * 根据nodeId获取注入缓存对象
     *
     * @param nodeId
     * @return
     */
    private CalItem getCalItemByNodeId(String nodeId) {
        Map<String, CalItem> calItemMap = FormulaCacheUtils.getMapCustValueFromFormulaPageCache(
                this.getView(),
                "formula_cal_item_node_id_cache_key",
                CalItem.class);
        // A miss gives null, which getItemValue treats as "nothing to show".
        return calItemMap.get(nodeId);
    }

    /**
     * 设置弹出浮动列表
     *
     * @param floatResult
     * @param nodeId
     */
    private void showFloat(FloatResult floatResult, String nodeId, boolean isAppend, boolean isSearchInit) {
        CustomControl floatControl = (CustomControl) this.getView().getControl(FLOAT);
        Map<String, Object> data = new HashMap<String, Object>();
        // nextStart and isEnd tell the client where the next appendLoadData request should start
        // and whether to stop asking.
        data.put("listItem", floatResult.getItems());
        data.put("treeDom", "itemlistflex");
        data.put("nodeId", nodeId);
        data.put("nextStart", floatResult.getNextStart());
        // The isAppend and isSearchInit flags are only put in when true; when they are absent the
        // client gets no flag at all, not "false".
        if (isAppend) {
            data.put("isAppend", "true");
        }
        if (isSearchInit) {
            data.put("isSearchInit", "true");
        }
        data.put("isEnd", String.valueOf(floatResult.isEnd()));
        // The current time in milliseconds makes each payload differ from the last one, even when
        // the same list is sent twice.
        data.put("date", String.valueOf(new Date().getTime()));
        floatControl.setData(data);
    }

    /**
     * 树节点双击事件
     *
     * @param evt
     */
    @Override
    public void treeNodeDoubleClick(TreeNodeEvent evt) {
        String nodeId = evt.getNodeId().toString();
        String parentId = (String) evt.getParentNodeId();
        // Double-clicks on root nodes are ignored, and so are double-clicks while the form is in
        // view status, so the formula cannot be changed then.
        if (HRStringUtils.isEmpty(parentId)
                || FormulaViewServiceHelper.isViewStatus(this.getView())) {
            return;
        }
        List<TreeNodeItem> treeNodeItems = FormulaCacheUtils.getListCustValueFromFormulaPageCache(
                this.getView(),
                "formula_cal_item_tree_node_cache_key",
                TreeNodeItem.class);
        if (!HRStringUtils.isEmpty(nodeId)) {
            Optional<TreeNodeItem> first = treeNodeItems.stream()
                    .filter(treeNodeItem -> nodeId.equals(treeNodeItem.getId())).findFirst();
            if (first.isPresent()) {
                TreeNodeItem nodeItem = first.get();
                // A node counts as a leaf only if no cached node names it as parent;
                // double-clicking a branch inserts nothing.
                if (treeNodeItems.stream().noneMatch(treeNodeItem -> nodeItem.getId().equals(treeNodeItem.getParentId()))) {
                    CustomControl formulaEditor = (CustomControl) getView().getControl(FORMULAEDITOR);
                    Map<String, String> data = new HashMap<>();
                    // With category "A" and name " x ", the inserted text is "A[x]", because the
                    // name is trimmed before formatting.
                    String itemPrefix = nodeItem.getItemCategory() + "[%s]";
                    data.put("method", "insertValue");
                    data.put("value", String.format(itemPrefix, nodeItem.getName().trim()));
                    data.put("date", String.valueOf(new Date().getTime()));
                    formulaEditor.setData(data);
                }
            }
        }
    }

    /**
     * 搜索过滤
     *
     * @param arg 搜索框文本
     */
    @Override
    public void search(SearchEnterEvent arg) {
        String searchText = arg.getText();
        List<TreeNodeItem> treeNodeItems = FormulaCacheUtils.getListCustValueFromFormulaPageCache(
                this.getView(),
                "formula_cal_item_tree_node_cache_key",
                TreeNodeItem.class);
        List<TreeNodeItem> findNodeItems;
        // Matching uses String.contains, so it is case-sensitive; an empty search text restores
        // the full cached tree.
        if (HRStringUtils.isNotEmpty(searchText)) {
            findNodeItems = treeNodeItems.stream()
                    .filter(treeNodeItem -> HRStringUtils.isNotEmpty(treeNodeItem.getName())
                            && treeNodeItem.getName().contains(searchText))
                    .collect(Collectors.toList());
            // When nothing matches, the tip is shown and the tree keeps its current nodes.
            if (CollectionUtils.isEmpty(findNodeItems)) {
                this.getView().showTipNotification(ResManager.loadKDString("已完成搜索,没有找到搜索项。",
                        "FormulaItemTreePlugin_8", "hrmp-hbp-formplugin", new Object[0]));
                return;
            }
            // The ancestors of each match are added so that the matches stay linked to the root in
            // the rebuilt tree.
            findNodeItems.addAll(FormulaTreeNodeUtils.getAllParentTreeNodeItem(findNodeItems, treeNodeItems));
        } else {
            findNodeItems = treeNodeItems;
        }
        // The tree is cleared and refilled only when the utility returns a node list.
        FormulaTreeNodeUtils.loadTreeNodeItemList(findNodeItems).ifPresent(nodeList -> {
            TreeView treeView = (TreeView) this.getView().getControl(ITEMTREEVIEW);
            treeView.deleteAllNodes();
            treeView.addNodes(nodeList);
        });
    }

    @Override
    public void customEvent(CustomEventArgs e) {
        String key = e.getKey();
        String name = e.getEventName();
        String args = e.getEventArgs();
        if (HRStringUtils.equals(key, FLOAT) && !FormulaViewServiceHelper.isViewStatus(this.getView())) {
            CustomControl formulaEditor = (CustomControl) this.getView().getControl(FORMULAEDITOR);
            Map<String, String> data = new HashMap<>();
            data.put("method", name);
            data.put("value", args);
            if (FormulaViewServiceHelper.isViewStatus(this.getView())) {
                data.put("method", "readOnly");
                data.put("readOnly", "true");
            }
            data.put("date", String.valueOf(new Date().getTime()));
            formulaEditor.setData(data);
        }
        if (HRStringUtils.equals(key, FLOAT)
                && (HRStringUtils.equals(name, APPEND_LOAD_DATA) || HRStringUtils.equals(name, SEARCH_LIST_ITEM))
                && HRStringUtils.isNotEmpty(args)) {
            // args must be JSON holding start, nodeId, searchValue and isAppend; a missing start
            // reads as 0.
            JSONObject param = JSONObject.parseObject(args);
            int start = param.getIntValue("start");
            String nodeId = param.getString("nodeId");
            String searchValue = param.getString("searchValue");
            boolean isAppend = HRStringUtils.equals("true", param.getString("isAppend"));
            FloatResult floatResult = this.getItemValue(nodeId, start, searchValue);
            if (floatResult == null) {
                return;
            }
            // A result with null items counts as zero items returned.
            int offset = 0;
            if (floatResult.getItems() != null) {
                offset = floatResult.getItems().size();
            }
            boolean isSearchInit = HRStringUtils.equals(SEARCH_LIST_ITEM, name);
            // For example, start 20 with 20 items returned gives nextStart 40 for the client's
            // next request.
            floatResult.setNextStart(start + offset);
            this.showFloat(floatResult, nodeId, isAppend, isSearchInit);
        }
    }

    /**
     * float获取基础数据字段列表
     *
     * @param calItem
     * @param start
     * @param searchValue
     * @return
     */
    private FloatResult getBaseDataFloatList(CalItem calItem, int start, String searchValue) {
        String entityNumber = calItem.getEntityNumber();
        // Only filters that refer to a property of this entity are used, so filters written for
        // other entities are dropped.
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
        HRBaseServiceHelper queryHelper = new HRBaseServiceHelper(entityNumber);
        List<QFilter> qFilterList = Lists.newArrayListWithExpectedSize(10);
        QFilter[] qFilters = calItem.getqFilters();
        DynamicProperty enable = dataEntityType.getProperty("enable");
        // With no filters of its own, the item lists only enabled rows, provided the entity has an
        // "enable" property.
        if (Objects.isNull(qFilters)) {
            if (enable != null) {
                qFilterList.add(new QFilter("enable", "=", "1"));
            }
        } else {
            for (QFilter filter : qFilters) {
                if (!HRStringUtils.isEmpty(filter.getProperty())) {
                    // Only the first segment of a dotted path is checked: "org.number" is kept
                    // when the entity has "org".
                    String property = filter.getProperty().split("\\.")[0];
                    DynamicProperty dynamicProperty = dataEntityType.getProperty(property);
                    if (Objects.nonNull(dynamicProperty)) {
                        qFilterList.add(filter);
                    }
                }
            }
            // If every filter was dropped, the enable filter is used instead, so the query is not
            // left without conditions by accident.
            if (qFilterList.isEmpty()) {
                if (enable != null) {
                    qFilterList.add(new QFilter("enable", "=", "1"));
                }
            }
        }
        String propertyField = calItem.getPropertyField();
        // propertyField may list several fields separated by commas; each one gets a like filter
        // on the search text, and the filters are chained with or, so a match in any field counts.
        if (HRStringUtils.isNotEmpty(searchValue)) {
            String[] fields = propertyField.split(",");
            QFilter firstFilter = null;
            for (String field : fields) {
                QFilter likeFilter = QFilter.like(field, searchValue);
                if (firstFilter == null) {
                    firstFilter = likeFilter;
                } else {
                    firstFilter.or(likeFilter);
                }
            }
            if (firstFilter != null) {
                qFilterList.add(firstFilter);
            }
        }

        // All matching rows are loaded at once; paging happens in memory below, after duplicates
        // are removed.
        DynamicObject[] baseDataArray = queryHelper
                .queryOriginalArray("id," + propertyField,
                        qFilterList.toArray(new QFilter[0]),
                        calItem.getOrders());

        List<SelectItem> selectItems = Lists.newArrayListWithExpectedSize(baseDataArray.length);
        if (baseDataArray.length == 0) {
            return new FloatResult(selectItems, true);
        }
        Set<String> showKeySet = Sets.newHashSetWithExpectedSize(baseDataArray.length);
        // Rows with the same show key appear once, in query order, so two records with identical
        // display text give a single entry.
        for (DynamicObject baseData : baseDataArray) {
            SelectItem selectItem = SelectItem.getSelectItemByBaseData(calItem, baseData);
            if (!showKeySet.contains(selectItem.getShowKey())) {
                showKeySet.add(selectItem.getShowKey());
                selectItems.add(selectItem);
            }
        }
        // Pages hold up to 20 entries: with 45 unique entries, start 20 returns 20 items and isEnd
        // is false (40 is not 45); start 40 returns 5 items and isEnd is true (45 is 45).
        List<SelectItem> result = selectItems.stream().skip(start)
                .limit(20L)
                .collect(Collectors.toList());
        boolean isEnd = start + result.size() == selectItems.size();
        return new FloatResult(result, isEnd);
    }

    /**
     * float获取枚举字段列表
     *
     * @param calItem
     * @param start
     * @param searchValue
     * @return
     */
    private FloatResult getEnumItemFloatList(CalItem calItem, int start, String searchValue) {
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(calItem.getEntityNumber());
        // propertyField is used here as one property name; it is not split on commas as it is for
        // base data.
        DynamicProperty property = mainEntityType.getProperty(calItem.getPropertyField());
        if (property instanceof ComboProp) {
            ComboProp prop = (ComboProp) property;
            List<ValueMapItem> comboItems = prop.getComboItems();
            if (comboItems == null) {
                return null;
            }
            // Combo entries are matched against the display name in the current locale,
            // case-sensitively.
            if (HRStringUtils.isNotEmpty(searchValue)) {
                comboItems = comboItems.stream()
                        .filter(item -> item.getName().getLocaleValue().contains(searchValue))
                        .collect(Collectors.toList());
            }
            // Pages hold up to 20 entries, as for base data, and isEnd is true once start plus the
            // page size reaches the filtered count.
            List<SelectItem> selectItems = comboItems.stream().skip(start)
                    .limit(20L)
                    .map(item -> SelectItem.getSelectItemByValueMapItem(calItem, item))
                    .collect(Collectors.toList());
            boolean isEnd = start + selectItems.size() == comboItems.size();
            return new FloatResult(selectItems, isEnd);
        }
        // A field that is not a combo property in the metadata is a configuration error, so the
        // request fails instead of returning an empty list.
        throw new KDBizException(MessageFormat.format("{0} is not a enum field in metadata {1}",
                calItem.getPropertyField(), calItem.getEntityNumber()));
    }

}
