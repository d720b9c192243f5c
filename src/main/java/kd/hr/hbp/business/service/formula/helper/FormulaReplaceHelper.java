/*
 * Rewrites formula text between unique-code form and display form by replacing item segments from
 * a lookup map. It also builds that map from unique code to display spelling.
 */
package kd.hr.hbp.business.service.formula.helper;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.service.formula.entity.item.Item;
import kd.hr.hbp.business.service.formula.entity.node.OriginalNode;
import kd.hr.hbp.business.service.formula.utils.FormulaUtils;

/**
 * 唯一编码表达式与显示表达式的互换
 */
public class FormulaReplaceHelper {

    private FormulaReplaceHelper() {
    }

    /** 公式项按其括号内的唯一编码换为映射中的写法；映射中没有的原样保留 */
    public static String transfer(List<OriginalNode> nodes, Map<String, String> uniqueCodeToText) {
        StringBuilder exp = new StringBuilder();
        for (OriginalNode node : nodes) {
            // Non-item text and unmapped items are copied unchanged. For example, a node CI[S001]
            // with S001 mapped to CI[Base pay] becomes CI[Base pay].
            exp.append(node.isItem() ? uniqueCodeToText.getOrDefault(node.getName(), node.getText()) : node.getText());
        }
        return exp.toString();
    }

    /** 唯一编码到显示写法 分类[名称] 的映射：函数、数据分级、计算项，及公式的结果项 */
    @SafeVarargs
    public static Map<String, String> getUniqueCodeToDisplayNameMap(DynamicObject formula,
        Collection<? extends Item>... itemGroups) {
        Map<String, String> map = new HashMap<>();
        for (Collection<? extends Item> items : itemGroups) {
            for (Item item : items) {
                // A unique code that appears again in a later group overwrites the earlier entry.
                map.put(item.getUniqueCode(), FormulaUtils.getItemMapKey(item.getItemCategory(), item.getName()));
            }
        }
        DynamicObject resultItem = formula == null ? null : formula.getDynamicObject("resultitem");
        if (resultItem != null) {
            // The formula's own result item only fills a gap and never replaces an entry that came
            // from the groups.
            map.putIfAbsent(resultItem.getString("uniquecode"),
                FormulaUtils.getItemMapKey(resultItem.getString("itemcategory"), resultItem.getString("name")));
        }
        return map;
    }
}
