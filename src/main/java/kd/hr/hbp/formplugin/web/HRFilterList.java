/*
 * Adds a data-range restriction to list queries and to the choices offered by the list's filter
 * panel. Subclasses opt in by overriding hooks: either they supply a whole HRFilterFieldInfo, or
 * they name an admin-org field, a business-unit field or a custom QFilter, from which a default
 * set of filter items is built. setFilter turns that info into one QFilter through
 * HRCommonFilterTool. filterContainerInit narrows the common filter columns, and beforeF7Select
 * narrows the business-unit lookup to the permitted orgs. The permitted business-unit ids come
 * from getPermHROrgs, which takes the entity and app from hooks or from the list's show parameter;
 * with every hook left at its null default, this class adds nothing.
 */
package kd.hr.hbp.formplugin.web;

import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.FilterContainer;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.business.servicehelper.HRPermissionServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.model.HRFilterFieldInfo;
import kd.hr.hbp.common.model.HRFilterFieldItemInfo;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.util.HRCommonFilterTool;

/**
 * 含数据范围过滤的List基类
 */
@ExcludeFromJacocoGeneratedReport
public class HRFilterList extends AbstractListPlugin implements BeforeFilterF7SelectListener {

	/**
	 * The explicit hook takes precedence: the default items are built only when
	 * getHRFilterFieldInfo returns null.
	 */
	@Override
	public void setFilter(SetFilterEvent setFilterEvent) {
		super.setFilter(setFilterEvent);
		HRFilterFieldInfo hrFilterFieldInfo = getHRFilterFieldInfo();
		if (hrFilterFieldInfo == null) {
			hrFilterFieldInfo = getDefaultHRFilterFieldInfo();
		}
		// When neither source produced info, this returns before touching the event's filter list,
		// so the list query keeps only the filters set by the parent.
		if (hrFilterFieldInfo == null) {
			return;
		}
		QFilter filter = HRCommonFilterTool.assembleQFilterInfo(hrFilterFieldInfo);
		setFilterEvent.getQFilters().add(filter);
	}

	/**
	 * Hook for a subclass to supply complete filter info; a non-null value makes setFilter ignore
	 * the admin-org, business-unit and custom hooks, though filterContainerInit and beforeF7Select
	 * still read the field-name hooks.
	 */
	protected HRFilterFieldInfo getHRFilterFieldInfo() {
		return null;
	}
	
	/**
	 * Collects up to three items in a fixed order (admin org, business unit, custom), each added
	 * only when its hook yields something. For example, overriding only getBUFilterField gives a
	 * single "hrbu" item. It returns null instead of empty info, which is what lets setFilter skip
	 * the event.
	 */
	private HRFilterFieldInfo getDefaultHRFilterFieldInfo() {
		HRFilterFieldInfo hrFilterFieldInfo = null;
		List<HRFilterFieldItemInfo> hrFilterFieldItemInfos = new ArrayList();
		HRFilterFieldItemInfo adminOrgFieldItemInfo = getAdminOrgFieldItemInfo();
		if (adminOrgFieldItemInfo != null) {
			hrFilterFieldItemInfos.add(adminOrgFieldItemInfo);
		}
		HRFilterFieldItemInfo buFieldItemInfo = getBUFieldItemInfo();
		if (buFieldItemInfo != null) {
			hrFilterFieldItemInfos.add(buFieldItemInfo);
		}
		HRFilterFieldItemInfo cutomItemInfo = getCustomFieldItemInfo();
		if (cutomItemInfo != null) {
			hrFilterFieldItemInfos.add(cutomItemInfo);
		}
		if (hrFilterFieldItemInfos.size() > 0) {
			hrFilterFieldInfo = new HRFilterFieldInfo(hrFilterFieldItemInfos);
		}
		return hrFilterFieldInfo;
	}

	/**
	 * The admin-org item carries only the type "adminorg" and the field name; turning it into a
	 * condition is left to HRCommonFilterTool.
	 */
	private HRFilterFieldItemInfo getAdminOrgFieldItemInfo() {
		HRFilterFieldItemInfo adminOrgFilterFieldItemInfo = null;
		String adminOrgField = getAdminOrgFilterField();
		if (!HRStringUtils.isEmpty(adminOrgField)) {
			adminOrgFilterFieldItemInfo = new HRFilterFieldItemInfo("adminorg", adminOrgField);
		}
		return adminOrgFilterFieldItemInfo;
	}

	private HRFilterFieldItemInfo getBUFieldItemInfo() {
		HRFilterFieldItemInfo buFilterFieldItemInfo = null;
		String buField = getBUFilterField();
		if (!HRStringUtils.isEmpty(buField) ) {
			List<Long> permHROrgs = getPermHROrgs();
			// The business-unit item already holds a finished condition, "field in permitted org
			// ids", so the permission service is queried on every setFilter call that builds
			// default info.
			QFilter buFilter = new QFilter(buField, "in", permHROrgs);
			buFilterFieldItemInfo = new HRFilterFieldItemInfo("hrbu", buFilter);
		}
		return buFilterFieldItemInfo;
	}

	private HRFilterFieldItemInfo getCustomFieldItemInfo() {
		HRFilterFieldItemInfo customFieldItemInfo = null;
		QFilter filter = getCustomFilter();
		if (filter != null) {
			customFieldItemInfo = new HRFilterFieldItemInfo("custom", filter);
		}
		return customFieldItemInfo;
	}
	
