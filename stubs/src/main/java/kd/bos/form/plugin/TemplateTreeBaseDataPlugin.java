/* Stand-in of the host platform (low-code business platform API): the members this project calls, plain and in memory. */
package kd.bos.form.plugin;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.BasedataEntityType;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

/** The host's edit form template of tree base data: an operation on the record works on what getChildrenDynamicObject gives. */
public class TemplateTreeBaseDataPlugin extends AbstractBasePlugIn {
    /** The records an operation on the record of that id works on: by default the record itself. */
    public DynamicObjectCollection getChildrenDynamicObject(Object id, BasedataEntityType entityType) {
        return ORM.create().query(entityType.getName(), "id", new QFilter[] {new QFilter("id", "=", id)});
    }
}
