/*
 * Adds admin-org permission conditions to a list's SetFilterEvent. For each permission field whose
 * type equals the string "adminrog", an "in" filter with the user's permitted org ids on that
 * field's property is appended. Fields with any other type add nothing.
 */
package kd.hr.hbp.formplugin.web.util;

import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRPermFieldInfo;

public class HRPermListFilterUtil {
    /**
     * @param e
     * @param permFieldInfos 权限字段信息
     */
    public static void setHRPermFilter(SetFilterEvent e, List<HRPermFieldInfo> permFieldInfos) {
        Long userId = Long.valueOf(RequestContext.get().getUserId());
        for (HRPermFieldInfo permFieldInfo : permFieldInfos) {
            String permType = permFieldInfo.getPermType();
            String propName = permFieldInfo.getPermPropName();
            if (HRStringUtils.equals(permType, "adminrog")) {
                setHROrgPermFilter(e, propName, userId);
            }
        }
    }

    /**
     * 行政组织权限过滤
     *
     * @param e
     * @param propName
     * @param userId
     */
    private static void setHROrgPermFilter(SetFilterEvent e, String propName, Long userId) {
        // Each matching field makes its own hbss call, and its filter is added next to the filters
        // already in the event's list.
        List<Long> orgIds = (List<Long>)HRMServiceHelper.invokeHRMPService("hbss",
                "IHBSSService", "getOrgListFromPermFiles", new Object[] {userId});
        QFilter filter = new QFilter(propName, "in", orgIds);
        e.getQFilters().add(filter);
    }

}
