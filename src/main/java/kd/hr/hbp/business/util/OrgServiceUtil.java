/*
 * Finds the root of the administrative organization tree by querying haos_adminorgstruct for the
 * current-version row that has no parent org.
 */
package kd.hr.hbp.business.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 行政组织工具
 */
public class OrgServiceUtil {

    private OrgServiceUtil() {
    }

    /**
     * 行政组织根组织：行政组织结构方案（1010）当前版本中没有上级的组织
     */
    public static Long getAdminRootOrgId() {
        QFilter[] filters = {new QFilter("structproject", "=", 1010L), new QFilter("iscurrentversion", "=", "1"),
            new QFilter("parentorg", "is null", null)};
        DynamicObject root = QueryServiceHelper.queryOne("haos_adminorgstruct", "adminorg.id id", filters);
        // The result is null when no row matches, and otherwise it is the adminorg id read through
        // the alias "id".
        return root == null ? null : root.getLong("id");
    }
}
