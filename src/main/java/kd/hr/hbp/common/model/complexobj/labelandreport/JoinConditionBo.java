/*
 * Describes one join condition: a left property compared with either a right property or a literal
 * value, with a display name for each side.
 */
package kd.hr.hbp.common.model.complexobj.labelandreport;

/**
 * 关联条件：左字段 比较符 右字段（rightPropType 为 field）或右值（value）
 */
public class JoinConditionBo {
    private String leftProp;
    private String leftDisplayName;
    /**
     * The compare operator is kept as plain text and is not checked here.
     */
    private String compareType;
    /**
     * Tells which right-hand field applies: rightProp when it is field, rightPropVal when it is
     * value. Both can be set at once, so readers must check this field first.
     */
    private String rightPropType;
    private String rightProp;
    /**
     * The literal is kept as text whatever the left property's type is, so any conversion happens
     * where the condition is used.
     */
    private String rightPropVal;
    private String rightDisplayName;

    public String getLeftProp() {
        return leftProp;
    }

    public void setLeftProp(String leftProp) {
        this.leftProp = leftProp;
    }

    public String getLeftDisplayName() {
        return leftDisplayName;
    }

    public void setLeftDisplayName(String leftDisplayName) {
        this.leftDisplayName = leftDisplayName;
    }

    public String getCompareType() {
        return compareType;
    }

    public void setCompareType(String compareType) {
        this.compareType = compareType;
    }

    public String getRightPropType() {
        return rightPropType;
    }

    public void setRightPropType(String rightPropType) {
        this.rightPropType = rightPropType;
    }

    public String getRightProp() {
        return rightProp;
    }

    public void setRightProp(String rightProp) {
        this.rightProp = rightProp;
    }

    public String getRightPropVal() {
        return rightPropVal;
    }

    public void setRightPropVal(String rightPropVal) {
        this.rightPropVal = rightPropVal;
    }

    public String getRightDisplayName() {
        return rightDisplayName;
    }

    public void setRightDisplayName(String rightDisplayName) {
        this.rightDisplayName = rightDisplayName;
    }
}
