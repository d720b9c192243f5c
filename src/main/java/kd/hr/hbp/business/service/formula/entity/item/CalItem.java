/*
 * Models a data item a formula can reference, with a canAssignment flag that is true by default.
 * It extends the tree node with a data type, a lookup kind, and the entity, fields, filters and
 * order used to fetch selectable values.
 */
package kd.hr.hbp.business.service.formula.entity.item;

import com.alibaba.fastjson.annotation.JSONField;

import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.service.formula.enums.CalItemTypeEnum;
import kd.hr.hbp.business.service.formula.enums.DataTypeEnum;

/**
 * 计算项：公式中可引用（可赋值）的数据项
 */
public class CalItem extends TreeNodeItem {

    private DataTypeEnum dataType;

    /**
     * Defaults to NORMAL, so items built through either constructor stay plain items until a
     * caller sets another kind.
     */
    private CalItemTypeEnum itemType = CalItemTypeEnum.NORMAL;

    private String entityNumber;

    /**
     * Holds comma-separated field names. SelectItem.getSelectItemByBaseData shows the value of
     * every listed field and inserts only the first.
     */
    private String propertyField;

    /**
     * The JSONField annotations on both accessors exclude this from serialization and
     * deserialization, so an item read back from JSON has null filters and callers must set them
     * again for each use.
     */
    private QFilter[] qFilters;

    private String orders;

    private boolean customItem;

    /**
     * Defaults to true, so an item counts as assignable unless a caller clears it.
     */
    private boolean canAssignment = true;

    public CalItem() {
    }

    /**
     * Delegates with customItem false. Both constructors set itemCategory after the superclass
     * constructor has set id, unique code, parent and name.
     */
    public CalItem(String itemCategory, String id, String parentId, String name, String uniqueCode,
        DataTypeEnum dataType) {
        this(itemCategory, id, parentId, name, uniqueCode, dataType, false);
    }

    public CalItem(String itemCategory, String id, String parentId, String name, String uniqueCode,
        DataTypeEnum dataType, boolean customItem) {
        super(id, uniqueCode, parentId, name);
        setItemCategory(itemCategory);
        this.dataType = dataType;
        this.customItem = customItem;
    }

    public DataTypeEnum getDataType() {
        return dataType;
    }

    public void setDataType(DataTypeEnum dataType) {
        this.dataType = dataType;
    }

    public CalItemTypeEnum getItemType() {
        return itemType;
    }

    public void setItemType(CalItemTypeEnum itemType) {
        this.itemType = itemType;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getPropertyField() {
        return propertyField;
    }

    public void setPropertyField(String propertyField) {
        this.propertyField = propertyField;
    }

    /** 取值过滤条件只在当次使用，不进页面缓存 */
    @JSONField(serialize = false, deserialize = false)
    public QFilter[] getqFilters() {
        return qFilters;
    }

    @JSONField(serialize = false, deserialize = false)
    public void setqFilters(QFilter[] qFilters) {
        this.qFilters = qFilters;
    }

    public String getOrders() {
        return orders;
    }

    public void setOrders(String orders) {
        this.orders = orders;
    }

    public boolean isCustomItem() {
        return customItem;
    }

    public void setCustomItem(boolean customItem) {
        this.customItem = customItem;
    }

    public boolean isCanAssignment() {
        return canAssignment;
    }

    public void setCanAssignment(boolean canAssignment) {
        this.canAssignment = canAssignment;
    }
}
