/*
 * Derives list QFilters on the cloud and business-app fields from custom parameters carried by a
 * ListShowParameter. getCustomFilter builds a filter from explicit parameters such as the leaf
 * type, extra cloud ids and a fixed app id set, and returns null when it gathers no ids.
 * getHRAppFilter is the fallback: it restricts rows to HR apps and writes the app id list it
 * computes back into the parameter for later calls. Implementors provide the field names through
 * getBizAppId and getCloudId.
 */
package kd.hr.hbp.formplugin.web.template;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRAppServiceHelper;
import kd.hr.hbp.business.servicehelper.HRCloudServiceHelper;

/**
 * 添加云应用树公共方法
 *
 */
public interface IHRF7TreeFilter {
    /** 需要过滤的应用 */
    String BIZAPPIDS = "bizappids";
    /** 需要查询的云 */
    String EXT_CLOUD_ID = "extCloudId";
	/** 需要查询的扩展应用 */
	String IS_SHOW_EXTAPP = "isShowExtapp";
    /** 业务应用参数，为空或为true时加应用过滤条件 */
    String ADD_HR_APP_FILTER = "addHRAppFilter";
    /** 所有的HR应用和扩展应用 */
    String HR_BIZAPPIDS = "hr_bizappids";
	/**
	 * 所有的HR应用（除扩展云之外的）
	 */
	String HR_BIZAPPIDS_EXCEPT_EXT = "hr_bizappidsExceptExt";
	/** 叶子节点类型 */
	String LEAFTYPE = "leafType";

	/** 下拉控件不需要展示业务应用过滤数据 */
	String BAN_APPFILTER = "banappfilter";

	// 控制下拉控件不需要根据业务应用过滤数据
	String BAN_APPFILTER_VAL = "1";

	/** 应用 */
	String LEAFTYPE_APP = "app";
	/** 云 */
	String LEAFTYPE_CLOUD = "cloud";

	/**
	 * 业务子系统ID的标识（默认是人力云的bizappid）
	 * 
	 * @return
	 */
	String getBizAppId();

	/**
	 * 云应用ID的标识（默认是人力云的bizcloud）
	 * 
	 * @return
	 */
	String getCloudId();

	/**
	 * 构造树形控件过滤标准
	 *
	 * @param listShowParameter
	 * @return
	 */
	default QFilter getCustomFilter(ListShowParameter listShowParameter) {
		String leafType = (String) listShowParameter.getCustomParam(LEAFTYPE);
		boolean onlyVisible = false;
		// Visible-only apps are queried when the tree has cloud leaves or the list is not opened
		// as a lookup; this is decided before an empty leafType is defaulted to app.
		if (LEAFTYPE_CLOUD.equals(leafType) || !listShowParameter.isLookUp()) {
			onlyVisible = true;
		}
		if (StringUtils.isEmpty(leafType)) leafType = LEAFTYPE_APP;
		Set<String> appIds = new HashSet<String>(16);
		Set<String> cloudIds = new HashSet<String>(16);
		// App mode gathers app ids only when extra clouds are given, taking all HR apps plus the
		// apps of those clouds.
		if (LEAFTYPE_APP.equals(leafType)) {
			// 需要查询的云
			String extCloudId = (String) listShowParameter.getCustomParam(EXT_CLOUD_ID);
			if (StringUtils.isNotEmpty(extCloudId)) {
				appIds.addAll(HRAppServiceHelper.getAllHRAppIds(onlyVisible));
				List<String> extCloudIds = Arrays.asList(extCloudId.split(","));
				appIds.addAll(HRAppServiceHelper.getAPPByCloudIds(extCloudIds, onlyVisible));
			}
			// 需要过滤的应用
			String tempIds = (String) listShowParameter.getCustomParam(BIZAPPIDS);
			if (StringUtils.isNotEmpty(tempIds)) {
				// A BIZAPPIDS JSON set replaces the gathered ids entirely.
				appIds = SerializationUtils.fromJsonString(tempIds, Set.class);
			}
			// Widens the set with ids of bizapp rows whose masterid is already in it; for example
			// {m1} becomes m1 plus each row id whose masterid is m1.
			DynamicObject[] objs = BusinessDataServiceHelper.load("bos_devportal_bizapp",
				"id", new QFilter[]{new QFilter("masterid", QCP.in, appIds)});
			if (objs.length > 0) {
				for (DynamicObject dynamicObject : objs) {
					appIds.add(dynamicObject.getString("id"));
				}
			}
		} else {
			String banAppFilter = (String) listShowParameter.getCustomParam(BAN_APPFILTER);
			// This branch always restricts to the common HR clouds, and it adds an app restriction
			// unless BAN_APPFILTER equals "1".
			cloudIds.addAll(HRCloudServiceHelper.getAllHRCommonCloudIds());
			String isShowExtApp = (String) listShowParameter.getCustomParam(IS_SHOW_EXTAPP);
			if(!BAN_APPFILTER_VAL.equals(banAppFilter)) {
				// Extension apps join only when IS_SHOW_EXTAPP parses as true.
				if (StringUtils.isNotEmpty(isShowExtApp) && Boolean.parseBoolean(isShowExtApp)) {
					appIds.addAll(HRAppServiceHelper.getAllHRAppIds(onlyVisible));
				} else {
					appIds.addAll(HRAppServiceHelper.getAllHRAppIdsExceptExt(onlyVisible));
				}
			}
			// 需要查询的云
			String extCloudId = (String) listShowParameter.getCustomParam(EXT_CLOUD_ID);
			if (StringUtils.isNotEmpty(extCloudId)) {
				// Extra clouds from the comma-separated EXT_CLOUD_ID are added to the cloud set,
				// and their apps follow the same extension rule.
				List<String> extCloudIds = Arrays.asList(extCloudId.split(","));
				cloudIds.addAll(extCloudIds);
				if(!BAN_APPFILTER_VAL.equals(banAppFilter)){
					if (StringUtils.isNotEmpty(isShowExtApp) && Boolean.parseBoolean(isShowExtApp)) {
					    appIds.addAll(HRAppServiceHelper.getAPPByCloudIds(extCloudIds, onlyVisible));
					}else {
						appIds.addAll(HRAppServiceHelper.getAppExceptExtByCloudIds(extCloudIds, onlyVisible));
					}
				}
			}
		}
		QFilter qFilter = null;
		// The cloud condition applies only in cloud mode; an app condition is then ANDed onto it,
		// or stands alone when there is no cloud condition.
		if (LEAFTYPE_CLOUD.equals(leafType) && !CollectionUtils.isEmpty(cloudIds)) {
			qFilter = new QFilter(getCloudId(), QCP.in, cloudIds);
		}
		if (!CollectionUtils.isEmpty(appIds)) {
			if (null == qFilter) {
				qFilter = new QFilter(getBizAppId(), QCP.in, appIds);
			} else {
				qFilter.and(new QFilter(getBizAppId(), QCP.in, appIds));
			}

		}
		// Null when neither set holds ids, which lets addFilter fall back to getHRAppFilter.
		return qFilter;
	}

