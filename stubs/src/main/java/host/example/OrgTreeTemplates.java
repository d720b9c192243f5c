/*
 * Part of the example start: the plug-ins an HR application writes on the org tree-list templates. Each passes its
 * tree model (the structure entity and the org entity the tree reads) to the template's constructor; the current
 * tree names the list's org field, the historical tree reads the date the user chose, as the template leaves to them.
 */
package host.example;

import java.time.LocalDate;
import java.util.Arrays;
import java.util.Date;

import com.alibaba.fastjson.JSON;

import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.org.model.OrgTreeModel;
import kd.hr.hbp.formplugin.web.org.template.AdminOrgTreeListTemplate;
import kd.hr.hbp.formplugin.web.org.structproject.StructProjectCapable;
import kd.hr.hbp.formplugin.web.org.template.OrgTeamTreeListTemplate;
import java.util.EventObject;

public class OrgTreeTemplates {

    /** The current admin-org tree of a list whose rows hold their org in "adminorg". */
    public static class AdminOrgTree extends AdminOrgTreeListTemplate {
        public AdminOrgTree() {
            super(new OrgTreeModel("haos_adminorgstruct", "haos_adminorgdetail", false));
        }

        @Override
        protected String getListPermProKey() {
            return "adminorg";
        }
    }

    /** The admin-org tree at a date the user chooses. */
    public static class AdminOrgHisTree extends AdminOrgTreeListTemplate {
        public AdminOrgHisTree() {
            super(new OrgTreeModel("haos_adminorgstruct", "haos_adminorgdetail", true));
        }

        @Override
        protected boolean isShowDisableAndSearchDate() {
            return true;
        }

        /** The date chosen in the criteria panel, else the one the tree was opened at, else none (today). */
        @Override
        protected Date getDateParam() {
            String searchDate = getPageCache().get("searchdate");
            if (searchDate != null) {
                return HRDateTimeUtils.localDate2Date(JSON.parseObject(searchDate, LocalDate.class));
            }
            Object openedAt = getView().getFormShowParameter().getCustomParam("searchdate");
            return openedAt instanceof Date ? new Date(((Date) openedAt).getTime()) : null;
        }
    }

    /** The org-team tree of project teams (with the admin orgs they hang under). */
    public static class OrgTeamTree extends OrgTeamTreeListTemplate {
        public OrgTeamTree() {
            super(teamModel());
        }

        private static OrgTreeModel teamModel() {
            OrgTreeModel model = new OrgTreeModel("haos_orgteamstruct", "haos_orgteam", false);
            model.setTreeOtClassify(Arrays.asList(1010L, 1020L));
            return model;
        }
    }

    /**
     * A list of an application with a structure project field, handled by the structure project processor that its
     * "processor" parameter names; the list's org field is "adminorg".
     */
    public static class StructProjectList extends AbstractListPlugin {
        private StructProjectCapable processor;

        @Override
        public void setView(IFormView view) {
            super.setView(view);
            try {
                processor = (StructProjectCapable) Class.forName((String) view.getFormShowParameter().getCustomParam("processor"))
                        .getConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalArgumentException(e);
            }
            processor.wrapView(view);
            processor.setPropKeySupplier(() -> "adminorg");
            processor.setGetStructProjectPerm(() -> null);
        }

        @Override
        public void registerListener(EventObject e) {
            processor.registerListener(e);
        }

        @Override
        public void afterCreateNewData(EventObject e) {
            processor.afterCreateNewData(e);
        }

        @Override
        public void afterBindData(EventObject e) {
            processor.afterBindData(e);
        }

        @Override
        public void propertyChanged(PropertyChangedArgs e) {
            processor.propertyChanged(e);
        }
    }
}
