/* Stand-in of the host platform (low-code business platform API): the members this project calls, plain and in memory. */
package kd.bos.form;

import kd.bos.form.container.Container;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.metadata.dao.MetadataDao;
import host.Store;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;

/** The forms' settings; a form's caption is the "name" of its "bos_formmeta" row in the store, else its entity's
 * display name; a form edits the entity of its own number. */
public class FormMetadataCache {
    public static FormConfig getFormConfig(String formId) {
        DynamicObject meta = Store.current().get("bos_formmeta", formId);
        return new FormConfig(meta == null ? EntityMetadataCache.getDataEntityType(formId).getDisplayName()
                : new LocaleString(meta.getString("name")), formId);
    }

    public static FormConfig getListFormConfig(String formId) {
        return getFormConfig(formId);
    }

    /** The root of a form's layout: its attachment panels as its metadata declares them. */
    public static Container getRootControl(String formId) {
        Container root = new Container("root");
        MetadataDao.getAttachmentPanels(formId).forEach(key -> root.getItems().add(new AttachmentPanel(key)));
        return root;
    }
}
