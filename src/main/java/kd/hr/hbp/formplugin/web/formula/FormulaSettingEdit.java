/*
 * Abstract form plugin for a formula-configuration page. Subclasses supply the calculation items
 * and result items, and may add data-grade items and extra function filters. This class merges
 * them into one page-cache map, builds the item, function and data-grade trees, and drives a
 * custom formula editor control by sending it method/value payloads. Lifecycle order matters:
 * initialize seeds the result-item cache, beforeBindData fills the trees, and afterBindData starts
 * the editor with a key built from the merged cache and with the display form of the stored
 * expression. Editor text comes back through customEvent into originalexp, and save-type clicks
 * parse it and write the derived fields into the model.
 */
package kd.hr.hbp.formplugin.web.formula;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.Html;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.control.BarItemAp;
import kd.bos.orm.ORM;
import kd.bos.orm.datamanager.DataEntityCacheManager;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.service.formula.FormulaFormatService;
import kd.hr.hbp.business.service.formula.FormulaParseService;
import kd.hr.hbp.business.service.formula.entity.FormulaInfo;
import kd.hr.hbp.business.service.formula.entity.item.CalItem;
import kd.hr.hbp.business.service.formula.entity.item.DataGradeItem;
import kd.hr.hbp.business.service.formula.entity.item.FunctionItem;
import kd.hr.hbp.business.service.formula.entity.item.Item;
import kd.hr.hbp.business.service.formula.entity.item.ResultItem;
import kd.hr.hbp.business.service.formula.entity.item.TreeNodeItem;
import kd.hr.hbp.business.service.formula.entity.node.OriginalNode;
import kd.hr.hbp.business.service.formula.helper.FormulaDataServiceHelper;
import kd.hr.hbp.business.service.formula.helper.FormulaReplaceHelper;
import kd.hr.hbp.business.service.formula.helper.FormulaSplitHelper;
import kd.hr.hbp.business.service.formula.helper.FormulaViewServiceHelper;
import kd.hr.hbp.business.service.formula.utils.FormulaCacheUtils;
import kd.hr.hbp.business.service.formula.utils.FormulaListUtils;
import kd.hr.hbp.business.service.formula.utils.FormulaOperatorUtils;
import kd.hr.hbp.business.service.formula.utils.FormulaTreeNodeUtils;
import kd.hr.hbp.business.service.formula.utils.FormulaUtils;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.hr.hbp.formplugin.web.formula.control.FormulaResultItemEdit;
import kd.sdk.annotation.SdkPlugin;

/**
 * Every lifecycle override below wraps its work in a catch-all that only logs, so a failure in one
 * step never stops the page from opening. The caller then sees no exception and should expect a
 * partly initialised view.
 */
@SuppressWarnings("unused")
@SdkPlugin(name = "公式计算配置模板抽象类插件")
public abstract class FormulaSettingEdit extends HRDataBaseEdit {

    private static final Log LOGGER = LogFactory.getLog(FormulaSettingEdit.class);

    /**
     * Keys that get a click listener in registerListener. Only keys with one of the prefixes
     * tested in click are turned into editor insertions. show_more and hide_more drive the panel
     * toggle, and the other keys reach click without any action in this class.
     */
    private static final String[] BTNKEYARRAY =
        {"oper_plus", "oper_subtract", "oper_multiply", "oper_divide", "oper_quot",
            "oper_point", "oper_//", "oper_equal", "oper_unequal", "oper_lt", "oper_gt",
            "oper_ltorequal", "oper_gtorequal", "oper_parentheses", "condition_if",
            "condition_then", "condition_elseif", "condition_else", "condition_and",
            "condition_or", "condition_like", "condition_result", "bar_save", "bar_saveasdraft",
            "bar_example", "bar_format", "bar_close", "imageap", "condition_endif",
            "oper_assign", "complex_while", "complex_while_end", "type_text", "type_int",
            "type_num", "type_boolean", "type_date", "type_datetime", "type_object",
            "type_arr_number", "type_arr_text", "type_arr_boolean", "type_arr_int",
            "type_arr_date", "type_arr_obj", "invoke_length", "oper_long_annotation",
            "condition_null", "condition_exit", "op_export", "show_more", "hide_more"};

    /**
     * Key of the custom editor control, and also the event key that customEvent accepts as the
     * editor reporting its current text.
     */
    private static final String FORMULAEDITOR = "formulaeditor";

    /**
     * Operation key bound to the generated preview button; beforeDoOperation opens a modal page
     * for it and cancels the operation.
     */
    private static final String FORMULAPREVIEW = "formulapreview";

    /**
     * Operation key bound to the generated format button; handled and then cancelled in
     * beforeDoOperation.
     */
    private static final String FORMULAFORMAT = "formulaformat";

    /**
     * Operation key bound to the generated grammar-check button; handled and then cancelled in
     * beforeDoOperation.
     */
    private static final String GRAMMAR_CHECK = "grammarcheck";

    /**
     * Html control whose content is cleared on the refresh operation before the editor text is
     * rebuilt.
     */
    private static final String DESCHTML = "deschtml";

    /**
     * Tree holding the calculation items; initItemTree clears and refills it completely on each
     * call.
     */
    private static final String ITEMTREEVIEW = "itemtreeview";

    /**
     * Tree shared by the function items and the data-grade items. Each set is replaced by deleting
     * only its own node by id, so the two can sit in this tree together.
     */
    private static final String FUNCTREE = "functree";

    /**
     * Container collapsed in afterBindData when the page is in view status.
     */
    private static final String CONTROL_FS_BASE_INFO = "fs_baseinfo";

    /**
     * Operator panel, hidden in view status so no symbols can be inserted.
     */
    private static final String CONTROL_OPER_PANEL = "flexpanelap14";

    /**
     * Page-cache key holding the ids of the result items last written into the basedata cache
     * manager. initResultItemCache uses it to skip rebuilding when every id is still cached.
     */
    private static final String CACHE_INIT_RESULT_ITEM_ID_KEY = "cache_init_result_item_id_key";

    /**
     * Key of the generated grammar-check button; afterDoOperation hides it after a successful
     * submit and shows it again on unsubmit.
     */
    private static final String BTN_GRAMMAR_CHECK = "grammarcheckbtn";

    /**
     * Key of the generated format button, hidden and shown together with the grammar-check button.
     */
    private static final String BTN_FORMAT = "formatbtn";

    /**
     * Key of the generated preview button, which stays visible after submit unlike the other two.
     */
    private static final String BTN_PRE_VIEW = "previewbtn";

    /**
     * 操作符号更多面板
     */
    private static final String CONTROL_OPERATOR_MORE = "opermorepanel";

    /**
     * 获取加工项树的结果
     *
     * @return 树节点项列表
     */
    protected abstract Optional<List<TreeNodeItem>> getTreeNodeItemList();

    /**
     * 获取结果项的列表
     *
     * @return 结果节点项列表
     */
    protected abstract Optional<List<ResultItem>> getResultItemList();

    /**
     * 获取数据项树节点列表
     *
     * @return 树节点项列表
     */
    protected Optional<List<TreeNodeItem>> getDataGradeItemList() {
        // The default supplies no data-grade items. getDataGradeItemTreeNodeCache then only
        // records the DG category and stores nothing for the data-grade lists.
        return Optional.empty();
    }

