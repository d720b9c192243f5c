/*
 * Immutable holder: the single field name is fixed at construction and has no setter.
 */
package kd.hr.hbp.common.odc;

/**
 * 实体的权限相关字段名
 */
public class FieldNameInfo {

    private final String adminOrgFieldName;

    public FieldNameInfo(String adminOrgFieldName) {
        this.adminOrgFieldName = adminOrgFieldName;
    }

    /**
     * 行政组织字段名，实体没有行政组织字段时为 null
     */
    public String getAdminOrgFieldName() {
        return adminOrgFieldName;
    }
}
