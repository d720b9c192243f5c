/*
 * Decides, before a form or list operation runs, whether the current user holds data permission on
 * the administrative organization and employee group referenced by the data, and cancels the
 * operation with a message if not. Both entry points read the app, the permission entity and the
 * permission item from the FormOperate carried by the event args. They then fetch the user's
 * authorized id sets from the hbss permission service and compare them with ids taken from the
 * edit model or queried for the selected list rows. Every miss goes through one routine that
 * cancels the event and sets a tip naming the operation and form.
 */
package kd.hr.hbp.formplugin.web.util.perm;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.BeforeDoCheckDataPermissionArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operate.Modify;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;

import org.apache.commons.lang3.StringUtils;

@Deprecated
public class HRPermCheckTool {

	private static final Log LOGGER = LogFactory.getLog(HRPermCheckTool.class);
	/**
	 * Operation-option variable holding the current business app id directly; it takes precedence
	 * over the next key.
	 */
	private static final String KEY_CURR_BIZAPPID = "currbizappid";
	/**
	 * Fallback operation-option variable holding an app number, which is resolved to an id through
	 * AppMetadataCache.
	 */
	private static final String KEY_SPECIAL_CURR_BIZAPPID = "specialdataperm_currentappid";
	private static final String IHBSS_PERM_SERVICE = "IHBSSPermService";


	/**
	 * 校验编辑界面的数据权限
	 *
	 * @param adminOrgFieldName 目标行政组织字段名
	 * @param empgrpFieldName 目标员工群体字段名
	 * @param args BeforeDoCheckDataPermissionArgs
	 * @param model 界面数据模型
	 * @param isAdminOrgEnabled 插件是否启用行政组织
	 */
	public static void checkEditDataPermission(String adminOrgFieldName, String empgrpFieldName, BeforeDoCheckDataPermissionArgs args, IDataModel model, Boolean isAdminOrgEnabled) {
		// An empty field name switches that dimension off; with both switched off there is nothing
		// to check.
		Boolean isCheckAdminOrg = HRStringUtils.isNotEmpty(adminOrgFieldName);
		Boolean isCheckEmpgrp = HRStringUtils.isNotEmpty(empgrpFieldName);
		if (!isCheckAdminOrg && !isCheckEmpgrp) {
			return;
		}
		Long userId = Long.valueOf(RequestContext.get().getUserId());
		// 0 is both the starting value for a switched-off dimension and the value compared below,
		// so a dimension whose id stays 0 is never checked.
		Long adminOrgId = 0L;
		Long empgrpId = 0L;
		if (isCheckAdminOrg) {
			// Ids are read from the data entity currently held by the form model.
			adminOrgId = HRPermUtil.getDynamicObjectFieldId(model.getDataEntity(), adminOrgFieldName);
		}
		if (isCheckEmpgrp) {
			empgrpId = HRPermUtil.getDynamicObjectFieldId(model.getDataEntity(), empgrpFieldName);
		}

		if (Objects.equals(adminOrgId, 0L) && Objects.equals(empgrpId, 0L)) { // 字段均未取到值时不校验
			return;
		}

		String appId = getAppIdFromPermArgs(args);
		String entityNumber = getEntityIdFromPermArgs(args);

		String permItemId = getPermItemFromPermArgs(args);

		// Missing context is only logged: the event is not cancelled, so the operation continues
		// without this check.
		if ((HRStringUtils.isEmpty(entityNumber)) || (HRStringUtils.isEmpty(appId)) || (HRStringUtils.isEmpty(permItemId))) {
			LOGGER.error(String.format(Locale.ROOT, "Can't Attach entityNumber,appId or permItemId,entityNumber[%s],appId[%s],permItemId[%s]", entityNumber, appId, permItemId));
			return;
		}
		if (!Objects.equals(adminOrgId, 0L)) {
			// The authorized organization set depends on the user, app, entity, permission item
			// and the caller's admin-org switch; an id outside it cancels the event.
			Set<Long> authedOrgSet = (Set<Long>) HRMServiceHelper.invokeHRMPService("hbss", "IHBSSPermService", "getAdminOrgSetByPermItem", new Object[] { userId, appId, entityNumber, permItemId, isAdminOrgEnabled});
			if (!authedOrgSet.contains(adminOrgId)) {
				setErrorMessage(args);
			}
		}
		// Checked regardless of the organization result, so when both fail the same cancel and
		// message are simply set twice.
		if (!Objects.equals(empgrpId, 0L)) {
			Set<Long> authedEmpGroupSet = (Set<Long>) HRMServiceHelper.invokeHRMPService("hbss", "IHBSSPermService", "getEmpgrpSetByPermItem", new Object[] { userId, appId, entityNumber, permItemId });
			if (!authedEmpGroupSet.contains(empgrpId)) {
				setErrorMessage(args);
			}
		}
	}