    /**
     * 外部依赖的函数编号
     *
     * @return 外部依赖的函数编号集合
     */
    protected Set<String> getExtFuncTypeNumbers() {
        // Passed as is to FormulaDataServiceHelper.getFuncList together with the names below;
        // subclasses return a set to widen the function list.
        return null;
    }

    /**
     * 外部依赖的函数名称
     *
     * @return 外部依赖的函数名称
     */
    protected Set<String> getExtFuncTypeNames() {
        // Companion to getExtFuncTypeNumbers, passed in the same call when the function list is
        // loaded.
        return null;
    }

    /**
     * 获得原始的公式表达式
     *
     * @return 实际的公式表达式
     */
    protected String getOriginalExp() {
        // The model cache is updated before originalexp is read. The empty check, preview and
        // format all take their text through this method.
        this.getModel().updateCache();
        return (String) this.getModel().getValue("originalexp");
    }

    /**
     * 获取原始公式的显示exp
     *
     * @return 原始公式的显示exp
     */
    protected String getShowFormulaByUniqueCodeExp() {
        // Builds the display text from the stored uniquecodeexp. The expression is split into
        // nodes, each unique code is replaced by a display name from the cached function,
        // data-grade and calc-item maps plus the entity, and the result is formatted.
        String uniqueCodeExp = (String) this.getModel().getValue("uniquecodeexp");

        FormulaSplitHelper splitHelper = new FormulaSplitHelper();
        List<OriginalNode> splitNodes = splitHelper.getOriginalNodes(uniqueCodeExp, null);
        Map<String, String> uniqueCodeDisplayNameMap = getUniqueCodeToDisplayNameMap();
        String formulaExp = FormulaFormatService.formatFormulaExp(
            FormulaReplaceHelper.transfer(splitNodes, uniqueCodeDisplayNameMap), this.getView());
        // The rebuilt text is written back to originalexp and its biz-changed flag is cleared. A
        // page that only regenerated its display text therefore does not report an unsaved edit.
        IDataEntityProperty originalExpProp = this.getModel().getProperty("originalexp");
        this.getModel().setValue("originalexp", formulaExp);
        this.getModel().getDataEntity().getDataEntityState()
            .setBizChanged(originalExpProp.getOrdinal(), false);

        return formulaExp;
    }

    /**
     * 获取唯一编码转显示名称映射map
     *
     * @return 唯一编码转显示名称映射map
     */
    private Map<String, String> getUniqueCodeToDisplayNameMap() {
        // The three maps come from the shared page cache, so display names exist only for items
        // that the tree-loading steps already stored there.
        Map<String, FunctionItem> functionItems = FormulaCacheUtils.getMapCustValueFromFormulaPageCache(
            this.getView(), "formula_fuc_map_cache_key", FunctionItem.class);
        Map<String, DataGradeItem> dataGradeItems = FormulaCacheUtils.getMapCustValueFromFormulaPageCache(
            this.getView(), "formula_data_grade_map_cache_key", DataGradeItem.class);
        Map<String, CalItem> calItems =
            FormulaCacheUtils.getMapCustValueFromFormulaPageCache(this.getView(),
                "formula_cal_item_map_cache_key", CalItem.class);
        return FormulaReplaceHelper.getUniqueCodeToDisplayNameMap(this.getModel().getDataEntity(true),
            functionItems.values(), dataGradeItems.values(), calItems.values());
    }

    /**
     * 初始化加工项树的结果
     *
     * @param treeNodeCacheList 树节点缓存
     * @param isUpdateCache     是否更新缓存
     */
    @SuppressWarnings("unchecked")
    protected void initItemTree(List<TreeNodeItem> treeNodeCacheList,
        boolean isUpdateCache) {
        // The tree is cleared before adding, and also when nothing loads. A call with an empty
        // list therefore leaves the tree empty instead of keeping stale items.
        Optional<List<TreeNode>> optionalTreeNodes =
            FormulaTreeNodeUtils.loadTreeNodeItemList(treeNodeCacheList);
        TreeView treeView = this.getView().getControl(ITEMTREEVIEW);
        if (optionalTreeNodes.isPresent()) {
            List<TreeNode> treeNodes = optionalTreeNodes.get();
            LOGGER.info("initItemTree_size_is_{},isUpdateCache = {}", treeNodes.size(),
                isUpdateCache);
            treeView.deleteAllNodes();
            treeView.addNodes(treeNodes);
        } else {
            treeView.deleteAllNodes();
        }

        // Only with isUpdateCache do the new items reach the shared cache. The category set is
        // read back and unioned, so categories stored by the function or data-grade trees are
        // kept.
        if (isUpdateCache) {
            Map<String, Object> tempMap = Maps.newHashMapWithExpectedSize(3);
            Set<String> itemCategorySet = new HashSet<>(
                    FormulaCacheUtils.getListBaseValueFromFormulaPageCache(this.getView(),
                            "formula_item_category_set_cache_key", String.class));
            tempMap.put("formula_cal_item_map_cache_key",
                FormulaUtils.itemListToMap(treeNodeCacheList));
            tempMap.put("formula_cal_item_tree_node_cache_key", treeNodeCacheList);
            // Only CalItem entries go into the id-keyed map. Collectors.toMap throws
            // IllegalStateException if two of them share an id, and that exception reaches the
            // caller.
            tempMap.put("formula_cal_item_node_id_cache_key",
                treeNodeCacheList.stream().filter(item -> item instanceof CalItem)
                        .collect(Collectors.toMap(Item::getId, item -> item)));
            itemCategorySet.addAll(FormulaUtils.getItemCategorySet(treeNodeCacheList));
            tempMap.put("formula_item_category_set_cache_key", itemCategorySet);

            // The merged cache is written first, and then the editor gets a refreshed key computed
            // from it, so the editor learns the new items after they are stored.
            updateFormulaAllCacheMap(tempMap);
            refreshFormulaEdit();
        }
    }

    /**
     * 初始化数据项树的结果
     *
     * @param treeNodeCacheList 树节点缓存
     * @param isUpdateCache     是否更新缓存
     */
    @SuppressWarnings("unchecked")
    protected void initDataGradeTree(List<TreeNodeItem> treeNodeCacheList,
        boolean isUpdateCache) {
        // A null list does nothing at all, so the tree and the cache keep whatever they held.
        if (Objects.nonNull(treeNodeCacheList)) {
            LOGGER.info("initDataGradeTree_size_is_{},isUpdateCache = {}",
                treeNodeCacheList.size(), isUpdateCache);
            // The root item is appended to the filtered list, and the first loaded node is treated
            // as that root. The old root is deleted by id before adding, and the new subtree is
            // added only when the root has children. With no data-grade children the root
            // disappears from the tree.
            List<TreeNodeItem> dataGradeTreeItemList = FormulaUtils.getDataGradeTreeItemList(treeNodeCacheList);

            TreeView treeView = this.getView().getControl(FUNCTREE);
            TreeNodeItem rootItem = getDataGradeRootItem();
            dataGradeTreeItemList.add(rootItem);
            Optional<List<TreeNode>> optionalTreeNodes =
                FormulaTreeNodeUtils.loadTreeNodeItemList(dataGradeTreeItemList);
            if (optionalTreeNodes.isPresent()) {
                List<TreeNode> treeNodes = optionalTreeNodes.get();
                treeView.deleteNode(rootItem.getId());
                TreeNode treeNode = treeNodes.get(0);
                if (Objects.nonNull(treeNode.getChildren()) && !treeNode.getChildren().isEmpty()) {
                    LOGGER.info("addDataGradeNode_size_is_{},isUpdateCache = {}",
                        treeNode.getChildren().size(), isUpdateCache);
                    treeView.addNodes(treeNodes);
                }
            }

            // Same merge-then-refresh sequence as the item tree, but under the data-grade keys.
            // The full input list is stored, not only the filtered tree items.
            if (isUpdateCache) {
                Map<String, Object> tempMap = Maps.newHashMapWithExpectedSize(3);
                Set<String> itemCategorySet = new HashSet<>(
                        FormulaCacheUtils.getListBaseValueFromFormulaPageCache(this.getView(),
                                "formula_item_category_set_cache_key", String.class));
                tempMap.put("formula_data_grade_map_cache_key",
                    FormulaUtils.itemListToMap(treeNodeCacheList));
                tempMap.put("formula_data_grade_tree_node_cache_key",
                    treeNodeCacheList);
                itemCategorySet.addAll(FormulaUtils.getItemCategorySet(treeNodeCacheList));
                tempMap.put("formula_item_category_set_cache_key", itemCategorySet);

                updateFormulaAllCacheMap(tempMap);
                refreshFormulaEdit();
            }
        }
    }

