/*
 * Holds a parameter's name and data type as plain text. Parameters built from decision table
 * conditions leave the data type null.
 */
package kd.hr.hbp.business.service.formula.entity.item;

/**
 * 函数或数据分级的参数
 */
public class ParamItem {

    private String name;

    private String dataType;

    public ParamItem() {
    }

    public ParamItem(String name, String dataType) {
        this.name = name;
        this.dataType = dataType;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDataType() {
        return dataType;
    }

    public void setDataType(String dataType) {
        this.dataType = dataType;
    }
}
