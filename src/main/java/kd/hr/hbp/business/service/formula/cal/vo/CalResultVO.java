/*
 * Holds one item's value, keyed by unique code, or the message of a failed calculation.
 */
package kd.hr.hbp.business.service.formula.cal.vo;

/**
 * 一个项的计算结果，或计算失败的消息
 */
public class CalResultVO {

    private String uniqueCode;

    private Object calResultValue;

    private String errorMsg;

    public String getUniqueCode() {
        return uniqueCode;
    }

    public void setUniqueCode(String uniqueCode) {
        this.uniqueCode = uniqueCode;
    }

    public Object getCalResultValue() {
        return calResultValue;
    }

    public void setCalResultValue(Object calResultValue) {
        this.calResultValue = calResultValue;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }
}
