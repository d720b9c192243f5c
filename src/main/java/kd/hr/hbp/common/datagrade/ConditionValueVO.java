/*
 * Holds one condition cell of a decision table row, tied to its header column by id, with the
 * compare operator, the list of values, and the basedata field and property name the values refer
 * to.
 */
package kd.hr.hbp.common.datagrade;

import java.util.ArrayList;
import java.util.List;

/**
 * 决策表一行中一个条件参数的取值：各值与其连接方式（and / or）
 */
public class ConditionValueVO {
    private long id;
    private String compare;
    /**
     * The value list starts empty rather than null, but setValue can replace it with any list,
     * including null.
     */
    private List<String> value = new ArrayList<>();
    private String basedatafield;
    private String propsName;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getCompare() {
        return compare;
    }

    public void setCompare(String compare) {
        this.compare = compare;
    }

    public List<String> getValue() {
        return value;
    }

    public void setValue(List<String> value) {
        this.value = value;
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
