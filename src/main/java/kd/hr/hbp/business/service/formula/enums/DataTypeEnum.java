/*
 * Lists formula item data types, each with a Chinese alias, and resolves a type from either its
 * constant name or its alias.
 */
package kd.hr.hbp.business.service.formula.enums;

import kd.bos.exception.KDBizException;

/**
 * 公式项数据类型
 */
public enum DataTypeEnum {
    TEXT("文本"), INT("整数"), NUM("数值"), MONEY("金额"), BOOLEAN("布尔"), DATE("日期"), BASE("基础资料"),
    ARRAY_OBJECT("对象数组");

    private final String alias;

    DataTypeEnum(String alias) {
        this.alias = alias;
    }

    public String getCode() {
        return name();
    }

    public String getAlias() {
        return alias;
    }

    /** 按编码或名称取数据类型（忽略大小写），未知时报错 */
    public static DataTypeEnum getDataType(String value) {
        for (DataTypeEnum type : values()) {
            // Names match ignoring case, but aliases must match exactly, so money resolves to
            // MONEY. A null or unmatched value throws.
            if (type.name().equalsIgnoreCase(value) || type.alias.equals(value)) {
                return type;
            }
        }
        throw new KDBizException("unknown data type: " + value);
    }
}
