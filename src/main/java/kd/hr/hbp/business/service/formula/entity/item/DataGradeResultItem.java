/*
 * Represents one result column as a child of its data grade item. Its id and unique code are the
 * parent's with an underscore and the column name appended.
 */
package kd.hr.hbp.business.service.formula.entity.item;

/**
 * 数据分级的一个结果列，树上挂在其数据分级项下
 */
public class DataGradeResultItem extends DataGradeItem {

    private DataGradeItem parentItem;

    public DataGradeResultItem() {
    }

    public DataGradeResultItem(DataGradeItem parentItem, String resultName) {
        this.parentItem = parentItem;
        // For example, parent id P1 with column Amount gives id P1_Amount.
        setId(parentItem.getId() + "_" + resultName);
        setUniqueCode(parentItem.getUniqueCode() + "_" + resultName);
        setName(resultName);
        setItemCategory(parentItem.getItemCategory());
        setParentId(parentItem.getId());
    }

    public DataGradeItem getParentItem() {
        return parentItem;
    }

    public void setParentItem(DataGradeItem parentItem) {
        this.parentItem = parentItem;
    }
}
