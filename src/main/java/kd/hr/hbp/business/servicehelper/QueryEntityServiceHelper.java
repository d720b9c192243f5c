/*
 * Maps an entity number to the data entity behind it. For a query entity that is the main entity
 * it names; otherwise, when metadata gives no main entity, it is the number itself.
 */
package kd.hr.hbp.business.servicehelper;

import kd.bos.entity.EntityMetadataCache;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 查询实体
 */
public class QueryEntityServiceHelper {

    private QueryEntityServiceHelper() {
    }

    /**
     * 实体的数据实体标识：查询实体取其主实体，其他实体即其本身
     */
    public static String getDataEntityNumber(String entityNumber) {
        if (HRStringUtils.isEmpty(entityNumber)) {
            // null or empty input is returned unchanged, without reading metadata.
            return entityNumber;
        }
        String mainEntity = EntityMetadataCache.getDataEntityType(entityNumber).getMainEntity();
        return HRStringUtils.isNotEmpty(mainEntity) ? mainEntity : entityNumber;
    }
}
