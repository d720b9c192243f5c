/*
 * Finds an entity's administrative-organisation field by scanning its cached metadata properties
 * for a base-data property that references haos_adminorghr, and wraps the field name in
 * FieldNameInfo.
 */
package kd.hr.hbp.business.domain.odc.util;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.BasedataProp;
import kd.hr.hbp.common.odc.FieldNameInfo;

/**
 * 实体的权限相关字段：行政组织字段是引用行政组织(haos_adminorghr)的基础资料字段
 */
public class FieldConfigMap {

    private static final String ADMIN_ORG_ENTITY = "haos_adminorghr";

    private FieldConfigMap() {
    }

    public static FieldNameInfo getFieldName(String entityId) {
        for (IDataEntityProperty property : EntityMetadataCache.getDataEntityType(entityId).getProperties()) {
            // The first matching property in metadata order wins.
            if (property instanceof BasedataProp && ADMIN_ORG_ENTITY.equals(((BasedataProp) property).getBaseEntityId())) {
                return new FieldNameInfo(property.getName());
            }
        }
        // With no match, the result is still a FieldNameInfo, holding a null name, so callers must
        // check the name.
        return new FieldNameInfo(null);
    }
}
