/*
 * Before the form binds its data, builds a caption from the entity's display name plus the
 * record's name (or its number) and writes it onto this page's tab in the enclosing app view. It
 * first finds that app view in the session, then reads the entity metadata for the caption, and
 * finally sends the app view's pending actions so the new tab label reaches the client.
 */
package kd.hr.hbp.formplugin.web;

import java.util.EventObject;

import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.form.IFormView;
import kd.bos.form.container.Tab;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.SessionManager;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.util.HRStringUtils;

@ExcludeFromJacocoGeneratedReport
public class HRUpdateTabNameEdit extends AbstractFormPlugin {

    @Override
    public void beforeBindData(EventObject eventObject) {
        super.beforeBindData(eventObject);
        // Both values are needed to build the session key for the app view, so without either the
        // tab caption is left unchanged.
        if (this.getView().getMainView() == null || this.getView().getFormShowParameter().getAppId() == null) {
            return;
        }
        // The session key is the app id and the main view's page id joined with no separator.
        IFormView appView = SessionManager.getCurrent().getViewNoPlugin(this.getView().getFormShowParameter().getAppId() + this.getView().getMainView().getPageId());
        Tab tab = (Tab) appView.getControl("_submaintab_");
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(this.getView().getEntityId());
        String caption = mainEntityType.getDisplayName().getLocaleValue();
        // The entity must be a base data type, or this cast throws ClassCastException.
        BasedataEntityType entityType = (BasedataEntityType) mainEntityType;
        String nameProp = entityType.getNameProperty();
        String numProp = entityType.getNumberProperty();
        String showName = "";
        // The number property is used only when the entity declares no name property; if a name
        // property exists but its value is empty, the caption stays bare.
        if (!HRStringUtils.isEmpty(nameProp)) {
            showName = this.getModel().getDataEntity().getString(nameProp);
        } else if (!HRStringUtils.isEmpty(numProp)) {
            showName = this.getModel().getDataEntity().getString(numProp);
        }
        // For example, display name "Position" and name "Manager" give "Position - Manager", while
        // an empty name leaves just "Position".
        if (HRStringUtils.isNotEmpty(showName)) {
            caption = caption + " - " + showName;
        }
        tab.updateTabName(this.getView().getPageId(), caption);
        // The tab change was made on the app view rather than on this view, so its pending actions
        // are sent along from here.
        this.getView().sendFormAction(appView);
    }
}
