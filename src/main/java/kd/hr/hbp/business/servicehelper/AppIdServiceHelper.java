/*
 * Picks the app id for permission checks. A non-empty entry app id wins; otherwise the app that
 * owns the entity's metadata is used.
 */
package kd.hr.hbp.business.servicehelper;

import kd.bos.entity.EntityMetadataCache;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 权限校验所用应用ID
 */
public class AppIdServiceHelper {

    private AppIdServiceHelper() {
    }

    /**
     * 入口应用优先；无入口应用时取实体所属应用
     */
    public static String getPermAppId(String entryAppId, String entityNumber) {
        if (HRStringUtils.isNotEmpty(entryAppId)) {
            return entryAppId;
        }
        return EntityMetadataCache.getDataEntityType(entityNumber).getAppId();
    }
}