    /**
     * 初始化结果项缓存
     *
     * @param resultItemList 配置结果项
     * @param isUpdateCache  是否更新缓存
     */
    @SuppressWarnings("unchecked")
    protected void initResultItemCache(List<ResultItem> resultItemList,
        boolean isUpdateCache) {
        // Ids recorded by an earlier successful call, or null on the first call.
        List<String> resultItemIds = FormulaCacheUtils.getValueFromPageCache(this.getView(),
            CACHE_INIT_RESULT_ITEM_ID_KEY, List.class);
        if (Objects.nonNull(resultItemList)) {
            LOGGER.info("initResultItemCache_size_is_{},isUpdateCache = {}", resultItemList.size(),
                isUpdateCache);
            // If the model has no resultitem property, the method returns before touching the
            // cache manager or the page cache, even when isUpdateCache is true.
            BasedataProp property = (BasedataProp) this.getModel().getProperty("resultitem");
            int size = resultItemList.size();
            List<DynamicObject> resultList = new ArrayList<>(size);
            if (Objects.isNull(property)) {
                return;
            }
            IDataEntityType dynamicObjectType = property.getComplexType();
            DataEntityCacheManager cacheManager = new DataEntityCacheManager(dynamicObjectType);
            // Skips the rebuild when the cache manager still holds an entry for every id recorded
            // by an earlier call.
            if (Objects.nonNull(resultItemIds) && cacheManager.get(resultItemIds.toArray())
                .keySet().containsAll(resultItemIds)) {
                return;
            }
            List<String> resultTmpIds = new ArrayList<>(size);
            // Entries may be Maps, as read back from the page cache, or ResultItem objects.
            // Anything else is dropped, and so is any item whose unique code is empty or "0".
            for (Object resultItemObj : resultItemList) {
                convertObjToResultItem(resultItemObj).ifPresent(resultItem -> {
                    String uniqueCode = resultItem.getUniqueCode();
                    if (HRStringUtils.isNotEmpty(uniqueCode) && !"0".equals(uniqueCode)) {
                        String id = resultItem.getId();
                        DynamicObject data = new DynamicObject(
                            (DynamicObjectType) dynamicObjectType);
                        data.set("id", id);
                        resultTmpIds.add(id);
                        data.set("name", resultItem.getName());
                        data.set("itemcategory", resultItem.getItemCategory());
                        // The unique code fills both number and uniquecode. issubsectionitem
                        // becomes "1" for a cal-proportion item and "0" otherwise.
                        data.set("number", uniqueCode);
                        data.set("uniquecode", uniqueCode);
                        data.set("datatype", resultItem.getDataType().name());
                        data.set("datalength", resultItem.getDataLength());
                        data.set("scale", resultItem.getScale());
                        data.set("issubsectionitem",
                            resultItem.isCalProportionItem() ? "1" : "0");
                        data.set("entitynumber", resultItem.getEntityNumber());
                        data.set("propertyfield", resultItem.getPropertyField());
                        // Marking the object as loaded from the database lets the resultitem field
                        // treat these in-memory rows as existing basedata.
                        data.getDataEntityState().setFromDatabase(true);
                        resultList.add(data);
                    }
                });
            }
            // The id list is replaced only when at least one object was built. An input with every
            // item filtered out keeps the earlier ids.
            if (!resultList.isEmpty()) {
                cacheManager.put(resultList.toArray());
                FormulaCacheUtils.putValueIntoPageCache(this.getView(),
                    CACHE_INIT_RESULT_ITEM_ID_KEY, resultTmpIds);
            }
            // The cached list and map are built from the full input list, including entries
            // skipped above.
            if (isUpdateCache) {
                Map<String, Object> tempMap = new HashMap<>(2);
                tempMap.put("formula_result_item_map_cache_key",
                    FormulaUtils.itemListToMap(new ArrayList<>(resultItemList)));
                tempMap.put("formula_result_item_list_cache_key", resultItemList);

                updateFormulaAllCacheMap(tempMap);
                refreshFormulaEdit();
            }
        }
    }

    /**
     * 获取公式解析服务
     *
     * @return 公式解析服务
     */
    protected FormulaParseService getFormulaParseService() {
        // Both checkExp and checkAndParseExpBeforeSave obtain their parser here, so a subclass can
        // override this one method to change parsing for grammar checks and saves.
        return new FormulaParseService();
    }

    /**
     * 解析公式后设置模型值
     *
     * @param formulaInfo 解析后的公式信息
     */
    protected void afterSettingParseModelValue(FormulaInfo formulaInfo) {
    }

    /**
     * 设置公式控件值
     *
     * @param originalExp 原始表达式
     */
    protected void setFormulaEditorValue(final String originalExp) {
        // The date field is the current time, so two payloads that carry the same value still
        // differ from each other.
        CustomControl formulaEditor = this.getView().getControl(FORMULAEDITOR);
        Map<String, Object> data = new HashMap<>(3);
        data.put("method", "setValue");
        data.put("value", originalExp);
        data.put("date", String.valueOf(System.currentTimeMillis()));
        formulaEditor.setData(data);
    }

    /**
     * After the click listeners are added, the resultitem control is replaced by a
     * FormulaResultItemEdit copy and registered in the view's control index.
     */
    @Override
    public void registerListener(EventObject eventObject) {
        try {
            super.registerListener(eventObject);
            this.addClickListeners(BTNKEYARRAY);

            createDynamicBaseDataEdit().ifPresent(item -> {
                List<Control> items = new ArrayList<>(1);
                items.add(item);
                this.getView().createControlIndex(items);
            });
        } catch (Exception exception) {
            LOGGER.error("error_", exception);
        }
    }

    @Override
    public void initialize() {
        try {
            super.initialize();

            // isUpdateCache is false here because getResultItemCache already stored the lists, and
            // the editor is not initialised yet.
            initResultItemCache(getResultItemCache(), false);
        } catch (Exception exception) {
            LOGGER.error("error_", exception);
        }
    }

