/* Stand-in of the host platform (low-code business platform API): the members this project calls, plain and in memory. */
package kd.bos.form.plugin;

import java.util.ArrayList;
import java.util.List;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.property.GroupProp;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.events.BeforeItemClickEvent;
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
    /** The records an operation on the selected rows works on: the selected records and all below them (by long number). */
    public DynamicObjectCollection getChildrenDynamicObject(BeforeDoOperationEventArgs args, BasedataEntityType entityType) {
        QFilter filter = new QFilter("id", "in", ids(args));
        for (DynamicObject selected : Store.current().query(entityType.getName(), new QFilter[] {new QFilter("id", "in", ids(args))})) {
            filter.or(new QFilter("longnumber", "like", selected.getString("longnumber") + ".%"));
        }
        DynamicObjectCollection rows = new DynamicObjectCollection();
        rows.addAll(Store.current().query(entityType.getName(), new QFilter[] {filter}));
        return rows;
    }

    /** The tree starts with its root node "all". */
    @Override
    public void initializeTree(java.util.EventObject e) {
        super.initializeTree(e);
        getTreeModel().setRoot(new kd.bos.entity.tree.TreeNode(null, "0", "all"));
    }

    /** Deleting nodes that have children asks first ("delbyall"). */
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        if (!"tbldel".equals(evt.getItemKey()) || getTreeModel() == null || getTreeModel().getGroupProp() == null) {
            return;
        }
        List<Object> ids = new ArrayList<>();
        ((IListView) getView()).getSelectedRows().forEach(row -> ids.add(row.getPrimaryKeyValue()));
        GroupProp prop = getTreeModel().getGroupProp();
        if (!ids.isEmpty() && !Store.current().query(prop.getBaseEntityId(), new QFilter[] {new QFilter(prop.getName(), "in", ids)}).isEmpty()) {
            evt.setCancel(true);
            getView().showConfirm("选中的数据有下级，此次删除将删除所有下级，是否继续？", MessageBoxOptions.YesNo,
                    new ConfirmCallBackListener("delbyall", this));
        }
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
