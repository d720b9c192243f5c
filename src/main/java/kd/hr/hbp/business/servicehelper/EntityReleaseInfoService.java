/*
 * Looks up one entity's release settings in hbp_entityreleaseinfo. It returns only the data source
 * type and the two KSQL query options as a flat row, matched on entitynumber.
 */
package kd.hr.hbp.business.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

/**
 * 实体发布信息：实体的数据源类型（datasourcetype）及 KSQL 查询方式（ksqlquerytype、ksqluseunion）
 */
public class EntityReleaseInfoService {

    private static final String ENTITY_RELEASE_INFO = "hbp_entityreleaseinfo";

    private EntityReleaseInfoService() {
    }

    /** 按实体标识取发布信息，未发布返回 null */
    public static DynamicObject getEntityReleaseInfoByName(String entityNumber) {
        return new HRBaseServiceHelper(ENTITY_RELEASE_INFO).queryOriginalOne("datasourcetype,ksqlquerytype,ksqluseunion",
                new QFilter("entitynumber", "=", entityNumber));
    }
}
