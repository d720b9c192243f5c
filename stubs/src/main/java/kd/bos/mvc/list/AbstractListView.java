/* Stand-in of the host platform (low-code business platform API): the members this project calls, plain and in memory. */
package kd.bos.mvc.list;

import host.Store;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.form.FormShowParameter;

/** The platform's list view; the stand-in's one is ListView. */
public abstract class AbstractListView extends host.FormView {
    protected AbstractListView(DynamicObjectType type, Store store, FormShowParameter formShowParameter) {
        super(type, store, formShowParameter);
    }

    /** The entity whose records the list shows. */
    public String getEntityTypeId() {
        return getEntityId();
    }
}
