/* Stand-in of the host platform (low-code business platform API): the members this project calls, plain and in memory. */
package kd.bos.form.plugin.bdctrl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.plugin.TemplateTreePlugin;

/** The host's list plug-in of org-controlled tree base data: delete and disable take the rows' children too. */
public class BaseDataTreeListPlugin extends TemplateTreePlugin {
    /** The rows a delete of the selected rows works on. */
    protected ListSelectedRowCollection deleteOperation(BeforeDoOperationEventArgs args) {
        return withChildren(args);
    }

    /** The rows a disable of the selected rows works on. */
    protected ListSelectedRowCollection disableOperation(BeforeDoOperationEventArgs args) {
        return withChildren(args);
    }

    private ListSelectedRowCollection withChildren(BeforeDoOperationEventArgs args) {
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        for (DynamicObject row : getChildrenDynamicObject(args, getTreeModel().getGroupProp().getEntityType())) {
            rows.add(new ListSelectedRow(row.getPkValue()));
        }
        return rows;
    }
}
