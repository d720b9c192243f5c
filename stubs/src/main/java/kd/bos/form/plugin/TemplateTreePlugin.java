/* Stand-in of the host platform (low-code business platform API): the members this project calls, plain and in memory. */
package kd.bos.form.plugin;

import java.util.ArrayList;
import java.util.List;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.IListView;
import kd.bos.list.plugin.StandardTreeListPlugin;
import kd.bos.orm.query.QFilter;

/**
 * The host's list template of tree base data. When the user confirms "disablebyall" or "delbyall", the selected rows
 * and what getChildrenDynamicObject adds to them are disabled (enable "0") or deleted, and the list refreshes.
 */
public class TemplateTreePlugin extends StandardTreeListPlugin {
    /** The records an operation on the selected rows works on: by default the selected records themselves. */
    public DynamicObjectCollection getChildrenDynamicObject(BeforeDoOperationEventArgs args, BasedataEntityType entityType) {
        DynamicObjectCollection rows = new DynamicObjectCollection();
        rows.addAll(Store.current().query(entityType.getName(), new QFilter[] {new QFilter("id", "in", ids(args))}));
        return rows;
    }

    protected static List<Object> ids(BeforeDoOperationEventArgs args) {
        List<Object> ids = new ArrayList<>();
        for (ListSelectedRow row : args.getListSelectedData()) {
            ids.add(row.getPrimaryKeyValue());
        }
        return ids;
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        boolean disable = "disablebyall".equals(e.getCallBackId());
        if (!disable && !"delbyall".equals(e.getCallBackId()) || e.getResult() != MessageBoxResult.Yes) {
            return;
        }
        BeforeDoOperationEventArgs args = new BeforeDoOperationEventArgs(new FormOperate(disable ? "disable" : "delete"));
        args.setListSelectedData(((IListView) getView()).getSelectedRows());
        BasedataEntityType entityType = getTreeModel().getGroupProp().getEntityType();
        for (DynamicObject row : getChildrenDynamicObject(args, entityType)) {
            if (disable) {
                Store.current().get(entityType.getName(), row.getPkValue()).set("enable", "0");
            } else {
                Store.current().delete(entityType.getName(), row.getPkValue());
            }
        }
        ((IListView) getView()).refresh();
    }
}
