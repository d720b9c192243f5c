/*
 * Builds entries for a hover value picker, either from a base data record or from an enum value
 * map item. Each entry pairs display text with the double-quoted literal that is inserted into the
 * formula.
 */
package kd.hr.hbp.business.service.formula.entity.floatcontrol;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ValueMapItem;
import kd.hr.hbp.business.service.formula.entity.item.CalItem;

/**
 * 悬浮取值列表的一项：showValue 显示，showKey 插入公式
 */
public class SelectItem {

    private String showValue;

    private String showKey;

    public String getShowValue() {
        return showValue;
    }

    public void setShowValue(String showValue) {
        this.showValue = showValue;
    }

    public String getShowKey() {
        return showKey;
    }

    public void setShowKey(String showKey) {
        this.showKey = showKey;
    }

    /** 基础资料取值：按计算项的取值字段（逗号分隔时取第一个）插入，显示各字段值 */
    public static SelectItem getSelectItemByBaseData(CalItem calItem, DynamicObject baseData) {
        // The property field is a comma-separated list, and each field's value is joined with " |
        // " for display. For example, fields "number, name" on a record with number A01 and name
        // Staff show A01 | Staff.
        String[] fields = calItem.getPropertyField().split(",");
        StringBuilder showValue = new StringBuilder();
        for (String field : fields) {
            showValue.append(showValue.length() == 0 ? "" : " | ").append(baseData.getString(field.trim()));
        }
        SelectItem item = new SelectItem();
        item.setShowValue(showValue.toString());
        // Only the first field's value is inserted, wrapped in double quotes, so the example above
        // inserts "A01".
        item.setShowKey(quote(baseData.getString(fields[0].trim())));
        return item;
    }

    /** 枚举取值：显示名称，插入枚举值 */
    public static SelectItem getSelectItemByValueMapItem(CalItem calItem, ValueMapItem valueMapItem) {
        SelectItem item = new SelectItem();
        item.setShowValue(valueMapItem.getName().getLocaleValue());
        item.setShowKey(quote(valueMapItem.getValue()));
        return item;
    }

    private static String quote(String value) {
        return "\"" + value + "\"";
    }
}
