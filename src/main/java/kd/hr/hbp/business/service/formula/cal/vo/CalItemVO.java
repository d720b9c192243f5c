/*
 * Holds one item's definition, which the trial service uses to convert input and result values.
 */
package kd.hr.hbp.business.service.formula.cal.vo;

import java.math.RoundingMode;

import kd.hr.hbp.business.service.formula.enums.DataTypeEnum;

/**
 * 计算时一个项的定义：数据类型、长度、精度与舍入
 */
public class CalItemVO {

    private String id;

    private String uniqueCode;

    private String name;

    private DataTypeEnum dataType;

    /**
     * For TEXT results, a positive length caps the text; zero or less means no check.
     */
    private int dataLength;

    /**
     * Decimal places applied to NUM and MONEY values only when they are results.
     */
    private int scale;

    /**
     * Defaults to HALF_UP; also used when INT values are rounded to whole numbers.
     */
    private RoundingMode roundingMode = RoundingMode.HALF_UP;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getUniqueCode() {
        return uniqueCode;
    }

    public void setUniqueCode(String uniqueCode) {
        this.uniqueCode = uniqueCode;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public DataTypeEnum getDataType() {
        return dataType;
    }

    public void setDataType(DataTypeEnum dataType) {
        this.dataType = dataType;
    }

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

    public RoundingMode getRoundingMode() {
        return roundingMode;
    }

    public void setRoundingMode(RoundingMode roundingMode) {
        this.roundingMode = roundingMode;
    }
}