	/**
	 * 校验列表界面的数据权限
	 *
	 * @param adminOrgFieldName 目标行政组织字段名
	 * @param empgrpFieldName 目标员工群体字段名
	 * @param args BeforeDoCheckDataPermissionArgs
	 * @param isAdminOrgEnabled 插件是否启用行政组织
	 */
	public static void checkListDataPermission(String adminOrgFieldName, String empgrpFieldName, BeforeDoCheckDataPermissionArgs args, Boolean isAdminOrgEnabled) {
		Boolean isCheckAdminOrg = HRStringUtils.isNotEmpty(adminOrgFieldName);
		Boolean isCheckEmpgrp = HRStringUtils.isNotEmpty(empgrpFieldName);

		if (!isCheckAdminOrg && !isCheckEmpgrp) {
			return;
		}
		Long userId = Long.valueOf(RequestContext.get().getUserId());
		ListSelectedRowCollection listSelectedData = new ListSelectedRowCollection();

		// For a Modify operation only the focused list row is checked; for other operations, all
		// rows selected in the args are checked.
		listSelectedData = getListSelectedRows(args, listSelectedData);

		String appId = getAppIdFromPermArgs(args);
		String entityNumber = getEntityIdFromPermArgs(args);
		String permItemId = getPermItemFromPermArgs(args);
		// No selected rows, or missing context, ends the check without cancelling.
		if (paramIsEmpty(listSelectedData, appId, entityNumber, permItemId)) {
			return;
		}
		List<Object> selectedIdList = Lists.newArrayListWithExpectedSize(listSelectedData.size());
		addSelectedIdList(listSelectedData, selectedIdList);
		if (selectedIdList.isEmpty()) {
			return;
		}
		HRBaseServiceHelper helper = new HRBaseServiceHelper(entityNumber);
		List<String> selectPropertyList = new ArrayList<>(2);
		// 说明:查询字段
		addpropertyList(adminOrgFieldName, empgrpFieldName, isCheckAdminOrg, isCheckEmpgrp, selectPropertyList);
		String selectPropertyStr = StringUtils.join(selectPropertyList, ",");
		// Only the dimension fields being checked are read, and only for the selected ids, to
		// learn which organization and group each row points to.
		DynamicObject[] items = helper.queryOriginalArray(selectPropertyStr, new QFilter("id", "in", selectedIdList).toArray());
		// 说明:行政组织
		if (isCheckAdminOrg) {
			// Rows sharing an organization collapse into one id. The set difference then holds
			// every organization the user lacks: selected {1, 2, 3} minus authorized {1, 3} leaves
			// {2}, which cancels the event.
			Set<Long> selectedOrg = getSelectedIds(items, adminOrgFieldName);
			Set<Long> authedOrgSet = (Set<Long>) HRMServiceHelper.invokeHRMPService("hbss", IHBSS_PERM_SERVICE, "getAdminOrgSetByPermItem", new Object[] { userId, appId, entityNumber, permItemId, isAdminOrgEnabled});
			Set<Long> nonAuthedOrg = Sets.difference(selectedOrg, authedOrgSet);
			if (!nonAuthedOrg.isEmpty()) {
			    setErrorMessage(args);
			    // Returning here skips the employee-group service call once the event is already
			    // cancelled.
			    return;
			}
		}
		// 说明:员工群体
		if (isCheckEmpgrp) {
			Set<Long> selectedEmpGroup = getSelectedIds(items, empgrpFieldName);
			Set<Long> authedEmpGroupSet = (Set<Long>) HRMServiceHelper.invokeHRMPService("hbss", IHBSS_PERM_SERVICE, "getEmpgrpSetByPermItem", new Object[] { userId, appId, entityNumber, permItemId });
			Set<Long> nonAuthedEmpGroup = Sets.difference(selectedEmpGroup, authedEmpGroupSet);
			if (!nonAuthedEmpGroup.isEmpty()) {
			    setErrorMessage(args);
			}
		}
	}

