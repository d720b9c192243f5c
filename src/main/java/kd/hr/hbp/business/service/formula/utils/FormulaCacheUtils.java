/*
 * Reads and writes formula editor state in the page cache through HRPageCache. Most readers fetch
 * the shared map as a fastjson JSONObject via formulaCache and convert its JSONArray or JSONObject
 * entries back into typed lists or maps. An absent entry, or one of another shape, yields an empty
 * container. The find methods scan those lists by id, and getResultItemBySearch filters, sorts and
 * pages cached result items in memory as if they were query rows.
 */
package kd.hr.hbp.business.service.formula.utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.service.formula.entity.item.DataGradeItem;
import kd.hr.hbp.business.service.formula.entity.item.DataGradeResultItem;
import kd.hr.hbp.business.service.formula.entity.item.FunctionItem;
import kd.hr.hbp.business.service.formula.entity.item.ResultItem;
import kd.hr.hbp.business.service.formula.entity.item.TreeNodeItem;
import kd.hr.hbp.common.cache.HRPageCache;

/**
 * 公式页面缓存：对象以JSON存页面缓存（HRPageCache）；公式的各项列表同存在 hbp_formula_cache_key 一个Map下
 */
public class FormulaCacheUtils {

    public static final String FORMULA_CACHE_KEY = "hbp_formula_cache_key";

    private FormulaCacheUtils() {
    }

    /** 页面缓存中的对象，无则为null */
    public static <T> T getValueFromPageCache(IFormView view, String key, Class<T> type) {
        return new HRPageCache(view).get(key, type);
    }

    public static void putValueIntoPageCache(IFormView view, String key, Object value) {
        new HRPageCache(view).put(key, value);
    }

    /** 公式缓存Map中key下的列表，按给定类型取回；无则为空列表。数据分级树的项按其父类型取时仍取作数据分级项，结果列不丢 */
    @SuppressWarnings("unchecked")
    public static <T> List<T> getListCustValueFromFormulaPageCache(IFormView view, String key, Class<T> type) {
        Object value = formulaCache(view).get(key);
        List<T> list = new ArrayList<>();
        if (value instanceof JSONArray) {
            // Reading as DataGradeItem keeps the parameter and result name fields when the caller
            // asks for TreeNodeItem or DataGradeItem. Asking for DataGradeResultItem reads every
            // entry as that subclass.
            Class<?> readType = "formula_data_grade_tree_node_cache_key".equals(key)
                && type.isAssignableFrom(DataGradeItem.class) ? DataGradeItem.class : type;
            list.addAll((List<T>) ((JSONArray) value).toJavaList(readType));
        }
        return list;
    }

    public static <T> List<T> getListBaseValueFromFormulaPageCache(IFormView view, String key, Class<T> type) {
        return getListCustValueFromFormulaPageCache(view, key, type);
    }

    /** 公式缓存Map中key下的Map，值按给定类型取回；无则为空Map */
    public static <T> Map<String, T> getMapCustValueFromFormulaPageCache(IFormView view, String key, Class<T> type) {
        Object value = formulaCache(view).get(key);
        Map<String, T> map = new LinkedHashMap<>();
        // Each cached value must be a JSON object; entries are kept in the order the cached object
        // iterates them.
        if (value instanceof JSONObject) {
            ((JSONObject) value).forEach((k, v) -> map.put(k, ((JSONObject) v).toJavaObject(type)));
        }
        return map;
    }

    /** 页面缓存key下的函数分组列表 */
    public static List<FunctionItem> getFunctionItemsFromPageCache(IFormView view, String key, Class<FunctionItem> type) {
        // Reads the raw string directly from the view's page cache under the given key, outside
        // the shared formula map.
        String value = view.getPageCache().get(key);
        return value == null ? new ArrayList<>() : JSON.parseArray(value, type);
    }

    public static FunctionItem findFuncById(String id, IFormView view) {
        return findById(getListCustValueFromFormulaPageCache(view, "formula_fuc_tree_node_cache_key", FunctionItem.class), id);
    }

