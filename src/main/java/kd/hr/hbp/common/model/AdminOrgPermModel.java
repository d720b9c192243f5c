/*
 * Bundles what is needed to restrict an administrative organization field: the form's data model
 * and field key, the app, permission entity and permission item to check, and whether filtering is
 * enabled. Every field is final and has no setter, so changing any of them requires a new
 * instance.
 */
package kd.hr.hbp.common.model;

import kd.bos.entity.datamodel.IDataModel;

/**
 * 行政组织字段的权限信息：界面模型、字段，及按哪个应用、实体、权限项取有权限的行政组织
 */
public class AdminOrgPermModel {

    private final IDataModel model;
    private final String fieldKey;
    private final String appId;
    private final String permEntityId;
    private final String permItemId;
    private final boolean adminOrgFilterEnable;

    public AdminOrgPermModel(IDataModel model, String fieldKey, String appId, String permEntityId, String permItemId,
            boolean adminOrgFilterEnable) {
        this.model = model;
        this.fieldKey = fieldKey;
        this.appId = appId;
        this.permEntityId = permEntityId;
        this.permItemId = permItemId;
        this.adminOrgFilterEnable = adminOrgFilterEnable;
    }

    public IDataModel getModel() {
        return model;
    }

    public String getFieldKey() {
        return fieldKey;
    }

    public String getAppId() {
        return appId;
    }

    public String getPermEntityId() {
        return permEntityId;
    }

    public String getPermItemId() {
        return permItemId;
    }

    public boolean isAdminOrgFilterEnable() {
        return adminOrgFilterEnable;
    }
}