	/**
	 * Collects each item's value of the given field into a set, so a value shared by several rows
	 * counts once.
	 */
	private static Set<Long> getSelectedIds(DynamicObject[] items, String fieldName) {
		Set<Long> selectedOrg = Sets.newHashSetWithExpectedSize(items.length);
		for (DynamicObject dyno : items) {
			selectedOrg.add(dyno.getLong(fieldName));
		}
		return selectedOrg;
	}

	/**
	 * 添加属性列表
	 */
	private static void addpropertyList(String adminOrgFieldName, String empgrpFieldName, Boolean isCheckAdminOrg, Boolean isCheckEmpgrp, List<String> selectPropertyList) {
		// At least one field is always added, because the caller returns early when both
		// dimensions are off; the list is joined into the select string.
		if (isCheckAdminOrg) {
			selectPropertyList.add(adminOrgFieldName);
		}
		// 说明:员工群体
		if (isCheckEmpgrp) {
			selectPropertyList.add(empgrpFieldName);
		}
	}

	private static ListSelectedRowCollection getListSelectedRows(BeforeDoCheckDataPermissionArgs args, ListSelectedRowCollection listSelectedData) {
	    // For a Modify source the passed-in collection receives just the focused row; otherwise it
	    // is replaced by the args' own selection.
	    if (args.getSource() instanceof Modify) {
	        Modify oper = (Modify) args.getSource();
	        listSelectedData.add(oper.getListFocusRow());
	    }else {
	        listSelectedData = args.getListSelectedData();
	    }
	    return listSelectedData;
	}

	private static void addSelectedIdList(ListSelectedRowCollection listSelectedData, List<Object> selectedIdList) {
		for (ListSelectedRow row : listSelectedData) {
			// Rows without a primary key are dropped, so the id list can be empty even when rows
			// were selected.
			Object primaryKeyValue = row.getPrimaryKeyValue();
			if (Objects.nonNull(primaryKeyValue)) {
			    selectedIdList.add(primaryKeyValue);
			}
		}
	}

	private static void setErrorMessage(BeforeDoCheckDataPermissionArgs args) {
		// Data-permission checking is explicitly left on, and the event is cancelled with a tip
		// naming the operation and form.
		args.setSkipCheckDataPermission(false);
		args.setCancel(true);
		String noAuthTip = getNoDataPermTip(args);
		args.setCancelMessage(noAuthTip);
	}

	/**
	 * 参数为空判断
	 */
	private static boolean paramIsEmpty(ListSelectedRowCollection listSelectedData, String appId, String entityNumber,
			String permItemId) {
		return (Objects.isNull(listSelectedData)) || (listSelectedData.size() == 0)
				|| (HRStringUtils.isEmpty(entityNumber)) || (HRStringUtils.isEmpty(appId))
				|| (HRStringUtils.isEmpty(permItemId));
	}