    /** 数据分级树上的项（数据分级或其结果列） */
    public static DataGradeResultItem findDataGradeById(String id, IFormView view) {
        List<DataGradeResultItem> dataGrades = getListCustValueFromFormulaPageCache(view,
            "formula_data_grade_tree_node_cache_key", DataGradeResultItem.class);
        return (DataGradeResultItem) findById(FormulaUtils.getDataGradeTreeItemList(dataGrades), id);
    }

    public static ResultItem findResultItemById(String id, IFormView view) {
        return findById(getListCustValueFromFormulaPageCache(view, "formula_result_item_list_cache_key", ResultItem.class), id);
    }

    /**
     * 页面缓存的结果项（不查库）作为结果项实体数据，按条件筛选后分页。searchFilters 的值形如 "字段1,字段2#文本"：
     * isLike 时任一字段包含文本（不分大小写）即符合，否则须相等；baseFilters 取其 = 与 in 条件。
     */
    public static List<DynamicObject> getResultItemBySearch(IFormView view, int start, int limit,
        List<QFilter> searchFilters, boolean isLike, boolean isSort, DynamicObjectType type, List<QFilter> baseFilters) {
        if (view == null) {
            return new ArrayList<>();
        }
        // Rows are built from cached items via ResultItem.getDyByResultItem, and every search
        // filter and every base filter must then pass. A null baseFilters list skips that second
        // step.
        Stream<DynamicObject> rows = getListCustValueFromFormulaPageCache(view, "formula_result_item_list_cache_key",
            ResultItem.class).stream().map(item -> ResultItem.getDyByResultItem(item, type))
            .filter(row -> searchFilters.stream().allMatch(filter -> matchesSearch(row, filter, isLike)))
            .filter(row -> baseFilters == null || baseFilters.stream().allMatch(filter -> matchesBase(row, filter)));
        if (isSort) {
            // Sorts by number as text; a missing number sorts as the string null.
            rows = rows.sorted(Comparator.comparing(row -> String.valueOf(row.getString("number"))));
        }
        // Paging is applied after filtering and sorting, so start 20 with limit 10 returns the
        // 21st to 30th matching rows.
        return rows.skip(start).limit(limit).collect(Collectors.toList());
    }

    private static boolean matchesSearch(DynamicObject row, QFilter filter, boolean isLike) {
        // A value of name,number#sal splits into fields name and number and text sal. With isLike,
        // a row named Base Salary matches because its lower-cased name contains sal. A value
        // without # matches every row.
        String[] fieldsAndText = String.valueOf(filter.getValue()).split("#", 2);
        if (fieldsAndText.length < 2) {
            return true;
        }
        // The text may hold several alternatives joined by the separator built from (char) 8, and
        // any alternative matching any field is enough. Only the like comparison trims the text.
        for (String text : fieldsAndText[1].split(String.valueOf((char) 8))) {
            for (String field : fieldsAndText[0].split(",")) {
                String value = row.getString(field.trim());
                if (value != null && (isLike ? value.toLowerCase(Locale.ROOT).contains(text.toLowerCase(Locale.ROOT).trim())
                    : value.equals(text))) {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean matchesBase(DynamicObject row, QFilter filter) {
        String value = row.getString(filter.getProperty());
        // Equality compares the row's string with the filter value's string form. "in" matches
        // when any listed value's string form equals the row's string. Any other operator lets
        // every row through.
        if ("=".equals(filter.getCP())) {
            return Objects.equals(value, String.valueOf(filter.getValue()));
        }
        if ("in".equalsIgnoreCase(filter.getCP()) && filter.getValue() instanceof Collection) {
            return ((Collection<?>) filter.getValue()).stream().anyMatch(given -> String.valueOf(given).equals(value));
        }
        return true;
    }

    private static <T extends TreeNodeItem> T findById(List<T> items, String id) {
        // Returns the first entry whose id equals the given one, comparing null safely, or null
        // when none matches.
        return items.stream().filter(item -> Objects.equals(item.getId(), id)).findFirst().orElse(null);
    }

    private static JSONObject formulaCache(IFormView view) {
        JSONObject cache = getValueFromPageCache(view, FORMULA_CACHE_KEY, JSONObject.class);
        // A missing cache yields a new empty object, so readers see empty results instead of null.
        return cache == null ? new JSONObject() : cache;
    }
}
