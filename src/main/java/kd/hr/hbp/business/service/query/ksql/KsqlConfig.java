/*
 * Mutable holder read by the KSQL list provider. The join-on filter map starts empty, so callers
 * can add lists to it directly, while the custom field string starts null.
 */
package kd.hr.hbp.business.service.query.ksql;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.orm.query.QFilter;

/**
 * KSQL 查询配置：关联实体的 join on 条件（按关联实体标识），以及自定义查询字段（逗号分隔，空则取列表字段）
 */
public class KsqlConfig {

    private Map<String, List<QFilter>> joinOnRelationMap = new HashMap<>();
    /**
     * When this is null or empty, the provider takes its fields from the query entity instead.
     */
    private String customSelectedFields;

    public Map<String, List<QFilter>> getJoinOnRelationMap() {
        return joinOnRelationMap;
    }

    public void setJoinOnRelationMap(Map<String, List<QFilter>> joinOnRelationMap) {
        this.joinOnRelationMap = joinOnRelationMap;
    }

    public String getCustomSelectedFields() {
        return customSelectedFields;
    }

    public void setCustomSelectedFields(String customSelectedFields) {
        this.customSelectedFields = customSelectedFields;
    }
}
