/*
 * Holds one result cell of a decision table row, tied to its header column by id; DefaultResult
 * extends it without changes to carry default values.
 */
package kd.hr.hbp.common.datagrade;

/**
 * 决策表一行中一个结果参数的值
 */
public class ResultValue {
    private long id;
    private String value;
    /**
     * validateData treats the cell as filled when either value or basedataId is non-empty, so a
     * basedata result may leave value blank.
     */
    private String basedataId;
    private String basedatafield;
    private String propsName;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getBasedataId() {
        return basedataId;
    }

    public void setBasedataId(String basedataId) {
        this.basedataId = basedataId;
    }

    public String getBasedatafield() {
        return basedatafield;
    }

    public void setBasedatafield(String basedatafield) {
        this.basedatafield = basedatafield;
    }

    public String getPropsName() {
        return propsName;
    }

    public void setPropsName(String propsName) {
        this.propsName = propsName;
    }
}
