/* Stand-in of the host platform (low-code business platform API): the members this project calls, plain and in memory. */
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.datamodel.events.PackageDataListener;
import kd.bos.entity.list.column.TextColumnDesc;
import kd.bos.entity.report.CellStyle;
import kd.bos.form.control.Control;
import kd.bos.orm.query.QFilter;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.events.SetFilterListener;
import kd.bos.list.events.CreateListColumnsListener;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.events.ListRowClickListener;

/** The grid control of a list: its entity, its selected rows and its row click listeners. */
public class BillList extends Control {
    private EntityType entityType;
    private final ListSelectedRowCollection selectedRows;
    private final List<ListRowClickListener> listRowClickListeners = new ArrayList<>();
    private final List<CreateListColumnsListener> createListColumnsListeners = new ArrayList<>();
    private final List<SetFilterListener> setFilterListeners = new ArrayList<>();
    private final List<PackageDataListener> packageDataListeners = new ArrayList<>();
    private final List<CellStyle> cellStyles = new ArrayList<>();
    private final List<kd.bos.form.events.HyperLinkClickListener> hyperLinkClickListeners = new ArrayList<>();
    private kd.bos.entity.filter.FilterParameter queryFilterParameter = new kd.bos.entity.filter.FilterParameter();
    private kd.bos.mvc.list.ListView listView;

    public void addHyperClickListener(kd.bos.form.events.HyperLinkClickListener listener) {
        hyperLinkClickListeners.add(listener);
    }

    /** The list's own condition, joined to the listeners' filters. */
    public void setQueryFilterParameter(kd.bos.entity.filter.FilterParameter queryFilterParameter) {
        this.queryFilterParameter = queryFilterParameter;
    }

    /** The list loads its rows again. */
    public void refreshData() {
        refresh();
    }

    /** The row with the focus: the one selected last. */
    public ListSelectedRow getCurrentSelectedRowInfo() {
        return selectedRows.isEmpty() ? null : selectedRows.get(selectedRows.size() - 1);
    }

    public Object getFocusRowPkId() {
        return getCurrentSelectedRowInfo() == null ? null : getCurrentSelectedRowInfo().getPrimaryKeyValue();
    }

    /** The user clicks a hyperlink cell of the focused row. */
    public void fireHyperLinkClick(String fieldName) {
        kd.bos.form.events.HyperLinkClickEvent event = new kd.bos.form.events.HyperLinkClickEvent(this, fieldName, 0);
        hyperLinkClickListeners.forEach(listener -> listener.hyperLinkClick(event));
    }

    /** A list control placed on a form; its entity is set by a plug-in. */
    public BillList(String key) {
        this(key, null, new ListSelectedRowCollection());
    }

    public String getBillFormId() {
        return entityType == null ? null : entityType.getName();
    }

    public void setBillFormId(String billFormId) {
        entityType = (EntityType) host.Store.current().type(billFormId);
    }

    public void addCreateListColumnsListener(CreateListColumnsListener listener) {
        createListColumnsListeners.add(listener);
    }

    public void addSetFilterListener(SetFilterListener listener) {
        setFilterListeners.add(listener);
    }

    /** The columns the listeners create. */
    public List<IListColumn> getListColumns() {
        BeforeCreateListColumnsArgs args = new BeforeCreateListColumnsArgs(new ArrayList<>());
        args.setBillFormId(getBillFormId());
        createListColumnsListeners.forEach(listener -> listener.createListColumns(args));
        return args.getListColumns();
    }

    /** The entity's records the listeners' filters select. */
    public List<DynamicObject> getRows() {
        List<QFilter> filters = new ArrayList<>();
        SetFilterEvent event = new SetFilterEvent(filters);
        setFilterListeners.forEach(listener -> listener.setFilter(event));
        if (queryFilterParameter.getFilter() != null) {
            filters.add(queryFilterParameter.getFilter());
        }
        filters.addAll(event.getCustomQFilters());
        List<DynamicObject> rows = host.Store.current().query(getBillFormId(), filters);
        if (event.getOrderBy() != null) {
            rows.sort(kd.bos.servicehelper.QueryServiceHelper.order(event.getOrderBy()));
        }
        return rows;
    }

    /** The rows the list shows: the entity's records selected by the listeners' filters. */
    public ListSelectedRowCollection getCurrentListAllRowCollection() {
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        for (DynamicObject record : getRows()) {
            ListSelectedRow row = new ListSelectedRow(record.getPkValue());
            row.setNumber(record.getString("number"));
            row.setName(record.get("name") == null ? null : record.getLocaleString("name").getLocaleValue());
            rows.add(row);
        }
        return rows;
    }

    /** The user selects these rows of the list. */
    public void select(Object... pks) {
        selectedRows.clear();
        getCurrentListAllRowCollection().stream().filter(row -> java.util.Arrays.asList(pks).contains(row.getPrimaryKeyValue()))
                .forEach(selectedRows::add);
    }

    public BillList(String key, EntityType entityType, ListSelectedRowCollection selectedRows) {
        super(key);
        this.entityType = entityType;
        this.selectedRows = selectedRows;
    }

    public String getEntityId() {
        return getBillFormId();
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

    public void addPackageDataListener(PackageDataListener listener) {
        packageDataListeners.add(listener);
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

    public void clearSelection() {
        selectedRows.clear();
    }

    /** Lists again; on a list view the view's rows, on a form the rows are read when asked for. The old rows' cell styles go. */
    public void refresh() {
        cellStyles.clear();
        if (getView() instanceof kd.bos.mvc.list.ListView) {
            ((kd.bos.mvc.list.ListView) getView()).refresh();
        }
    }

    /** The client adds these cell styles to those it shows. */
    public void setCellStyle(List<CellStyle> cellStyles) {
        this.cellStyles.addAll(cellStyles);
    }

    public List<CellStyle> getCellStyles() {
        return cellStyles;
    }

    /** The list view this grid belongs to, where it is one's. */
    public void setListView(kd.bos.mvc.list.ListView listView) {
        this.listView = listView;
    }

    /** The grid's state; the user has not ticked "select all rows". */
    public kd.bos.form.control.AbstractGrid.GridState getEntryState() {
        return new kd.bos.form.control.AbstractGrid.GridState();
    }

    /** The conditions the list queries with: a list view's filters, else the listeners' ones. */
    public kd.bos.entity.filter.FilterParameter generalFilterParameter() {
        kd.bos.entity.filter.FilterParameter parameter = new kd.bos.entity.filter.FilterParameter();
        if (listView != null) {
            parameter.getQFilters().addAll(listView.getFilters());
        } else {
            setFilterListeners.forEach(listener -> listener.setFilter(new SetFilterEvent(parameter.getQFilters())));
        }
        return parameter;
    }

    /** The count of the records the list's conditions select. */
    public int queryBillDataCount() {
        return host.Store.current().query(getBillFormId(), generalFilterParameter().getQFilters()).size();
    }
}
