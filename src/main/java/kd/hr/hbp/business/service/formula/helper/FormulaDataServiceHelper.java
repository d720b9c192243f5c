/*
 * Supplies the formula editor with the words it recognises and with the function tree.
 * getEditorKey reads the shared formula cache map, and getFuncList turns the grouped functions
 * loaded by HRFunctionHelper into one flat list.
 */
package kd.hr.hbp.business.service.formula.helper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import kd.bos.form.IFormView;
import kd.hr.hbp.business.function.helper.HRFunctionHelper;
import kd.hr.hbp.business.service.formula.entity.item.FunctionItem;
import kd.hr.hbp.business.service.formula.entity.item.TreeNodeItem;
import kd.hr.hbp.business.service.formula.utils.FormulaCacheUtils;
import kd.hr.hbp.business.service.formula.utils.FormulaOperatorUtils;

/**
 * 公式编辑器的数据：编辑器识别的关键字与公式项，函数列表
 */
public class FormulaDataServiceHelper {

    /**
     * These are the sub-maps of the formula cache whose keys are item spellings; their keys
     * together form the editor's item set.
     */
    private static final String[] ITEM_MAP_KEYS = {"formula_cal_item_map_cache_key", "formula_fuc_map_cache_key",
        "formula_data_grade_map_cache_key", "formula_result_item_map_cache_key"};

    private FormulaDataServiceHelper() {
    }

    /**
     * 编辑器的key：分类、全部公式项写法 分类[名称]、关键字
     *
     * @param cacheMap 公式缓存Map；为null时取页面缓存中的
     */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> getEditorKey(IFormView view, Map<String, Object> cacheMap) {
        Map<String, Object> cache = cacheMap != null ? cacheMap
            : FormulaCacheUtils.getValueFromPageCache(view, FormulaCacheUtils.FORMULA_CACHE_KEY, Map.class);
        // A LinkedHashSet keeps first-seen order and drops duplicates, so a spelling present in
        // two maps appears only once.
        Set<String> items = new LinkedHashSet<>();
        Object categories = null;
        if (cache != null) {
            for (String key : ITEM_MAP_KEYS) {
                // Keys that are missing or hold a non-map value are skipped. A missing cache
                // leaves the items empty and the categories null.
                if (cache.get(key) instanceof Map) {
                    items.addAll(((Map<String, Object>) cache.get(key)).keySet());
                }
            }
            categories = cache.get("formula_item_category_set_cache_key");
        }
        Map<String, Object> editorKey = new LinkedHashMap<>();
        editorKey.put("categories", categories);
        editorKey.put("items", items);
        editorKey.put("keywords", new LinkedHashSet<>(FormulaOperatorUtils.getOperators().values()));
        return editorKey;
    }

    /** 函数树的项：各分组（在函数根节点下）及其函数 */
    public static Optional<List<TreeNodeItem>> getFuncList(String bizAppNumber, Set<String> extFuncTypeNumbers,
        Set<String> extFuncTypeNames) {
        List<TreeNodeItem> items = new ArrayList<>();
        for (FunctionItem group : HRFunctionHelper.groupFunctions(
            HRFunctionHelper.loadFunctions(bizAppNumber, extFuncTypeNumbers, extFuncTypeNames))) {
            List<FunctionItem> functions = group.getChildren();
            // Each group is added with an emptied children list, followed by its functions, giving
            // the order group, its functions, next group and so on. The returned Optional is never
            // empty.
            group.setChildren(new ArrayList<>());
            items.add(group);
            items.addAll(functions);
        }
        return Optional.of(items);
    }
}
