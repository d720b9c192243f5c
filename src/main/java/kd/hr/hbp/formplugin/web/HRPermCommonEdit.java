/*
 * Data edit plugin whose data-permission hook has an empty body, so the parent's check is never
 * invoked.
 */
package kd.hr.hbp.formplugin.web;

import kd.bos.form.events.BeforeDoCheckDataPermissionArgs;

public class HRPermCommonEdit extends HRDataBaseEdit {

	@Override
	public void beforeCheckDataPermission(BeforeDoCheckDataPermissionArgs args) {
		//不做数据权限校验
	}
	
}
