/* Stand-in of the host platform (low-code business platform API): the members this project calls, plain and in memory. */
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.EntityType;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.Control;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.events.ListRowClickListener;

/** The grid control of a list: its entity, its selected rows and its row click listeners. */
public class BillList extends Control {
    private final EntityType entityType;
    private final ListSelectedRowCollection selectedRows;
    private final List<ListRowClickListener> listRowClickListeners = new ArrayList<>();

    public BillList(String key, EntityType entityType, ListSelectedRowCollection selectedRows) {
        super(key);
        this.entityType = entityType;
        this.selectedRows = selectedRows;
    }

    public String getEntityId() {
        return entityType.getName();
    }

    public EntityType getEntityType() {
        return entityType;
    }

    public ListSelectedRowCollection getSelectedRows() {
        return selectedRows;
    }

    public void addListRowClickListener(ListRowClickListener listener) {
        listRowClickListeners.add(listener);
    }

    /** The user clicked a row: the listeners get the rows selected now. */
    public void fireListRowClick() {
        ListRowClickEvent event = new ListRowClickEvent(this, selectedRows);
        listRowClickListeners.forEach(listener -> listener.listRowClick(event));
    }
}
