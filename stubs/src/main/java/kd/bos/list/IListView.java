/* Stand-in of the host platform (low-code business platform API): the members this project calls, plain and in memory. */
package kd.bos.list;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;

/** An open list as its plug-ins see it. */
public interface IListView extends IFormView {
    /** The entity whose records the list shows and whose form opens them. */
    String getBillFormId();

    Object getFocusRowPkId();

    ListSelectedRowCollection getSelectedRows();

    /** Gathers the list's filters again and reloads its rows. */
    void refresh();

    void clearSelection();

    /** The tree of a tree list; none for a plain list. */
    default ITreeListView getTreeListView() {
        return this instanceof ITreeListView ? (ITreeListView) this : null;
    }

    /** The model of the list's entity. */
    IDataModel getListModel();
}
