/*
 * Static helpers for permission handling in HR forms: reading a reference field's id, turning a
 * show parameter's app number into an app id, fetching permission config through the hbss service,
 * and finding the entity and permission item of the page that opened an F7 selector. Admin-org F7
 * selectors can be limited to given org ids or told to skip permission filtering. Both parent
 * lookups go through getParentNoPlugin and prefer a custom parameter on the parent's show
 * parameter over its standard value.
 */
package kd.hr.hbp.formplugin.web.util.perm;

import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;

public class HRPermUtil {
   /**
    * Returns 0 when the field is null; a DynamicObject value gives its "id", and any other value
    * is cast to Long.
    */
   public static Long getDynamicObjectFieldId(DynamicObject dataDyn, String fieldName) {
      Object obj = dataDyn.get(fieldName);
      if (obj == null) {
         return 0L;
      } else {
         Long objId = 0L;
         if (obj instanceof DynamicObject) {
            objId = ((DynamicObject)obj).getLong("id");
         } else if (obj != null) {
            objId = (Long)obj;
         }

         return objId;
      }
   }

   public static String getAppIdFromShowParam(FormShowParameter showParameter) {
      String appNumber = showParameter.getAppId();
      // Null is returned both for an empty app number and for a number the metadata cache does not
      // know.
      if (HRStringUtils.isEmpty(appNumber)) {
         return null;
      } else {
         AppInfo appInfo = AppMetadataCache.getAppInfo(appNumber);
         return appInfo != null ? appInfo.getId() : null;
      }
   }

   public static Map<String, Object> queryPermConfig(String formId) {
      // Calls queryPermConfig on IHBSSPermService in hbss with the form id as the only argument
      // and casts the result to a map.
      return (Map)HRMServiceHelper.invokeHRMPService("hbss", "IHBSSPermService", "queryPermConfig", new Object[]{formId});
   }

   public static String queryPermScheme() {
      // The scheme lookup reads the "queryentitynumber" entry of the config stored under this
      // fixed form id.
      Map<String, Object> permConfig = queryPermConfig("PERM_SCHEME_SELECT");
      return (String)permConfig.get("queryentitynumber");
   }

   public static IFormView getParentNoPlugin(IFormView curView) {
      // Gets the opener page by its parent page id, without running its plugins.
      return curView.getViewNoPlugin(curView.getFormShowParameter().getParentPageId());
   }

   public static String getF7ParentEntityId(IFormView curView) {
      IFormView parentView = getParentNoPlugin(curView);
      String customEntityNumber = (String)parentView.getFormShowParameter().getCustomParam("customHREntityNumber");
      // Order: customHREntityNumber first, then a list parent's bill form id, otherwise the
      // parent's form id.
      if (HRStringUtils.isNotEmpty(customEntityNumber)) {
         return customEntityNumber;
      } else {
         ListShowParameter parentListParameter = null;
         if (parentView.getFormShowParameter() instanceof ListShowParameter) {
            parentListParameter = (ListShowParameter)parentView.getFormShowParameter();
            return parentListParameter.getBillFormId();
         } else {
            return parentView.getFormShowParameter().getFormId();
         }
      }
   }

   public static String getF7ParentPermItemId(IFormView curView) {
      IFormView parentView = getParentNoPlugin(curView);
      String customPermItemId = (String)parentView.getFormShowParameter().getCustomParam("customHRPermItemId");
      // customHRPermItemId wins when set; otherwise the parent's own permission item id is used.
      return HRStringUtils.isNotEmpty(customPermItemId) ? customPermItemId : parentView.getFormShowParameter().getPermissionItemId();
   }

   public static void setAdminOrgF7IgnorePerm(BeforeFilterF7SelectEvent arg) {
   }

   public static void setAdminOrgF7CustomPermList(BeforeFilterF7SelectEvent arg, Collection<Long> adminOrgs) {
      // Adds an id-in filter so only the given org ids can be picked.
      arg.addCustomQFilter(new QFilter("id", "in", adminOrgs));
   }

   public static void setAdminOrgF7IgnorePerm(BeforeF7SelectEvent arg) {
      arg.getFormShowParameter().setCustomParam("ignoreF7PermFilter", true);
   }

   public static void setAdminOrgF7CustomPermList(BeforeF7SelectEvent arg, Collection<Long> adminOrgs) {
      // Sets the ignore flag and passes the org ids as a page parameter, then hands the event a
      // new one-element list holding the id-in filter.
      arg.getFormShowParameter().setCustomParam("ignoreF7PermFilter", true);
      arg.getFormShowParameter().setCustomParam("customF7PermOrgIds", adminOrgs);
      List<QFilter> customQFilterList = Lists.newArrayList(new QFilter[]{new QFilter("id", "in", adminOrgs)});
      arg.setCustomQFilters(customQFilterList);
   }
}