    @Override
    public void beforeBindData(EventObject eventObject) {
        try {
            super.beforeBindData(eventObject);

            // Each tree is filled from the page cache, or from the subclass when the cache is
            // empty. No refresh is sent because afterBindData initialises the editor from the
            // merged cache.
            initTree("formula_fuc_tree_node_cache_key");
            initTree("formula_cal_item_tree_node_cache_key");
            initTree("formula_data_grade_tree_node_cache_key");
        } catch (Exception exception) {
            LOGGER.error("error_", exception);
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public void afterBindData(EventObject eventObject) {
        try {
            super.afterBindData(eventObject);
            // This relies on beforeBindData having filled the cache, since the editor key is
            // computed from the merged map.
            initFormulaEditor(getFormulaAllCacheMap());

            showToolBtn();

            Container baseInfo = this.getView().getControl(CONTROL_FS_BASE_INFO);
            // In view status the base-info group is collapsed and the operator panel is hidden.
            // The "more" panel always starts hidden, with show_more visible.
            boolean viewStatus = FormulaViewServiceHelper.isViewStatus(this.getView());
            baseInfo.setCollapse(viewStatus);
            this.getView().setVisible(!viewStatus, CONTROL_OPER_PANEL);
            // 设置操作符号更多面板隐藏
            this.getView().setVisible(Boolean.FALSE, CONTROL_OPERATOR_MORE);
            // 设置显示更多按钮显示
            this.getView().setVisible(Boolean.TRUE, "show_more");
            // 设置收起更多按钮隐藏
            this.getView().setVisible(Boolean.FALSE, "hide_more");
        } catch (Exception exception) {
            LOGGER.error("error_", exception);
        }
    }

    @Override
    public void click(EventObject evt) {
        try {
            super.click(evt);
            Control control = (Control) evt.getSource();
            String key = control.getKey();
            // Keys with any of these prefixes are forwarded to the editor as text insertions. A
            // key can both insert text and also match the toggle checks below.
            if (key.startsWith("num_") || key.startsWith("op_") || key.startsWith("oper_")
                || key.startsWith("condition_") || key.startsWith("complex_")
                || key.startsWith("type_") || key.startsWith("invoke_")) {

                addOperationToEditor(key);
            }
            //操作面板-收起更多与展开更多按钮样式切换
            if ("show_more".equals(key)) {
                // 设置操作符号更多面板显示
                this.getView().setVisible(Boolean.TRUE, CONTROL_OPERATOR_MORE);
                // 设置显示更多按钮隐藏
                this.getView().setVisible(Boolean.FALSE, "show_more");
                // 设置收起更多按钮显示
                this.getView().setVisible(Boolean.TRUE, "hide_more");
            } else if ("hide_more".equals(key)) {
                // 设置操作符号更多面板隐藏
                this.getView().setVisible(Boolean.FALSE, CONTROL_OPERATOR_MORE);
                // 设置收起更多按钮隐藏
                this.getView().setVisible(Boolean.FALSE, "hide_more");
                // 设置显示更多按钮显示
                this.getView().setVisible(Boolean.TRUE, "show_more");
            }
        } catch (Exception e) {
            LOGGER.error("error_", e);
        }
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        try {
            super.beforeItemClick(evt);

            // Every save-type key runs the same gate. An empty expression cancels the click and
            // skips parsing, so only one message appears. Otherwise a failed parse cancels the
            // click.
            String operationKey = evt.getOperationKey();
            if (HRStringUtils.isNotEmpty(operationKey)) {
                switch (operationKey) {
                    case "save":
                    case "submit":
                    case "saveandnew":
                    case "confirmchange":
                    case "confirmchangenoaudit":
                        if (refreshCacheAndCheckFormulaIsEmpty()) {
                            evt.setCancel(true);
                            break;
                        }
                        if (!checkAndParseExpBeforeSave()) {
                            evt.setCancel(true);
                        }
                        break;
                    default:
                }
            }
        } catch (Exception exception) {
            LOGGER.error("error_", exception);
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        try {
            super.beforeDoOperation(args);

            // Preview opens a modal page with the current text. Format and grammar check first
            // reject an empty expression, then act. Their helpers return true on every path, so
            // the operation itself is always cancelled and only page-side effects remain.
            FormOperate operate = (FormOperate) args.getSource();
            switch (operate.getOperateKey()) {
                case FORMULAPREVIEW:
                    openFormulaExamplePage("hbp_formulapreview", ShowType.Modal,
                        getOriginalExp());
                    args.setCancel(true);
                    break;
                case FORMULAFORMAT:
                    if (refreshCacheAndCheckFormulaIsEmpty()) {
                        args.setCancel(true);
                        break;
                    }
                    if (formatFormulaExp()) {
                        args.setCancel(true);
                    }
                    break;
                case GRAMMAR_CHECK:
                    if (refreshCacheAndCheckFormulaIsEmpty()) {
                        args.setCancel(true);
                        break;
                    }
                    if (checkExp()) {
                        args.setCancel(true);
                    }
                    break;
                default:
            }
        } catch (Exception exception) {
            LOGGER.error("error_", exception);
        }
    }

    @Override
    @ExcludeFromJacocoGeneratedReport
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        try {
            super.afterDoOperation(args);
            FormOperate operate = (FormOperate) args.getSource();
            switch (operate.getOperateKey()) {
                // unsubmit makes the editor editable again, shows the check and format buttons,
                // and clears the pageStatus cache entry that submit set.
                case "unsubmit":
                    setFormulaEditorReadOnly(false);
                    this.getView().setVisible(Boolean.TRUE, BTN_GRAMMAR_CHECK, BTN_FORMAT);
                    // 重置status值
                    this.getPageCache().remove("pageStatus");
                    break;
                case "submit":
                case "confirmchange":
                case "confirmchangenoaudit":
                    // A failed submit or confirm returns early and leaves the editor editable.
                    if (!args.getOperationResult().isSuccess()) {
                        return;
                    }
                    setFormulaEditorReadOnly(true);
                    this.getView().setVisible(Boolean.FALSE, BTN_GRAMMAR_CHECK, BTN_FORMAT);
                    // 设置页面状态
                    this.getPageCache().put("pageStatus", "view");
                    break;
                // refresh clears the description and re-derives the editor text from
                // uniquecodeexp, because the reloaded originalexp may not match the stored
                // unique-code form.
                case "refresh":
                    Html html = this.getView().getControl(DESCHTML);
                    html.setConent(null);
                    setFormulaEditorValue(getShowFormulaByUniqueCodeExp());
                    break;
                case "new":
                    // A new record starts the editor on an empty string.
                    setFormulaEditorValue("");
                    break;
                default:
            }
        } catch (Exception exception) {
            LOGGER.error("error_", exception);
        }
    }

    /**
     * 自定义事件
     *
     * @param eventArgs 事件参数
     */
    @SuppressWarnings({"unused", "UnstableApiUsage"})
    @Override
    public void customEvent(CustomEventArgs eventArgs) {
        // Only events keyed by the editor are handled; the event arguments are taken as the
        // editor's full current text.
        try {
            String key = eventArgs.getKey();
            String args = eventArgs.getEventArgs();
            if (FORMULAEDITOR.equals(key)) {
                updateOriginalExp(args);
            }
        } catch (Exception exception) {
            LOGGER.error("error_", exception);
        }
    }

    /**
     * 创建动态基础数据编辑
     *
     * @return 公式结果项基础数据编辑
     */
    private Optional<FormulaResultItemEdit> createDynamicBaseDataEdit() {
        // The copy takes the view, model, display and search properties, layout id, key and lock
        // of the existing control. A control that is already a FormulaResultItemEdit is left
        // alone, so repeated registration does not wrap it again.
        if (Objects.nonNull(this.getView())) {
            BasedataEdit resultItemControl = this.getView().getControl("resultitem");
            if (Objects.nonNull(resultItemControl)
                && !(resultItemControl instanceof FormulaResultItemEdit)) {
                FormulaResultItemEdit resultItemEdit = new FormulaResultItemEdit();
                resultItemEdit.setView(resultItemControl.getView());
                resultItemEdit.setModel(resultItemControl.getModel());
                resultItemEdit.setDisplayProp(resultItemControl.getDisplayProp());
                resultItemEdit.setEditSearchProp(resultItemControl.getEditSearchProp());
                resultItemEdit.setLayoutId(resultItemControl.getLayoutId());
                resultItemEdit.setKey(resultItemControl.getKey());
                resultItemEdit.setLock(resultItemControl.getLock());
                return Optional.of(resultItemEdit);
            }
        }
        return Optional.empty();
    }

    /**
     * 初始化公式控件
     *
     * @param dataMap 数据对象
     */
    private void initFormulaEditor(final Map<String, Object> dataMap) {
        // The editor key comes from the merged cache map passed in. The initial text is the
        // display form, and if building it throws, the error is logged with the primary key and
        // the raw originalexp is used instead.
        CustomControl formulaeditor = this.getView().getControl(FORMULAEDITOR);
        Map<String, Object> data = new HashMap<>(16);
        data.put("key", FormulaDataServiceHelper.getEditorKey(this.getView(), dataMap));
        String showValue = null;
        try {
            showValue = getShowFormulaByUniqueCodeExp();
        } catch (Exception e) {
            LOGGER.error(String.format(Locale.ROOT, "translate_lang_error_id_is_%1$s",
                this.getModel().getDataEntity().getPkValue()), e);
            showValue = getOriginalExp();
        }
        data.put("value", showValue);
        if (FormulaViewServiceHelper.isViewStatus(this.getView())) {
            // This is the same "nocursor" value that setFormulaEditorReadOnly sends when locking
            // the editor.
            data.put("readOnly", "nocursor");
        }
        data.put("method", "init");
        data.put("date", String.valueOf(System.currentTimeMillis()));
        formulaeditor.setData(data);
    }

    /**
     * 初始化函数树
     *
     * @param treeNodeCacheList 树节点缓存
     * @param isUpdateCache     是否更新缓存
     */
    @SuppressWarnings("unchecked")
    protected void initFuncTree(List<TreeNodeItem> treeNodeCacheList, boolean isUpdateCache) {
        // The function root item is appended to the caller's list itself, so with isUpdateCache
        // the cached list also contains that root.
        if (Objects.nonNull(treeNodeCacheList)) {
            LOGGER.info("initFuncTree_size_is_{},isUpdateCache = {}", treeNodeCacheList.size(),
                isUpdateCache);
            treeNodeCacheList.add(FormulaTreeNodeUtils.getFunctionRootItem());
            FormulaTreeNodeUtils.loadTreeNodeItemList(treeNodeCacheList).ifPresent(treeNodes -> {
                TreeView treeView = this.getView().getControl(FUNCTREE);
                // The node with id FC is deleted before adding, so a repeated load replaces the
                // function subtree instead of duplicating it.
                treeView.deleteNode("FC");
                treeView.addNodes(treeNodes);
            });

            if (isUpdateCache) {
                Map<String, Object> tempMap = Maps.newHashMapWithExpectedSize(3);
                Set<String> itemCategorySet = new HashSet<>(
                        FormulaCacheUtils.getListBaseValueFromFormulaPageCache(this.getView(),
                                "formula_item_category_set_cache_key", String.class));
                tempMap.put("formula_fuc_tree_node_cache_key", treeNodeCacheList);
                tempMap.put("formula_fuc_map_cache_key",
                    FormulaUtils.itemListToMap(treeNodeCacheList));
                itemCategorySet.addAll(FormulaUtils.getItemCategorySet(treeNodeCacheList));
                tempMap.put("formula_item_category_set_cache_key", itemCategorySet);

                updateFormulaAllCacheMap(tempMap);
                refreshFormulaEdit();
            }
        }
    }

    /**
     * Each case fills the tree from its cache getter and passes isUpdateCache as false, because
     * those getters already write to the cache. A null or unknown key does nothing.
     */
    public void initTree(String key) {
        if (Objects.isNull(key)) {
            return;
        }
        switch (key) {
            case "formula_fuc_tree_node_cache_key":
                initFuncTree(getFunctionTreeNodeCache(), false);
                break;
            case "formula_cal_item_tree_node_cache_key":
                initItemTree(getCalItemTreeNodeCache(), false);
                break;
            case "formula_data_grade_tree_node_cache_key":
                initDataGradeTree(getDataGradeItemTreeNodeCache(), false);
                break;
            default:
        }
    }

    /**
     * 添加操作到编辑器
     *
     * @param key 操作符key
     */
    private void addOperationToEditor(final String key) {
        // The text comes from FormulaOperatorUtils. condition_, complex_ and type_ values get a
        // space on each side, and condition_result also gets "= " appended after that. For a value
        // V, condition_result sends " V = ", and an op_ key sends "V ".
        CustomControl formulaEditor = this.getView().getControl(FORMULAEDITOR);
        Map<String, String> data = new HashMap<>(16);
        data.put("method", "insertValue");
        String value = FormulaOperatorUtils.getOperatorValue(key);
        if (key.startsWith("condition_") || key.startsWith("complex_")
            || key.startsWith("type_")) {
            value += " ";
            value = " " + value;
            if (HRStringUtils.equals(key, "condition_result")) {
                value += "= ";
            }
        }
        if (key.startsWith("op_")) {
            value += " ";
        }
        data.put("value", value);
        data.put("date", String.valueOf(System.currentTimeMillis()));
        formulaEditor.setData(data);
    }

    /**
     * 设置公式控件只读状态
     *
     * @param readOnly 是否只读
     */
    @ExcludeFromJacocoGeneratedReport
    private void setFormulaEditorReadOnly(boolean readOnly) {
        // Locking sends the string "nocursor" and unlocking sends the boolean false, so the editor
        // receives a different value type in each case.
        CustomControl formulaEditor = this.getView().getControl(FORMULAEDITOR);
        Map<String, Object> data = new HashMap<>(3);
        data.put("method", "setReadOnly");
        if (readOnly) {
            data.put("readOnly", "nocursor");
        } else {
            data.put("readOnly", false);
        }
        data.put("date", String.valueOf(System.currentTimeMillis()));
        formulaEditor.setData(data);
    }

    /**
     * setValue runs only when the text differs from the stored value, so an editor report that
     * repeats the stored value does not touch the model.
     */
    private void updateOriginalExp(String args) {
        // 更新控件内容到实体
        String originalExp = (String) this.getModel().getValue("originalexp");
        if (!HRStringUtils.equals(originalExp, args)) {
            this.getModel().setValue("originalexp", args);
        }
    }

    /**
     * 检查表达式
     *
     * @return true为验证通过false为验证失败
     */
    private boolean checkExp() {
        // The parse uses formula id 0 because nothing is saved here. A KDBizException shows its
        // own message, or a fallback when that is null, and any other exception shows the
        // fallback. The method returns true in every case.
        FormulaParseService formulaParse = getFormulaParseService();
        try {
            formulaParse.parseFormula(this.getModel().getDataEntity(), 0, this.getView());
            this.getView().showSuccessNotification(ResManager
                .loadKDString("语法校验成功。", "FormulaSettingEdit_1", "hrmp-hbp-formplugin"));
        } catch (KDBizException kdBizException) {
            LOGGER.error("checkExp_error:", kdBizException);
            String msg = kdBizException.getMessage();
            if (msg == null) {
                msg = ResManager.loadKDString("公式语法不正确。", "FormulaSettingEdit_2", "hrmp-hbp-formplugin");
            }
            this.getView().showTipNotification(msg);
        } catch (Exception e1) {
            LOGGER.error("checkExp_error:", e1);
            String msg = ResManager.loadKDString("公式语法不正确。", "FormulaSettingEdit_2", "hrmp-hbp-formplugin");
            this.getView().showTipNotification(msg);
        }
        return true;
    }

    /**
     * 保存前检查表达式
     *
     * @return true为验证通过false为验证失败
     */
    @ExcludeFromJacocoGeneratedReport
    protected boolean checkAndParseExpBeforeSave() {
        // The formula id is boid, unless boid is 0. In that case a new id is generated for
        // hbp_formulatpl, written into the model's id field and used for the parse. With boid
        // 12345 the parse uses 12345 and id stays unchanged.
        boolean checkSuccess = true;
        FormulaParseService formulaParse = getFormulaParseService();
        try {
            long formulaId = 0;
            // If boid is null the cast throws, and the generic catch turns that into the fallback
            // message and a false result.
            long boId = (long) this.getModel().getValue("boid");
            if (boId == 0) {
                long id = ORM.create().genLongId("hbp_formulatpl");
                this.getModel().setValue("id", id);
                formulaId = id;
            } else {
                formulaId = boId;
            }
            FormulaInfo formulaInfo =
                formulaParse.parseFormula(this.getModel().getDataEntity(), formulaId, this.getView());
            // The model is updated only when parsing succeeds. On failure the earlier executeexp
            // and dependency fields stay as they were.
            setFormulaSaveValue(formulaInfo);
        } catch (KDBizException kdBizException) {
            LOGGER.error("checkExp_error:", kdBizException);
            String msg = kdBizException.getMessage();
            if (msg == null) {
                msg = ResManager.loadKDString("公式语法不正确。", "FormulaSettingEdit_2", "hrmp-hbp-formplugin");
            }
            // Errors go through showErrorMsg so a subclass can redirect them. A false result makes
            // beforeItemClick cancel the save.
            showErrorMsg(msg);
            checkSuccess = false;
        } catch (Exception e1) {
            LOGGER.error("checkExp_error:", e1);
            String msg = ResManager.loadKDString("公式语法不正确。", "FormulaSettingEdit_2", "hrmp-hbp-formplugin");
            showErrorMsg(msg);
            checkSuccess = false;
        }
        return checkSuccess;
    }

    /**
     * 设置保存时的公式属性
     *
     * @param formulaInfo 公式解析信息
     */
    @ExcludeFromJacocoGeneratedReport
    private void setFormulaSaveValue(FormulaInfo formulaInfo) {
        // All derived fields are written between beginInit and endInit. The subclass hook runs
        // only after endInit, with the same parse result.
        this.getModel().beginInit();
        // 设置执行表达式
        this.getModel().setValue("executeexp", formulaInfo.getExecuteCode());
        // The unique-code and original forms both come from the parser, so the stored display text
        // becomes the parser's form rather than the raw editor input.
        this.getModel().setValue("uniquecodeexp", formulaInfo.getUniqueKeyCode());
        this.getModel().setValue("originalexp", formulaInfo.getOriginalCode());
        this.getModel().setValue("isdraft", Boolean.FALSE);
        // Each dependency field is a comma-joined list. For the map-based groups, only the map
        // keys, which are unique codes, are stored.
        this.getModel().setValue("dependentfunc",
            FormulaListUtils.join(formulaInfo.getFcUniqueCodeSet(), ","));
        this.getModel().setValue("dependentcalitem",
            FormulaListUtils.join(formulaInfo.getCalUniqueCodeKeyMap().keySet(), ","));
        this.getModel().setValue("dependentcustitem",
            FormulaListUtils.join(formulaInfo.getCalCustomUniqueCodeSet(), ","));
        this.getModel().setValue("dependentcalitemforfunc",
            FormulaListUtils.join(formulaInfo.getCalForFuncUniqueCodeKeyMap().keySet(), ","));
        this.getModel().setValue("dependentcalitemfordg",
            FormulaListUtils.join(formulaInfo.getCalForDataGradeUniqueCodeKeyMap().keySet(), ","));
        this.getModel().setValue("dependentdatagrade",
            FormulaListUtils.join(formulaInfo.getDataGradeUniqueCodeSet(), ","));
        this.getModel().setValue("dependentbasedata",
            FormulaListUtils.join(formulaInfo.getBaseDataUniqueCodeSet(), ","));
        this.getModel().setValue("dependentenum",
            FormulaListUtils.join(formulaInfo.getEnumUniqueCodeSet(), ","));
        this.getModel().setValue("resultitemcategory",
            formulaInfo.getResultItem().getItemCategory());
        this.getModel().setValue("resultitemuniquecode",
            formulaInfo.getResultItem().getUniqueCode());
        this.getModel().setValue("resultitemdatatype",
            formulaInfo.getResultItem().getDataType().name());
        this.getModel().setValue("resultitemdatalength",
            formulaInfo.getResultItem().getDataLength());
        this.getModel().setValue("resultitemscale", formulaInfo.getResultItem().getScale());
        // Output calc items and custom output items are merged in a HashSet, so a code in both
        // appears once and the joined order is not fixed.
        Set<String> outputItemCodeSet = Sets.newHashSetWithExpectedSize(16);
        outputItemCodeSet.addAll(formulaInfo.getOutputCalItemMap().keySet());
        outputItemCodeSet.addAll(formulaInfo.getOutputCustomCalItemMap().keySet());
        this.getModel().setValue("exportitem", FormulaListUtils.join(outputItemCodeSet, ","));
        this.getModel().endInit();
        afterSettingParseModelValue(formulaInfo);
    }

    /**
     * 格式化公式表达式
     */
    private boolean formatFormulaExp() {
        // A failure shows the exception's own message as a tip. Both paths return true, which
        // beforeDoOperation uses to cancel the format operation.
        try {
            String formulaInfo = FormulaFormatService.formatFormulaExp(getOriginalExp(), this.getView());
            setFormulaEditorValue(formulaInfo);
            this.getView().showSuccessNotification(ResManager
                .loadKDString("公式格式化成功。", "FormulaSettingEdit_4", "hrmp-hbp-formplugin"));

        } catch (Exception e1) {
            LOGGER.error("formatFormulaExp_error:", e1);
            this.getView().showTipNotification(e1.getMessage());

        }
        return true;
    }

    /**
     * 打开公式基础范例页面
     *
     * @param formId 表单id
     * @param type   打开方式
     * @param args   参数
     */
    private void openFormulaExamplePage(String formId, ShowType type, String args) {
        // The preview gets the current text as content and editor keys computed with a null map,
        // not from the page's merged cache.
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(formId);
        showParameter.getOpenStyle().setShowType(type);
        showParameter.setCustomParam("content", args);
        showParameter.setCustomParam("keys",
            FormulaDataServiceHelper.getEditorKey(this.getView(), null));
        this.getView().showForm(showParameter);
    }

    /**
     * Maps are converted into ResultItem objects, and ResultItem instances pass through unchanged.
     * Null or any other type gives an empty Optional, so callers simply skip that entry.
     */
    private static Optional<ResultItem> convertObjToResultItem(Object obj) {
        if (Objects.nonNull(obj)) {
            ResultItem nodeItem = null;
            if (obj instanceof Map) {
                nodeItem = FormulaUtils.convertMapToObject((Map<String, Object>) obj, ResultItem.class);
            }
            if (obj instanceof ResultItem) {
                nodeItem = (ResultItem) obj;
            }
            return Optional.ofNullable(nodeItem);
        }
        return Optional.empty();
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> getFormulaAllCacheMap() {
        // A missing cache gives a fresh empty map. Nothing is stored until
        // updateFormulaAllCacheMap writes it back.
        Map<String, Object> cacheMap = FormulaCacheUtils.getValueFromPageCache(this.getView(),
            "hbp_formula_cache_key", Map.class);
        if (Objects.isNull(cacheMap)) {
            cacheMap = new HashMap<>(16);
        }
        return cacheMap;
    }

    /**
     * 更新公式缓存cache
     */
    @SuppressWarnings("unchecked")
    public void updateFormulaAllCacheMap(Map<String, Object> updateMap) {
        // The read-merge-write runs under a distributed lock named from the page id, so two
        // updates on the same page do not drop each other's keys. Later values win, so {a=1, b=2}
        // merged with {b=3} becomes {a=1, b=3}.
        try (DLock lock = DLock.create("HRMP_HBP_FORMULA_" + this.getView().getPageId())) {
            lock.lock();
            Map<String, Object> allCacheMap = getFormulaAllCacheMap();
            allCacheMap.putAll(updateMap);
            FormulaCacheUtils.putValueIntoPageCache(this.getView(),
                "hbp_formula_cache_key", allCacheMap);
        }
    }

    private List<ResultItem> getResultItemCache() {
        // A non-empty cached list is returned as is. Otherwise the subclass list is loaded and
        // cached, and the same list object is filled and returned.
        List<ResultItem> resultItemCache =
            FormulaCacheUtils.getListCustValueFromFormulaPageCache(this.getView(),
                "formula_result_item_list_cache_key", ResultItem.class);

        if (resultItemCache.isEmpty()) {
            Map<String, Object> tempMap = new HashMap<>(2);
            getResultItemList().ifPresent(resultItemList -> {
                if (!CollectionUtils.isEmpty(resultItemList)) {
                    BasedataEdit control = this.getView().getControl("resultitem");
                    String resultItemPropertyName =
                        control.getProperty().getDisplayName().getLocaleValue();
                    // 设置结果项缓存
                    List<TreeNodeItem> sortList = resultItemList.stream()
                        .filter(item -> {
                            try {
                                ResultItem.checkValueIsNull(item, resultItemPropertyName);
                                return true;
                            } catch (Exception exception) {
                                return false;
                            }
                        })
                        .sorted(Comparator.comparing(Item::getUniqueCode))
                        .collect(Collectors.toList());
                    tempMap.put("formula_result_item_map_cache_key",
                        FormulaUtils.itemListToMap(sortList));
                    tempMap.put("formula_result_item_list_cache_key", sortList);
                    // The returned list receives every subclass item, including those dropped
                    // above. initResultItemCache later filters them again by unique code.
                    resultItemCache.addAll(resultItemList);
                }
            });
            // The merge runs even when the subclass supplied nothing; an empty map leaves the
            // cache unchanged.
            updateFormulaAllCacheMap(tempMap);
        }
        return resultItemCache;
    }

    private List<TreeNodeItem> getFunctionTreeNodeCache() {
        // The function list is loaded only when the cache holds none. The FC category is recorded
        // even if no function comes back.
        List<TreeNodeItem> functionNodeCache =
            FormulaCacheUtils.getListCustValueFromFormulaPageCache(this.getView(),
                "formula_fuc_tree_node_cache_key", TreeNodeItem.class);

        if (functionNodeCache.isEmpty()) {
            Map<String, Object> tempMap = Maps.newHashMapWithExpectedSize(3);
            Set<String> itemCategorySet = new HashSet<>(
                    FormulaCacheUtils.getListBaseValueFromFormulaPageCache(this.getView(),
                            "formula_item_category_set_cache_key", String.class));
            itemCategorySet.add("FC");

            // Functions are fetched for the business app of the page's form config, narrowed by
            // the subclass's extra numbers and names.
            String bizAppNumber = this.getView()
                .getFormShowParameter().getFormConfig().getBizAppNumber();

            FormulaDataServiceHelper.getFuncList(bizAppNumber,
                    getExtFuncTypeNumbers(), getExtFuncTypeNames())
                .ifPresent(funcList -> {
                    if (!CollectionUtils.isEmpty(funcList)) {
                        // Functions with an empty or "0" unique code are dropped before they reach
                        // the tree, the map or the returned list.
                        funcList = funcList.stream().filter(
                                item -> HRStringUtils.isNotEmpty(
                                        item.getUniqueCode()) && !"0".equals(
                                        item.getUniqueCode()))
                            .collect(Collectors.toList());
                        tempMap.put("formula_fuc_tree_node_cache_key", funcList);
                        tempMap.put("formula_fuc_map_cache_key",
                            FormulaUtils.itemListToMap(funcList));
                        itemCategorySet.addAll(FormulaUtils.getItemCategorySet(funcList));
                        functionNodeCache.addAll(funcList);
                    }
                });
            tempMap.put("formula_item_category_set_cache_key", itemCategorySet);

            updateFormulaAllCacheMap(tempMap);
        }
        return functionNodeCache;
    }

    @SuppressWarnings("unchecked")
    public List<TreeNodeItem> getCalItemTreeNodeCache() {
        // Same cache-first pattern for the calculation items from getTreeNodeItemList, including
        // the CalItem id map that initItemTree also fills.
        List<TreeNodeItem> calItemNodeCache =
            FormulaCacheUtils.getListCustValueFromFormulaPageCache(this.getView(),
                "formula_cal_item_tree_node_cache_key", TreeNodeItem.class);

        if (calItemNodeCache.isEmpty()) {
            Map<String, Object> tempMap = Maps.newHashMapWithExpectedSize(3);
            Set<String> itemCategorySet = new HashSet<>(
                    FormulaCacheUtils.getListBaseValueFromFormulaPageCache(this.getView(),
                            "formula_item_category_set_cache_key", String.class));
            getTreeNodeItemList().ifPresent(itemList -> {
                if (!CollectionUtils.isEmpty(itemList)) {
                    itemList = itemList.stream().filter(
                            item -> HRStringUtils.isNotEmpty(
                                    item.getUniqueCode()) && !"0".equals(item.getUniqueCode()))
                        .collect(Collectors.toList());
                    tempMap.put("formula_cal_item_tree_node_cache_key", itemList);
                    tempMap.put("formula_cal_item_map_cache_key",
                        FormulaUtils.itemListToMap(itemList));
                    tempMap.put("formula_cal_item_node_id_cache_key",
                        itemList.stream().filter(item -> item instanceof CalItem)
                            .collect(Collectors.toMap(Item::getId, item -> item)));
                    itemCategorySet.addAll(FormulaUtils.getItemCategorySet(itemList));
                    calItemNodeCache.addAll(itemList);
                }
            });
            tempMap.put("formula_item_category_set_cache_key", itemCategorySet);

            updateFormulaAllCacheMap(tempMap);
        }
        return calItemNodeCache;
    }

    private List<TreeNodeItem> getDataGradeItemTreeNodeCache() {
        // Same pattern for data-grade items. The DG category is recorded even when the subclass
        // supplies none.
        List<TreeNodeItem> dataGradeItemNodeCache =
            FormulaCacheUtils.getListCustValueFromFormulaPageCache(this.getView(),
                "formula_data_grade_tree_node_cache_key", TreeNodeItem.class);

        if (dataGradeItemNodeCache.isEmpty()) {
            Map<String, Object> tempMap = Maps.newHashMapWithExpectedSize(3);
            Set<String> itemCategorySet = new HashSet<>(
                    FormulaCacheUtils.getListBaseValueFromFormulaPageCache(this.getView(),
                            "formula_item_category_set_cache_key", String.class));
            itemCategorySet.add("DG");
            getDataGradeItemList().ifPresent(dataGradeItemList -> {
                if (!dataGradeItemList.isEmpty()) {
                    dataGradeItemList = dataGradeItemList.stream().filter(
                            item -> HRStringUtils.isNotEmpty(
                                    item.getUniqueCode()) && !"0".equals(item.getUniqueCode()))
                        .collect(Collectors.toList());
                    tempMap.put("formula_data_grade_map_cache_key",
                        FormulaUtils.itemListToMap(dataGradeItemList));
                    tempMap.put("formula_data_grade_tree_node_cache_key",
                        dataGradeItemList);
                    dataGradeItemNodeCache.addAll(dataGradeItemList);
                    itemCategorySet.addAll(FormulaUtils.getItemCategorySet(dataGradeItemList));
                }
            });
            tempMap.put("formula_item_category_set_cache_key", itemCategorySet);

            updateFormulaAllCacheMap(tempMap);
        }
        return dataGradeItemNodeCache;
    }

    /**
     * 从变更历史打开且非查看状态时，在工具栏插入语法校验、格式化、预览按钮
     */
    protected void showToolBtn() {
        // The three buttons are inserted at toolbar positions 1 to 3 only when the page was opened
        // with fromPage set to fromHisAction and is not in view status. Otherwise they are not
        // created at all.
        String fromPage = (String) this.getView().getFormShowParameter().getCustomParam("fromPage");
        if (HRStringUtils.equals("fromHisAction", fromPage) && !FormulaViewServiceHelper.isViewStatus(this.getView())) {
            Container toolBar = this.getView().getControl("tbmain");
            toolBar.insertControls(1, genGrammarCheckBtn());
            toolBar.insertControls(2, genFormatBtn());
            toolBar.insertControls(3, genPreViewBtn());
        }
    }

    /**
     * 生成语法校验按钮
     *
     * @return 按钮
     */
    private static List<Map<String, Object>> genGrammarCheckBtn() {
        // The operation key makes the button's click arrive in beforeDoOperation as the
        // grammar-check case.
        List<Map<String, Object>> items = Lists.newArrayListWithExpectedSize(1);
        BarItemAp grammarCheckBtn = new BarItemAp();
        grammarCheckBtn.setKey(BTN_GRAMMAR_CHECK);
        grammarCheckBtn.setName(new LocaleString(
            ResManager.loadKDString("语法校验", "FormulaSettingEdit_5", "hrmp-hbp-formplugin")));
        grammarCheckBtn.setOperationKey(GRAMMAR_CHECK);
        items.add(grammarCheckBtn.createControl());
        return items;
    }

    /**
     * 生成格式化按钮
     *
     * @return 按钮
     */
    private static List<Map<String, Object>> genFormatBtn() {
        // The operation key routes this button to the format case in beforeDoOperation.
        List<Map<String, Object>> items = Lists.newArrayListWithExpectedSize(1);
        BarItemAp formatBtn = new BarItemAp();
        formatBtn.setKey(BTN_FORMAT);
        formatBtn
            .setName(new LocaleString(
                ResManager.loadKDString("格式标准化", "FormulaSettingEdit_6", "hrmp-hbp-formplugin")));
        formatBtn.setOperationKey(FORMULAFORMAT);
        items.add(formatBtn.createControl());
        return items;
    }

    /**
     * 生成预览按钮
     *
     * @return 按钮
     */
    private static List<Map<String, Object>> genPreViewBtn() {
        // The operation key routes this button to the preview case in beforeDoOperation.
        List<Map<String, Object>> items = Lists.newArrayListWithExpectedSize(1);
        BarItemAp formatBtn = new BarItemAp();
        formatBtn.setKey(BTN_PRE_VIEW);
        formatBtn
            .setName(new LocaleString(
                ResManager.loadKDString("预览", "FormulaSettingEdit_7", "hrmp-hbp-formplugin")));
        formatBtn.setOperationKey(FORMULAPREVIEW);
        items.add(formatBtn.createControl());
        return items;
    }

    private void refreshFormulaEdit() {
        // Sends refreshKey with a key recomputed from the merged cache. Each tree or result
        // initialiser calls it after storing new items when isUpdateCache is true.
        CustomControl formulaEditor = this.getView().getControl(FORMULAEDITOR);
        Map<String, Object> data = new HashMap<>(16);
        data.put("method", "refreshKey");
        data.put("key", FormulaDataServiceHelper.getEditorKey(this.getView(), getFormulaAllCacheMap()));
        data.put("date", String.valueOf(System.currentTimeMillis()));
        formulaEditor.setData(data);
    }

    /**
     * 更新缓存并校验公式表达式是否为空
     *
     * @return boolean true：公式表达式为空；false：公式表达式不为空。
     */
    protected boolean refreshCacheAndCheckFormulaIsEmpty() {
        // Reads the text through getOriginalExp, so the model cache is updated first. An empty
        // text shows the message through showErrorMsg and returns true, and callers treat true as
        // a reason to cancel.
        boolean checkIsFail = false;
        if (HRStringUtils.isEmpty(getOriginalExp())) {
            showErrorMsg(ResManager.loadKDString("没有维护公式配置。", "FormulaSettingEdit_0", "hrmp-hbp-formplugin"));
            checkIsFail = true;
        }
        return checkIsFail;
    }

    /**
     * 获取数据项树根节点
     *
     * @return 根节点
     */
    protected TreeNodeItem getDataGradeRootItem() {
        // Returns the shared data-grade root. initDataGradeTree deletes the tree node with this
        // item's id, so an override must keep that id matching the loaded root node.
        return FormulaTreeNodeUtils.getDataGradeRootItem();
    }

    @ExcludeFromJacocoGeneratedReport
    private void putIntoUniqueCodeDisplayNameMap(
            Map<String, String> uniqueCodeDisplayNameMap,
            Collection<? extends Item> items) {
        // A null map is left untouched. Each item maps its unique code to a key built from its
        // category and name, and a later item with the same unique code overwrites an earlier one.
        if (uniqueCodeDisplayNameMap == null) {
            return;
        }

        for (Item item : items) {
            uniqueCodeDisplayNameMap.put(item.getUniqueCode(), FormulaUtils.getItemMapKey(
                    item.getItemCategory(), item.getName()));
        }
    }

    /**
     * 提示错误，子类重写该方法，以自定义错误提示内容
     * @param errorMsg 错误消息
     */
    protected void showErrorMsg(String errorMsg) {
        // The default shows a tip notification. The empty check and the pre-save parse both report
        // through this method.
        this.getView().showTipNotification(errorMsg);
    }
}
