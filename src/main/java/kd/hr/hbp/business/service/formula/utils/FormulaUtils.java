/*
 * Helpers for formula items. They build the category[name] text by which an item is written in a
 * formula, index items by that text and collect their categories. They also expand data grade
 * items into tree rows for their results and turn a cached map back into a typed object.
 */
package kd.hr.hbp.business.service.formula.utils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;

import kd.hr.hbp.business.service.formula.entity.item.DataGradeItem;
import kd.hr.hbp.business.service.formula.entity.item.DataGradeResultItem;
import kd.hr.hbp.business.service.formula.entity.item.Item;
import kd.hr.hbp.business.service.formula.entity.item.TreeNodeItem;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 公式项工具
 */
public class FormulaUtils {

    private FormulaUtils() {
    }

    /** 公式中项的写法：分类[名称] */
    public static String getItemMapKey(String category, String name) {
        // No escaping is applied. Example: category "A" and name "x" give "A[x]".
        return category + "[" + name + "]";
    }

    /** 项按写法（分类[名称]）建索引；同写法后者覆盖前者 */
    public static Map<String, Item> itemListToMap(List<? extends Item> items) {
        Map<String, Item> map = new LinkedHashMap<>();
        for (Item item : items) {
            // Items with an empty category are skipped, so they cannot be looked up by key.
            if (HRStringUtils.isNotEmpty(item.getItemCategory())) {
                map.put(getItemMapKey(item.getItemCategory(), item.getName()), item);
            }
        }
        return map;
    }

    /** 项的分类集合（空分类不计） */
    public static Set<String> getItemCategorySet(List<? extends Item> items) {
        Set<String> categories = new LinkedHashSet<>();
        for (Item item : items) {
            if (HRStringUtils.isNotEmpty(item.getItemCategory())) {
                categories.add(item.getItemCategory());
            }
        }
        return categories;
    }

    /** 数据分级树的项：每个数据分级项，其下各结果列一项 */
    public static List<TreeNodeItem> getDataGradeTreeItemList(List<? extends TreeNodeItem> items) {
        List<TreeNodeItem> treeItems = new ArrayList<>();
        for (TreeNodeItem item : items) {
            treeItems.add(item);
            // Each data grade item is followed directly by one DataGradeResultItem per result
            // name, in getResultNames order, so the results sit right after their owner.
            if (item instanceof DataGradeItem) {
                for (String resultName : ((DataGradeItem) item).getResultNames()) {
                    treeItems.add(new DataGradeResultItem((DataGradeItem) item, resultName));
                }
            }
        }
        return treeItems;
    }

    /** 缓存取回的Map转为对象 */
    public static <T> T convertMapToObject(Map<String, Object> map, Class<T> type) {
        // Round-trips through fastjson text, so the nested maps and lists of the cached map are
        // bound to the fields of type as a new object.
        return JSON.parseObject(JSON.toJSONString(map), type);
    }
}
