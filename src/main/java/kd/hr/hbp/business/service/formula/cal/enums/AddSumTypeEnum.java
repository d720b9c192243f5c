package kd.hr.hbp.business.service.formula.cal.enums;

/**
 * 累加器类型：SUM 在原值上累加本次计算值；CURRENT 只取本次计算值
 */
public enum AddSumTypeEnum {
    SUM, CURRENT
}
