/*
 * Wraps a basedata row so that a list of search candidates can be sorted. The constructor decides
 * once whether the row's name or number equals any search key. compareTo first separates exact
 * matches from the rest and then compares the configured sort keys one after another until one
 * differs.
 */
package kd.hr.hbp.common.model;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;

/**
 * 基础资料精确匹配候选行：名称或编码与某个搜索关键字完全相同的行排在前面，
 * 其余（以及同为精确匹配的行之间）按列表的排序字段及其方向排序
 */
public class DynamicObjectCandidate implements Comparable<DynamicObjectCandidate> {

    private final DynamicObject dynamicObject;
    private final boolean exactMatch;
    private final List<String> keyList;
    private final List<String> orderList;

    /**
     * @param searchKeys 快速搜索的关键字
     * @param hasName    搜索范围含名称
     * @param hasNumber  搜索范围含编码
     * @param keyList    排序字段
     * @param orderList  各排序字段的方向（asc/desc）
     */
    public DynamicObjectCandidate(DynamicObject dynamicObject, String[] searchKeys, Boolean hasName, Boolean hasNumber,
                                  List<String> keyList, List<String> orderList) {
        this.dynamicObject = dynamicObject;
        this.keyList = keyList;
        this.orderList = orderList;
        boolean exact = false;
        // One matching key is enough, and |= keeps the result true once it is set. A null flag
        // counts as false, and a null name never matches. With keys "A01" and "Sales", hasNumber
        // true and number "A01", the row is exact even when hasName is false.
        for (String searchKey : searchKeys) {
            exact |= Boolean.TRUE.equals(hasName) && searchKey.equals(text(dynamicObject.get("name")))
                    || Boolean.TRUE.equals(hasNumber) && searchKey.equals(text(dynamicObject.get("number")));
        }
        this.exactMatch = exact;
    }

    public DynamicObject getDynamicObject() {
        return dynamicObject;
    }

    @Override
    public int compareTo(DynamicObjectCandidate other) {
        // Exact matches come first whatever the sort directions are, because this test runs before
        // any key is compared.
        if (exactMatch != other.exactMatch) {
            return exactMatch ? -1 : 1;
        }
        for (int i = 0; i < keyList.size(); i++) {
            int result = compareValue(dynamicObject.get(keyList.get(i)), other.dynamicObject.get(keyList.get(i)));
            if (result != 0) {
                // orderList is read at the same index as keyList, so it needs an entry for every
                // key. desc only negates the key comparison: nulls, which sort first in ascending
                // order, come last in descending order.
                return "desc".equalsIgnoreCase(orderList.get(i)) ? -result : result;
            }
        }
        return 0;
    }

    /**
     * Multilingual values are compared by their locale text, and other values by String.valueOf.
     */
    private static String text(Object value) {
        if (value instanceof ILocaleString) {
            return ((ILocaleString) value).getLocaleValue();
        }
        return value == null ? null : String.valueOf(value);
    }

    /** 空值排在最前；数值按大小，日期按时间，其余按文本 */
    private static int compareValue(Object left, Object right) {
        if (left == null || right == null) {
            return left == null ? (right == null ? 0 : -1) : 1;
        }
        if (left instanceof Number && right instanceof Number) {
            // Going through BigDecimal lets different number types compare by value; Integer 5 and
            // Long 5 are equal, and 10 against 9.5 gives 1.
            return new BigDecimal(left.toString()).compareTo(new BigDecimal(right.toString()));
        }
        if (left instanceof Date && right instanceof Date) {
            return ((Date) left).compareTo((Date) right);
        }
        // Mixed types, such as a number against a string, fall back to comparing their text.
        return text(left).compareTo(text(right));
    }
}