	protected QFilter getCustomFilter() {
		return null;
	}

	@Override
	public void initialize() {
		super.initialize();
		// The listener is registered only when a control keyed "filtercontainerap" exists, so
		// forms without that filter panel skip the registration.
		FilterContainer fc = (FilterContainer) FilterContainer.class.cast(getControl("filtercontainerap"));
		if (fc != null) {
			fc.addBeforeF7SelectListener(this);
		}
	}

	public void beforeF7Select(BeforeFilterF7SelectEvent event) {
		this.setBURangeBeforeF7Select(event);
	}

	private void setBURangeBeforeF7Select(BeforeFilterF7SelectEvent evt) {
		String buField = getBUFilterField();
		if (HRStringUtils.isEmpty(buField)) {
			return;
		}
		// The match uses contains, so field names that embed the business-unit field name, such as
		// those of entry sub-fields, also match. The restriction is added only when the lookup
		// refers to bos_org, and then it limits the lookup to ids in the permitted org list.
		String fieldNameStr = evt.getFieldName();
		//处理子分录内置控件
		if (fieldNameStr.contains(buField) && "bos_org".equals(evt.getRefEntityId())) {
			List<Long> permHROrgs = getPermHROrgs();
			evt.getQfilters().add(new QFilter("id", "in", permHROrgs));
			return;
		}
		
	}
	
	@Override
	public void filterContainerInit(FilterContainerInitArgs args) {
		super.filterContainerInit(args);
		List<FilterColumn> filterColumnList = args.getFilterContainerInitEvent().getCommonFilterColumns();
		ListShowParameter listShowParameter = (ListShowParameter) getView().getFormShowParameter();
		if(listShowParameter.isLookUp())  //列表查找时不限制过滤范围
		{
			return ;
		}		
		// The business-unit range is set before the admin-org range; each is set only when its
		// field hook returns a non-empty name.
		setSchemefilterBUFiledRange(filterColumnList);
		setSchemefilterAdminOrgFiledRange(filterColumnList);
	}
	
	private void setSchemefilterAdminOrgFiledRange(List<FilterColumn> filterColumnList) {
		String adminOrgField = getAdminOrgFilterField();
		if (!HRStringUtils.isEmpty(adminOrgField) ) {
			// Admin-org choices come from the current user's permission files through the "hbss"
			// service. The returned ids are then loaded from haos_adminorghr with id, name and
			// number, and those rows become the allowed F7 values for the admin-org filter column.
			Long userId = Long.valueOf(RequestContext.get().getUserId());
			List<Long> orgIds = (List)HRMServiceHelper.invokeHRMPService("hbss", "IHBSSService", "getOrgListFromPermFiles", new Object[] { userId });
			HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("haos_adminorghr");
			QFilter filter = new QFilter("id", "in", orgIds);
			DynamicObject[] orgs = serviceHelper.query("id,name,number", new QFilter[]{filter});
			HRCommonFilterTool.setSchemefilterF7FiledRange(filterColumnList,adminOrgField,orgs);
		}
	}

	private void setSchemefilterBUFiledRange(List<FilterColumn> filterColumnList) {
		String buField = getBUFilterField();
		if (!HRStringUtils.isEmpty(buField) ) {
			List<Long> permHROrgs = getPermHROrgs();
			// Same pattern as the admin-org range, but the ids come from getPermHROrgs and the
			// rows come from bos_org.
			HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("bos_org");
			QFilter filter = new QFilter("id", "in", permHROrgs);
			DynamicObject[] bus = serviceHelper.query("id,name,number", new QFilter[]{filter});
			HRCommonFilterTool.setSchemefilterF7FiledRange(filterColumnList,buField,bus);
		}
	}

	
	protected String getAdminOrgFilterField() {
		return null;
	}

	/**
	 * Entity used for the permission lookup; when empty, getPermHROrgs uses the list's bill form
	 * id.
	 */
	protected String getBUFilterEntityName() {
		return null;
	}

	protected String getBUFilterField() {
		return null;
	}

	/**
	 * App id used for the permission lookup; when empty, it is resolved from the list's app number
	 * through AppMetadataCache.
	 */
	protected String getBUFilterAppId() {
		return null;
	}
	
	/**
	 * Resolves entity and app in that order, then asks HRPermissionServiceHelper for permitted HR
	 * org ids. If no app info is found for the list's app number, appId keeps the hook's value and
	 * is passed on as it is.
	 */
	private List<Long> getPermHROrgs() {
		ListShowParameter listParameter = (ListShowParameter) getView().getFormShowParameter();
		String entityName = getBUFilterEntityName();
		if (HRStringUtils.isEmpty(entityName)) {
			entityName = listParameter.getBillFormId();
		}
		String appId = getBUFilterAppId();
		if (HRStringUtils.isEmpty(appId)) {
			String appNumber = listParameter.getAppId();
			AppInfo appInfo = AppMetadataCache.getAppInfo(appNumber);
			if (appInfo != null) {
				appId = appInfo.getId();
			}
		}
		return HRPermissionServiceHelper.getPermHROrgs(appId, entityName);
	}
}
