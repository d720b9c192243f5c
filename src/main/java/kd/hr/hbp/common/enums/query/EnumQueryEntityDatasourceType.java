/*
 * Defines two data source types, each carrying a code equal to its constant name and returned by
 * getType.
 */
package kd.hr.hbp.common.enums.query;

/**
 * 查询实体的数据源类型（实体发布信息的 datasourcetype）
 */
public enum EnumQueryEntityDatasourceType {

    /** 按 KSQL 关联查询 */
    KSQL("KSQL"),
    /** 搜索引擎 */
    ES("ES");

    private final String type;

    EnumQueryEntityDatasourceType(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
