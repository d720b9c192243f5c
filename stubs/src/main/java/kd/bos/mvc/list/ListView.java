/* Stand-in of the host platform (low-code business platform API): the members this project calls, plain and in memory. */
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.List;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;

/** An open list of an entity's records: the filters its plug-ins set, the rows they select, the selection. */
public class ListView extends host.FormView implements IListView {
    private final String entity;
    private List<QFilter> filters = new ArrayList<>();
    private List<DynamicObject> rows = new ArrayList<>();
    private final ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();
    private Object focusRowPkId;

    public ListView(String entity, Store store) {
        super(store.type(entity), store, new ListShowParameter());
        this.entity = entity;
        ((ListShowParameter) getFormShowParameter()).setBillFormId(entity);
    }

    /** Opens as a form does, then loads its rows. */
    @Override
    public void open(List<String> pluginClasses) throws ReflectiveOperationException {
        super.open(pluginClasses);
        refresh();
    }

    public List<QFilter> getFilters() {
        return filters;
    }

    public List<DynamicObject> getRows() {
        return rows;
    }

    @Override
    public String getBillFormId() {
        return entity;
    }

    @Override
    public Object getFocusRowPkId() {
        return focusRowPkId;
    }

    @Override
    public ListSelectedRowCollection getSelectedRows() {
        return selectedRows;
    }

    @Override
    public void refresh() {
        SetFilterEvent event = new SetFilterEvent(new ArrayList<>());
        for (AbstractFormPlugin plugin : getPlugins()) {
            if (plugin instanceof AbstractListPlugin) {
                ((AbstractListPlugin) plugin).setFilter(event);
            }
        }
        filters = event.getQFilters();
        if (event.getCustomQFilters() != null) {
            filters.addAll(event.getCustomQFilters());
        }
        rows = store.query(entity, filters);
    }

    @Override
    public void clearSelection() {
        selectedRows.clear();
        focusRowPkId = null;
    }

    /** The user selects these rows; the first is the focused one. The list fills in their name and number. */
    public void select(Object... pks) {
        clearSelection();
        for (Object pk : pks) {
            ListSelectedRow row = new ListSelectedRow(pk);
            DynamicObject record = store.get(entity, pk);
            if (record != null && record.get("name") != null) {
                row.setName(record.getLocaleString("name").getLocaleValue());
            }
            row.setNumber(record == null || record.get("number") == null ? null : String.valueOf(record.get("number")));
            selectedRows.add(row);
        }
        focusRowPkId = pks.length == 0 ? null : pks[0];
    }

    /** The user double-clicks the row of that key. */
    public void doubleClick(Object pk) {
        select(pk);
        ListRowClickEvent event = new ListRowClickEvent(this, selectedRows);
        for (AbstractFormPlugin plugin : getPlugins()) {
            if (plugin instanceof AbstractListPlugin) {
                ((AbstractListPlugin) plugin).listRowDoubleClick(event);
            }
        }
    }

    /** Delete removes the selected records from the store; it fails when none is selected. */
    @Override
    protected OperationResult execute(FormOperate operate) {
        if (!"delete".equals(operate.getOperateKey())) {
            return super.execute(operate);
        }
        if (selectedRows.isEmpty()) {
            return new OperationResult(false, "select the rows to delete first");
        }
        selectedRows.forEach(row -> store.delete(entity, row.getPrimaryKeyValue()));
        return new OperationResult(true, null);
    }
}
