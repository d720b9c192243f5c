/*
 * Extends a calculation item with the length, scale and proportion flag of the item a formula
 * writes to. It also offers a completeness check for items and a conversion of a result item into
 * a dynamic object of a given entity type.
 */
package kd.hr.hbp.business.service.formula.entity.item;

import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.exception.KDBizException;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 结果项：公式计算结果写入的项，带长度、精度
 */
public class ResultItem extends CalItem {

    private int dataLength;

    private int scale;

    private boolean calProportionItem;

    public int getDataLength() {
        return dataLength;
    }

    public void setDataLength(int dataLength) {
        this.dataLength = dataLength;
    }

    public int getScale() {
        return scale;
    }

    public void setScale(int scale) {
        this.scale = scale;
    }

    public boolean isCalProportionItem() {
        return calProportionItem;
    }

    public void setCalProportionItem(boolean calProportionItem) {
        this.calProportionItem = calProportionItem;
    }

    /** id、唯一编码、名称、数据类型缺一即报错，消息带字段名 */
    public static void checkValueIsNull(Item item, String propertyName) {
        // The data type is checked only for CalItem instances, so a plain Item passes with id,
        // unique code and name alone. The message uses the item's id, which may itself be empty.
        if (HRStringUtils.isEmpty(item.getId()) || HRStringUtils.isEmpty(item.getUniqueCode())
            || HRStringUtils.isEmpty(item.getName())
            || (item instanceof CalItem && Objects.isNull(((CalItem) item).getDataType()))) {
            throw new KDBizException(propertyName + ": " + item.getId() + " is incomplete");
        }
    }

    /** 结果项转为结果项实体的数据 */
    public static DynamicObject getDyByResultItem(ResultItem item, DynamicObjectType type) {
        DynamicObject data = new DynamicObject(type);
        data.set("id", item.getId());
        data.set("name", item.getName());
        data.set("itemcategory", item.getItemCategory());
        // The unique code fills both the number and uniquecode properties.
        data.set("number", item.getUniqueCode());
        data.set("uniquecode", item.getUniqueCode());
        // Stored as the enum constant name, for example MONEY, or null when no type is set.
        data.set("datatype", item.getDataType() == null ? null : item.getDataType().name());
        data.set("datalength", item.getDataLength());
        data.set("scale", item.getScale());
        // The proportion flag is stored as the string 1 or 0.
        data.set("issubsectionitem", item.isCalProportionItem() ? "1" : "0");
        data.set("entitynumber", item.getEntityNumber());
        data.set("propertyfield", item.getPropertyField());
        return data;
    }
}
