/*
 * Deprecated base-data edit plugin that passes the parent's data-permission check through
 * unchanged. It adds hooks that default to no admin-org or employee-group field, with admin-org
 * filtering enabled.
 */
package kd.hr.hbp.formplugin.web;

import kd.bos.form.events.BeforeDoCheckDataPermissionArgs;

@Deprecated
public class HRPermBaseDataEdit extends HRDataBaseEdit {

	@Override
	public void beforeCheckDataPermission(BeforeDoCheckDataPermissionArgs args) {
		super.beforeCheckDataPermission(args);
	}
	
	protected String getAdminOrgFilterField() {
		return null;
	}
	
	protected String getEmpgrpFilterField() {
		return null;
	}
	
	protected boolean isAdminOrgFilterEnable() {
		return true;
	}

}
