/*
 * The host's example plug-ins for the permission tools: a customer's list and form plug-ins, loaded by class name
 * as the platform loads any plug-in, that use the project's permission base list and tools as their comments say.
 */
package host;

import java.util.EventObject;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.events.BeforeDoCheckDataPermissionArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.model.AdminOrgPermModel;
import kd.hr.hbp.common.model.HRFilterFieldInfo;
import kd.hr.hbp.common.model.HRFilterFieldItemInfo;
import kd.hr.hbp.formplugin.web.HRFilterList;
import kd.hr.hbp.formplugin.web.HRPermFieldInfo;
import kd.hr.hbp.formplugin.web.util.HRCommonFilterTool;
import kd.hr.hbp.formplugin.web.util.HRPermListFilterUtil;
import kd.hr.hbp.formplugin.web.util.perm.HRPermCheckTool;
import kd.hr.hbp.formplugin.web.util.perm.HRPermFilterTool;
import kd.hr.hbp.formplugin.web.util.perm.HRPermUtil;

public class PermExamples {

    /** A list kept to the permitted admin orgs ("adminorg") and business units ("org"), and to status "C". */
    public static class FilterList extends HRFilterList {
        @Override
        protected String getAdminOrgFilterField() {
            return "adminorg";
        }

        @Override
        protected String getBUFilterField() {
            return "org";
        }

        @Override
        protected QFilter getCustomFilter() {
            return new QFilter("status", "=", "C");
        }
    }

    /** A list whose operations check the records' admin org ("adminorg") and employee group ("empgrp"). */
    public static class CheckList extends AbstractListPlugin {
        @Override
        public void beforeCheckDataPermission(BeforeDoCheckDataPermissionArgs args) {
            HRPermCheckTool.checkListDataPermission("adminorg", "empgrp", args, true);
        }
    }

    /**
     * A list kept to the admin orgs and employee groups that the list's permission item grants in its app, and to
     * the admin orgs of the user's permission files.
     */
    public static class PermFilterList extends AbstractListPlugin {
        @Override
        public void setFilter(SetFilterEvent e) {
            ListShowParameter parameter = (ListShowParameter) getView().getFormShowParameter();
            HRFilterFieldInfo info = new HRFilterFieldInfo(List.of(new HRFilterFieldItemInfo("adminorg", "adminorg"),
                    new HRFilterFieldItemInfo("empgrp", "empgrp")));
            e.getQFilters().add(HRPermFilterTool.assembleQFilterInfo(info, HRPermUtil.getAppIdFromShowParam(parameter),
                    parameter.getBillFormId(), parameter.getPermissionItemId(), true, false));
            HRPermListFilterUtil.setHRPermFilter(e, List.of(new HRPermFieldInfo(HRPermFieldInfo.TYPE_ADMINORG, "adminorg")));
        }
    }

    /**
     * A form whose admin org field ("adminorg") offers only the admin orgs of the user's permission files, and loses
     * a value that the form's permission item does not grant.
     */
    public static class AdminOrgEdit extends AbstractFormPlugin implements BeforeF7SelectListener {
        @Override
        public void registerListener(EventObject e) {
            ((BasedataEdit) getControl("adminorg")).addBeforeF7SelectListener(this);
        }

        @Override
        public void beforeF7Select(BeforeF7SelectEvent evt) {
            List<Long> orgIds = (List<Long>) HRMServiceHelper.invokeHRMPService("hbss", "IHBSSService",
                    "getOrgListFromPermFiles", new Object[] {RequestContext.get().getCurrUserId()});
            HRPermUtil.setAdminOrgF7CustomPermList(evt, orgIds);
        }

        @Override
        public void propertyChanged(PropertyChangedArgs e) {
            if ("adminorg".equals(e.getProperty().getName())) {
                HRCommonFilterTool.setFieldByAdminPerm(new AdminOrgPermModel(getModel(), "adminorg",
                        HRPermUtil.getAppIdFromShowParam(getView().getFormShowParameter()),
                        getView().getFormShowParameter().getFormId(), getView().getFormShowParameter().getPermissionItemId(), true));
            }
        }
    }
}
