/*
 * Lists the three kinds of calculation item; CalItem defaults to NORMAL.
 */
package kd.hr.hbp.business.service.formula.enums;

/**
 * 计算项类型：普通、基础资料取值、枚举取值
 */
public enum CalItemTypeEnum {
    NORMAL, BASE_DATA, ENUM
}
