/*
 * Each instance keeps its own HashMap, so metadata fetched from EntityMetadataCache is reused only
 * for that object's lifetime.
 */
package kd.hr.hbp.business.service.complexobj.util;

import java.util.HashMap;
import java.util.Map;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;

/**
 * 实体元数据的取用：同一次处理中按实体编码只取一次
 */
public class MainEntityTypeUtil {
    private final Map<String, MainEntityType> entityTypes = new HashMap<>(8);

    public MainEntityType getMainEntityType(String entityNumber) {
        return entityTypes.computeIfAbsent(entityNumber, EntityMetadataCache::getDataEntityType);
    }
}
