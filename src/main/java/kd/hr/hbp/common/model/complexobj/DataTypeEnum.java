/*
 * Maps each value type of a complex object field to a lowercase key returned by getDataTypeKey;
 * BIGDECIMAL, for example, gives "bigdecimal".
 */
package kd.hr.hbp.common.model.complexobj;

/**
 * 复杂对象字段的值类型
 */
public enum DataTypeEnum {
    STRING("string"),
    LONG("long"),
    INTEGER("integer"),
    BIGDECIMAL("bigdecimal"),
    DATETIME("datetime"),
    BOOLEAN("boolean");

    private final String dataTypeKey;

    DataTypeEnum(String dataTypeKey) {
        this.dataTypeKey = dataTypeKey;
    }

    public String getDataTypeKey() {
        return dataTypeKey;
    }
}
