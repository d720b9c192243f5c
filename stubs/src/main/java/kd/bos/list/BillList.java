/* Stand-in of the host platform (low-code business platform API): the members this project calls, plain and in memory. */
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.datamodel.events.PackageDataListener;
import kd.bos.entity.list.column.TextColumnDesc;
import kd.bos.entity.report.CellStyle;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.events.SetFilterListener;
import kd.bos.list.events.CreateListColumnsListener;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.events.ListRowClickListener;

/**
 * The grid control of a list: its entity, its selected rows and its row click listeners. One placed on a form lists
 * its entity's records itself: its listeners give the filters and the columns and format the cells.
 */
public class BillList extends Control {
    private final EntityType entityType;
    private final ListSelectedRowCollection selectedRows;
    private String billFormId;
    private final List<SetFilterListener> setFilterListeners = new ArrayList<>();
    private final List<CreateListColumnsListener> createListColumnsListeners = new ArrayList<>();
    private final List<PackageDataListener> packageDataListeners = new ArrayList<>();
    private List<IListColumn> columns = new ArrayList<>();
    private List<DynamicObject> rows = new ArrayList<>();
    private List<CellStyle> cellStyles = new ArrayList<>();
    private final List<ListRowClickListener> listRowClickListeners = new ArrayList<>();

    public BillList(String key, EntityType entityType, ListSelectedRowCollection selectedRows) {
        super(key);
        this.entityType = entityType;
        this.selectedRows = selectedRows;
    }

    /** A list placed on a form. */
    public BillList(String key) {
        this(key, null, new ListSelectedRowCollection());
    }

    public String getEntityId() {
        return billFormId != null ? billFormId : entityType.getName();
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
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

    public void addSetFilterListener(SetFilterListener listener) {
        setFilterListeners.add(listener);
    }

    public void addCreateListColumnsListener(CreateListColumnsListener listener) {
        createListColumnsListeners.add(listener);
    }

    public void addPackageDataListener(PackageDataListener listener) {
        packageDataListeners.add(listener);
    }

    public void clearSelection() {
        selectedRows.clear();
    }

    /** Lists again: the list view's rows, or (on a form) the records its listeners' filters select, with their columns. */
    public void refresh() {
        if (getView() instanceof ListView) {
            ((ListView) getView()).refresh();
            return;
        }
        SetFilterEvent filterEvent = new SetFilterEvent(this, new ArrayList<>());
        setFilterListeners.forEach(listener -> listener.setFilter(filterEvent));
        List<QFilter> filters = new ArrayList<>(filterEvent.getQFilters());
        if (filterEvent.getCustomQFilters() != null) {
            filters.addAll(filterEvent.getCustomQFilters());
        }
        rows = Store.current().query(getEntityId(), filters.toArray(new QFilter[0]));
        BeforeCreateListColumnsArgs columnsArgs = new BeforeCreateListColumnsArgs(new ArrayList<>());
        createListColumnsListeners.forEach(listener -> listener.createListColumns(columnsArgs));
        columns = columnsArgs.getListColumns();
    }

    public List<IListColumn> getColumns() {
        return columns;
    }

    public List<DynamicObject> getRows() {
        return rows;
    }

    /** A cell's display value: the field's value (a record shows its name), as the package data listeners format it. */
    public Object getCellValue(DynamicObject row, IListColumn column) {
        Object value = row.get(column.getListFieldKey());
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).get("name");
        }
        TextColumnDesc desc = new TextColumnDesc(column.getListFieldKey());
        desc.setFieldProp(row.getDynamicObjectType().findProperty(column.getListFieldKey()));
        PackageDataEvent event = new PackageDataEvent(desc, row, value);
        packageDataListeners.forEach(listener -> listener.packageData(event));
        return event.getFormatValue();
    }

    /** All rows of the list now shown. */
    public ListSelectedRowCollection getCurrentListAllRowCollection() {
        ListSelectedRowCollection all = new ListSelectedRowCollection();
        if (getView() instanceof ListView) {
            ((ListView) getView()).getRows().forEach(row -> all.add(new ListSelectedRow(row.getPkValue())));
        } else {
            rows.forEach(row -> all.add(new ListSelectedRow(row.getPkValue())));
        }
        return all;
    }

    public void setCellStyle(List<CellStyle> cellStyles) {
        this.cellStyles = cellStyles;
    }

    public List<CellStyle> getCellStyles() {
        return cellStyles;
    }
}
