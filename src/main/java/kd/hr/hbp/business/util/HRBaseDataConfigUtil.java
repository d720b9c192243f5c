package kd.hr.hbp.business.util;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * HR基础资料配置：每个基础资料实体是否需要审核（auditcheck）及其启用状态（enablestatus），
 * 配置在 hbp_basedataconfig 中，按实体编码（basedata）查找；无配置的实体不需审核。
 */
public class HRBaseDataConfigUtil {

    private static final String CONFIG_ENTITY = "hbp_basedataconfig";

    private HRBaseDataConfigUtil() {
    }

    /**
     * 实体的配置
     *
     * @param formId 实体编码
     * @return auditcheck（Boolean）、enablestatus（String）
     */
    public static Map<String, Object> getStatus(String formId) {
        DynamicObject config = new HRBaseServiceHelper(CONFIG_ENTITY)
            .loadDynamicObject(new QFilter("basedata", "=", formId));
        Map<String, Object> status = new HashMap<>(4);
        status.put("auditcheck", config != null && config.getBoolean("auditcheck"));
        status.put("enablestatus", config == null ? null : config.getString("enablestatus"));
        return status;
    }

    /** 实体是否需要审核 */
    public static boolean getAudit(String formId) {
        return (Boolean) getStatus(formId).get("auditcheck");
    }
}