	/**
	 * 获取appId
	 */
	private static String getAppIdFromPermArgs(BeforeDoCheckDataPermissionArgs args) {
		String appId = null;
		OperateOption option = null;
		Object source = args.getSource();
		// Only form operations carry an option; for other sources the app id is null, which
		// callers treat as missing context.
		if (!(source instanceof FormOperate)) {
			return null;
		}
		FormOperate operate = (FormOperate) args.getSource();
		option = operate.getOption();
		// 说明:如果操作参数中有当前应用的信息
		if (option.containsVariable(KEY_CURR_BIZAPPID)) {
			appId = option.getVariableValue(KEY_CURR_BIZAPPID);
		} else {
			// The special key holds an app number rather than an id; an empty number, or one for
			// which the cache returns no app, leaves the result null.
			if (option.containsVariable(KEY_SPECIAL_CURR_BIZAPPID)) {
				String appNumber = option.getVariableValue(KEY_SPECIAL_CURR_BIZAPPID);
				if (HRStringUtils.isEmpty(appNumber)) {
					return null;
				}
				AppInfo appInfo = AppMetadataCache.getAppInfo(appNumber);
				if (appInfo != null) {
					appId = appInfo.getId();
				}
			}
		}
		return appId;
	}

	private static String getEntityIdFromPermArgs(BeforeDoCheckDataPermissionArgs args) {
		Object source = args.getSource();
		if ((source instanceof FormOperate)) {
			FormOperate operate = (FormOperate) source;
			// The permission entity configured on the operation is preferred; the operation's own
			// entity is used only when it is empty.
			String permissionEntityId = operate.getPermissionEntityId();
			if (HRStringUtils.isEmpty(permissionEntityId)) {
				permissionEntityId = operate.getEntityId();
			}
			return permissionEntityId;
		}
		return null;
	}

	/**
	 * Returns null for sources that are not form operations, which both checks treat as missing
	 * context and skip.
	 */
	public static String getPermItemFromPermArgs(BeforeDoCheckDataPermissionArgs args) {
		Object source = args.getSource();
		if ((source instanceof FormOperate)) {
			FormOperate operate = (FormOperate) source;
			return operate.getPermissionItemId();
		}
		return null;
	}

	private static String getLocaleOperateName(BeforeDoCheckDataPermissionArgs args) {
		Object source = args.getSource();
		if (!(source instanceof FormOperate)) {
			// Empty strings keep the tip formattable when the source is not a form operation.
			return "";
		}
		FormOperate operate = (FormOperate) source;
		return operate.getOperateName().toString();
	}

	private static String getFormName(BeforeDoCheckDataPermissionArgs args) {
		Object source = args.getSource();

		if (!(source instanceof FormOperate)) {
			return "";
		}
		FormOperate operate = (FormOperate) source;
		FormShowParameter showParameter = operate.getView().getFormShowParameter();
		String formId = showParameter.getFormId();
		// A list view is named by the bill form it lists rather than by the list form, so the tip
		// shows the bill's caption.
		if (showParameter instanceof ListShowParameter) {
			ListShowParameter listParameter = (ListShowParameter) showParameter;
			formId = listParameter.getBillFormId();
		}
		LocaleString formName = FormMetadataCache.getFormConfig(formId).getCaption();

		return formName.toString();
	}

	private static String getNoDataPermTip(BeforeDoCheckDataPermissionArgs args) {
		String operateName = getLocaleOperateName(args);
		String formName = getFormName(args);
		String noAuthTipFormat = ResManager.loadKDString("抱歉，您没有“%1$s”“%2$s”的数据权限，请联系管理员。",
				"HRPermCheckTool_0", "hrmp-hbp-formplugin", new Object[0]);
		// The operation name fills the first placeholder and the form caption the second; the
		// pattern text comes localized from the resource.
		return String.format(Locale.ROOT, noAuthTipFormat, operateName, formName);
	}
}
