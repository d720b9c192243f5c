/*
 * Looks up the single hbp_basedataconfig row whose entity matches the given number and reduces it
 * to a two-entry map. getAudit reads only the auditcheck entry, and every call queries again.
 */
package kd.hr.hbp.business.util;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 基础资料的状态配置（实体 hbp_basedataconfig 中按 entity 配置的一行）：auditcheck 是否需要审核，
 * enablestatus 新数据的可用状态。未配置时不需审核、可用状态为 "1"。
 */
public class HRBaseDataConfigUtil {
    private static final String CONFIG_ENTITY = "hbp_basedataconfig";

    private HRBaseDataConfigUtil() {
    }

    public static Map<String, Object> getStatus(String entityNumber) {
        DynamicObject config = new HRBaseServiceHelper(CONFIG_ENTITY).queryOriginalOne("auditcheck, enablestatus",
            new QFilter("entity", "=", entityNumber));
        Map<String, Object> status = new HashMap<>(2);
        // A missing row gives false, so auditing is off by default.
        status.put("auditcheck", config != null && config.getBoolean("auditcheck"));
        // A missing row or an empty enablestatus falls back to "1".
        status.put("enablestatus", config == null || config.getString("enablestatus") == null ? "1"
            : config.getString("enablestatus"));
        return status;
    }

    public static boolean getAudit(String entityNumber) {
        // The cast holds because getStatus always stores a Boolean under auditcheck.
        return (Boolean) getStatus(entityNumber).get("auditcheck");
    }
}
