/*
 * Resolves an entity's ancestor entities from cached metadata. The inherit path is a
 * comma-separated list of entity type ids, and each id is looked up and turned into its entity
 * name.
 */
package kd.hr.hbp.business.application.impl.common;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.EntityMetadataCache;

/** 实体元数据的公共查询 */
public class HrEntityCommonService {
    private static final HrEntityCommonService SERVICE = new HrEntityCommonService();

    private HrEntityCommonService() {
    }

    public static HrEntityCommonService getInstance() {
        return SERVICE;
    }

    /** 实体继承路径上各父实体的编码（不含实体自身） */
    public List<String> getParentEntity(String entityNumber) {
        List<String> parents = new ArrayList<>();
        String inheritPath = EntityMetadataCache.getDataEntityType(entityNumber).getInheritPath();
        // With no inherit path the caller gets an empty list, not null.
        if (inheritPath == null) {
            return parents;
        }
        for (String id : inheritPath.split(",")) {
            // Blank segments, such as the one left by a trailing comma, are skipped before the id
            // lookup.
            if (!id.trim().isEmpty()) {
                String parent = EntityMetadataCache.getDataEntityTypeById(id.trim()).getName();
                // Any entry whose name equals the requested entity is dropped, so only other
                // entities are returned.
                if (!parent.equals(entityNumber)) {
                    parents.add(parent);
                }
            }
        }
        return parents;
    }
}
