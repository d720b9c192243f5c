/* Stand-in of the host platform (low-code business platform API): the members this project calls, plain and in memory. */
package kd.bos.form.plugin;

import host.Store;
import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.BasedataEntityType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

/**
 * The host's edit form template of tree base data: a disable of the record disables what getChildrenDynamicObject
 * gives for it too.
 */
public class TemplateTreeBaseDataPlugin extends AbstractBasePlugIn {
    /** The records an operation on the record of that id works on: by default the record itself. */
    public DynamicObjectCollection getChildrenDynamicObject(Object id, BasedataEntityType entityType) {
        return ORM.create().query(entityType.getName(), "id", new QFilter[] {new QFilter("id", "=", id)});
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        if (!"disable".equals(args.getOperateKey()) || !args.getOperationResult().isSuccess()) {
            return;
        }
        BasedataEntityType entityType = (BasedataEntityType) getModel().getDataEntityType();
        DynamicObjectCollection rows = getChildrenDynamicObject(getModel().getValue("id"), entityType);
        for (DynamicObject row : rows == null ? new DynamicObjectCollection() : rows) {
            Store.current().get(entityType.getName(), row.getPkValue()).set("enable", "0");
        }
    }
}
