/*
 * Restricts every list query to records whose main-org property lies in the orgs that the
 * permission service allows for this entity and app. The entity comes from getEntityName or, if
 * that is empty, the list's bill form id; the property comes from getMainProp and defaults to
 * "org".
 */
package kd.hr.hbp.formplugin.web;

import java.util.List;

import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRPermissionServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;

public class HRMainOrgFilterList extends AbstractListPlugin {

	@Override
	public void setFilter(SetFilterEvent setFilterEvent) {
		super.setFilter(setFilterEvent);
		ListShowParameter listParameter = (ListShowParameter) getView().getFormShowParameter();
		String appNumber = listParameter.getAppId();
		String entityName = getEntityName();
		if (HRStringUtils.isEmpty(entityName)) {
			entityName = listParameter.getBillFormId();
		}
		// This passes the app number taken from the list's show parameter, not a resolved app id.
		List<Long> orgIdList = HRPermissionServiceHelper.getMainOrgIds(entityName, appNumber);
		String mainOrgProp = getMainProp();
		if (HRStringUtils.isEmpty(mainOrgProp)) {
			mainOrgProp = "org";
		}
		QFilter mainOrgFilter = new QFilter(mainOrgProp, "in", orgIdList);
		setFilterEvent.getQFilters().add(mainOrgFilter);
	}

	protected String getEntityName() {
		return null;
	}
	
	protected String getMainProp() {
		return null;
	}


}