	/**
	 * 增加云应用的过滤条件
	 *
	 * @param listShowParameter
	 * @return
	 */
	default QFilter getHRAppFilter(ListShowParameter listShowParameter) {
		String appIds = (String) listShowParameter.getCustomParam(BIZAPPIDS);
		String extCloudId = (String) listShowParameter.getCustomParam(EXT_CLOUD_ID);
		Boolean flag = (Boolean) listShowParameter.getCustomParam(ADD_HR_APP_FILTER);
		String type = (String) listShowParameter.getCustomParam(LEAFTYPE);
		boolean onlyVisible = false;
		if (LEAFTYPE_CLOUD.equals(type) || !listShowParameter.isLookUp()) {
			onlyVisible = true;
		}
		// A default applies only when neither BIZAPPIDS nor EXT_CLOUD_ID is set and
		// ADD_HR_APP_FILTER is absent or true; every other case returns null.
		if (StringUtils.isEmpty(appIds) && StringUtils.isEmpty(extCloudId) && (flag == null || flag == Boolean.TRUE)) {
			List<String> defaultAppList;
			if(LEAFTYPE_CLOUD.equals(type)){
				// Cloud mode uses the non-extension HR apps, querying visible ones only, and
				// caches the list as JSON in the show parameter so later calls deserialize it
				// instead of querying.
				String defaultApp = (String) listShowParameter.getCustomParam(HR_BIZAPPIDS_EXCEPT_EXT);
				if(StringUtils.isEmpty(defaultApp)) {
					defaultAppList = new ArrayList<>(HRAppServiceHelper.getAllHRAppIdsExceptExt(true));
					listShowParameter.setCustomParam(HR_BIZAPPIDS_EXCEPT_EXT, SerializationUtils.toJsonString(defaultAppList));
				}else{
					defaultAppList = SerializationUtils.fromJsonString(defaultApp, List.class);
				}
			}else{
				// Other modes use every HR app, visible-only as onlyVisible says, and cache it
				// under HR_BIZAPPIDS, which initCloudAppTree may already have filled.
				String defaultApp = (String) listShowParameter.getCustomParam(HR_BIZAPPIDS);
				if(StringUtils.isEmpty(defaultApp)) {
					defaultAppList = new ArrayList<>(HRAppServiceHelper.getAllHRAppIds(onlyVisible));
					listShowParameter.setCustomParam(HR_BIZAPPIDS, SerializationUtils.toJsonString(defaultAppList));
				}else {
					defaultAppList = SerializationUtils.fromJsonString(defaultApp, List.class);
				}
			}

			// An empty default list yields no filter rather than an in-condition with no values.
			if(!defaultAppList.isEmpty())
				return new QFilter(getBizAppId(), QCP.in, defaultAppList);
		}
		return null;
	}

}
