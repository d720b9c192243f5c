/* Stand-in of the host platform (low-code business platform API): the members this project calls, plain and in memory. */
package kd.bos.mvc.list;

import kd.bos.bill.BillShowParameter;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.TextColumnDesc;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.operatecol.OperationColItem;
import kd.bos.list.IListColumn;
import kd.bos.list.ListColumn;
import kd.bos.list.ListOperationColumn;
import kd.bos.list.column.ListOperationColumnDesc;
import kd.bos.list.events.BeforeShowBillFormEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.StringJoiner;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.BillEntityType;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.list.QueryBuilder;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.base.AbstractBasedataController;
import kd.bos.entity.filter.FilterField;
import kd.bos.filter.CommonBaseDataFilterColumn;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.form.field.events.BaseDataCustomControllerEvent;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.FilterContainer;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.BeforeDoCheckDataPermissionArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operate.Modify;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;

/**
 * An open list of an entity's records: the filters its plug-ins set, the user's fast search, the page of rows its
 * data provider loads (a plug-in may give the provider), the selection. Its grid is the control "billlistap".
 */
public class ListView extends AbstractListView implements IListView {
    private final String entity;
    private List<QFilter> filters = new ArrayList<>();
    private List<DynamicObject> rows = new ArrayList<>();
    private final ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();
    private final BillList billList;
    private Object focusRowPkId;
    private final List<FilterColumn> filterColumns = new ArrayList<>();
    private final List<QFilter> panelFilters = new ArrayList<>();
    private ListDataProvider defaultProvider = new ListDataProvider();
    private ListDataProvider dataProvider;
    private String fastSearch;
    private String orderBys;
    private int pageStart;
    private int pageSize = 20;
    private List<IListColumn> columns;
    private List<IDataEntityProperty> fields;

    public ListView(String entity, Store store) {
        super(store.type(entity), store, new ListShowParameter());
        this.entity = entity;
        ((ListShowParameter) getFormShowParameter()).setBillFormId(entity);
        getFormShowParameter().setCaption(store.type(entity).getDisplayName().getLocaleValue());
        getControls().put("filtercontainerap", new FilterContainer("filtercontainerap"));
        billList = new BillList("billlistap", (EntityType) store.type(entity), selectedRows);
        billList.setListView(this);
        getControls().put(billList.getKey(), billList);
    }

    /** The provider the list's metadata names, used where no plug-in gives one. */
    public void setDefaultProvider(ListDataProvider defaultProvider) {
        this.defaultProvider = defaultProvider;
    }

    public ListDataProvider getDataProvider() {
        return dataProvider;
    }

    /** The user searches the fields (comma separated) for any of the terms; no terms clears the search. */
    public void fastSearch(String fields, String... terms) {
        fastSearch = terms.length == 0 ? null : fields + "#" + String.join(String.valueOf((char) 8), terms);
        pageStart = 0;
        refresh();
    }

    /** The user sorts the list ("field [asc|desc]", comma separated). */
    public void order(String orderBys) {
        this.orderBys = orderBys;
        refresh();
    }

    /** The user turns to the page of that many rows from start. */
    public void page(int start, int size) {
        pageStart = start;
        pageSize = size;
        refresh();
    }

    /** Opens as a form does, then loads its rows. */
    @Override
    public void open(List<String> pluginClasses) throws ReflectiveOperationException {
        super.open(pluginClasses);
        if (isClosed()) {
            return;
        }
        initFilterContainer();
        refresh();
    }

    private List<AbstractListPlugin> listPlugins() {
        List<AbstractListPlugin> listPlugins = new ArrayList<>();
        getPlugins().stream().filter(AbstractListPlugin.class::isInstance).forEach(plugin -> listPlugins.add((AbstractListPlugin) plugin));
        return listPlugins;
    }

    /** The filter panel has a number and a name column for each base data field of the entity. */
    private void initFilterContainer() {
        FilterContainerInitArgs args = new FilterContainerInitArgs();
        for (IDataEntityProperty property : store.type(entity).getProperties()) {
            if (property instanceof BasedataProp) {
                for (String sub : new String[] {".number", ".name"}) {
                    args.getFilterContainerInitEvent().getCommonFilterColumns()
                            .add(new CommonFilterColumn(property.getName() + sub, ((BasedataProp) property).getBaseEntityId()));
                }
            }
        }
        listPlugins().forEach(plugin -> plugin.filterContainerInit(args));
        filterColumns.addAll(args.getFilterContainerInitEvent().getCommonFilterColumns());
    }

    public List<FilterColumn> getFilterColumns() {
        return filterColumns;
    }

    /** The user opens a field's selection list from the filter panel: the conditions the plug-ins set on its rows. */
    public List<QFilter> filterF7(String fieldName) {
        BasedataProp property = (BasedataProp) store.type(entity).getProperty(fieldName.split("\\.")[0]);
        BeforeFilterF7SelectEvent event = new BeforeFilterF7SelectEvent(this, fieldName, property.getBaseEntityId());
        listPlugins().forEach(plugin -> plugin.filterContainerBeforeF7Select(event));
        ((FilterContainer) getControl("filtercontainerap")).fireBeforeF7Select(event);
        List<QFilter> result = new ArrayList<>(event.getQfilters());
        result.addAll(event.getCustomQFilters() == null ? List.of() : event.getCustomQFilters());
        return coreFilters(fieldName, result, event.getCustomParams());
    }

    /** A filter column lists the values it offers: the conditions the plug-ins set on them. */
    public List<QFilter> filterColumnValues(String fieldName) {
        FilterColumn column = filterColumns.stream().filter(item -> item.getFieldName().equals(fieldName)).findFirst().orElseThrow();
        SetFilterEvent event = new SetFilterEvent(column, new ArrayList<>());
        listPlugins().forEach(plugin -> plugin.filterColumnSetFilter(event));
        List<QFilter> result = new ArrayList<>(event.getQFilters());
        result.addAll(event.getCustomQFilters() == null ? List.of() : event.getCustomQFilters());
        return coreFilters(fieldName, result, Map.of());
    }

    /** The field's base data controller (where one is registered) adds its core conditions, the filter column being the source. */
    private List<QFilter> coreFilters(String fieldName, List<QFilter> filters, Map<String, Object> customParams) {
        BasedataProp property = (BasedataProp) store.type(entity).getProperty(fieldName.split("\\.")[0]);
        AbstractBasedataController controller = store.controller(property.getBaseEntityId());
        if (controller == null) {
            return filters;
        }
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId(property.getBaseEntityId());
        parameter.getCustomParams().putAll(customParams);
        parameter.getListFilterParameter().getQFilters().addAll(filters);
        FilterField field = new FilterField(property.getBaseEntityId());
        field.setSrcFieldProp(property);
        BaseDataCustomControllerEvent event = new BaseDataCustomControllerEvent(
                new CommonBaseDataFilterColumn(fieldName, (EntityType) store.type(property.getBaseEntityId()), field), parameter);
        controller.buildBaseDataCoreFilter(event);
        List<QFilter> result = new ArrayList<>(parameter.getListFilterParameter().getQFilters());
        result.addAll(event.getQfilters());
        return result;
    }

    /** The user searches with the filter panel or a scheme (filterView) for these values of the field; the list then holds them. */
    public void filterSearch(String filterView, String fieldName, Object... values) {
        Map<String, List<Object>> filterValues = new HashMap<>();
        filterValues.put(fieldName, Arrays.asList(values));
        FilterContainerSearchClickArgs args = new FilterContainerSearchClickArgs(filterView, filterValues);
        listPlugins().forEach(plugin -> plugin.filterContainerSearchClick(args));
        panelFilters.clear();
        args.getFilterValues().forEach((field, chosen) -> panelFilters.add(new QFilter(field, "in", chosen)));
        refresh();
    }

    /** The operation works on the selected rows; modify on the focused one. */
    @Override
    protected void prepareDataPermissionCheck(FormOperate operate, BeforeDoCheckDataPermissionArgs args) {
        args.setListSelectedData(selectedRows);
        if (operate instanceof Modify && focusRowPkId != null) {
            ((Modify) operate).setListFocusRow(new ListSelectedRow(focusRowPkId));
        }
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

    /** Builds the columns again, then loads the rows: the fast search, built anew, is among the filters the plug-ins are handed. */
    @Override
    public void refresh() {
        columns = null;
        getShowListColumns();
        SetFilterEvent event = new SetFilterEvent(billList, new ArrayList<>(panelFilters));
        if (fastSearch != null) {
            event.getQFilters().add(new QFilter("1", "ftlike", fastSearch));
        }
        listPlugins().forEach(plugin -> plugin.setFilter(event));
        filters = event.getQFilters();
        if (event.getCustomQFilters() != null) {
            filters.addAll(event.getCustomQFilters());
        }
        filters.addAll(viewFilters());
        filters.addAll(((ListShowParameter) getFormShowParameter()).getListFilterParameter().getQFilters());
        filters.removeIf(filter -> filter == null);
        if (event.getOrderBy() != null) {
            orderBys = event.getOrderBy();
        }
        BeforeCreateListDataProviderArgs args = new BeforeCreateListDataProviderArgs(billList);
        listPlugins().forEach(plugin -> plugin.beforeCreateListDataProvider(args));
        dataProvider = args.getListDataProvider() == null ? defaultProvider : args.getListDataProvider();
        dataProvider.setQueryBuilder(new QueryBuilder(store.type(entity), filters.toArray(new QFilter[0]), orderBys != null ? orderBys : columnOrder()));
        rows = dataProvider.getData(pageStart, pageSize);
        getPlugins().forEach(plugin -> plugin.afterBindData(new EventObject(billList)));
    }

    /** The order the list's columns ask ("bsed desc,modifytime desc"); by id where none asks one. */
    private String columnOrder() {
        StringJoiner order = new StringJoiner(",");
        getShowListColumns().stream().filter(ListColumn.class::isInstance).map(ListColumn.class::cast)
                .filter(column -> "ASC".equals(column.getOrder()) || "DESC".equals(column.getOrder()))
                .forEach(column -> order.add(column.getListFieldKey() + " " + column.getOrder().toLowerCase()));
        return order.length() == 0 ? "id" : order.toString();
    }

    /** The list's grid is made again: its columns and rows. */
    @Override
    public void updateView(String key) {
        if (billList.getKey().equals(key)) {
            refresh();
        } else {
            super.updateView(key);
        }
    }

    /** Filters the view itself adds to its plug-ins' (a tree list: the tree's for the selected node). */
    protected List<QFilter> viewFilters() {
        return List.of();
    }

    @Override
    public void clearSelection() {
        selectedRows.clear();
        focusRowPkId = null;
    }

    /** The user clicks these rows; the first is the focused one. The list fills in their name and number. */
    public void select(Object... pks) {
        clearSelection();
        for (Object pk : pks) {
            ListSelectedRow row = new ListSelectedRow(pk);
            DynamicObject record = store.get(entity, pk);
            if (record != null && record.get("name") != null) {
                row.setName(record.getLocaleString("name").getLocaleValue());
            }
            row.setNumber(record == null || record.get("number") == null ? null : String.valueOf(record.get("number")));
            row.setBillStatus(record == null ? null : record.getString("status"));
            selectedRows.add(row);
        }
        focusRowPkId = pks.length == 0 ? null : pks[0];
        billList.fireListRowClick();
    }

    /** The user double-clicks the row of that key. */
    public void doubleClick(Object pk) {
        select(pk);
        ListRowClickEvent event = new ListRowClickEvent(this, selectedRows);
        listPlugins().forEach(plugin -> plugin.listRowDoubleClick(event));
    }

    /**
     * Refresh loads and packages the rows again. An operation on rows (delete, his_delete and deletehis, the status and
     * enable operations, one with operation services bound) works on each selected row's stored record: the services get
     * those records, a status or enable operation sets them as a form's does, a delete removes them; it fails when none
     * is selected. Other keys run as on a form.
     */
    @Override
    protected OperationResult execute(FormOperate operate) {
        String key = operate.getOperateKey();
        if ("refresh".equals(key)) {
            refresh();
            getRows().forEach(this::cells);
            return new OperationResult(true, null);
        }
        boolean delete = List.of("delete", "his_delete", "deletehis").contains(key);
        if (!delete && !STATUSES.containsKey(key) && !ENABLES.containsKey(key) && store.operationServices(entity, key).isEmpty()) {
            return super.execute(operate);
        }
        if (selectedRows.isEmpty()) {
            return new OperationResult(false, "select the rows to " + key + " first");
        }
        DynamicObject[] records = selectedRows.stream().map(row -> store.get(entity, row.getPrimaryKeyValue())).filter(Objects::nonNull)
                .map(host.DataModel::copy).toArray(DynamicObject[]::new);
        String failure = runOperationServices(entity, operate, records);
        if (failure != null) {
            return new OperationResult(false, failure);
        }
        if (delete) {
            selectedRows.forEach(row -> store.delete(entity, row.getPrimaryKeyValue()));
            return new OperationResult(true, null);
        }
        String status = store.type(entity) instanceof BillEntityType ? ((BillEntityType) store.type(entity)).getBillStatus() : null;
        for (DynamicObject record : records) {
            if (ENABLES.containsKey(key)) {
                setEnable(entity, record.get("id"), ENABLES.get(key));
            } else if (STATUSES.containsKey(key) && status != null) {
                record.set(status, STATUSES.get(key));
                store.put(record);
            }
        }
        return new OperationResult(true, null);
    }

    @Override
    public IDataModel getListModel() {
        return getModel();
    }

    /** The focused row. */
    public ListSelectedRow getCurrentSelectedRowInfo() {
        return selectedRows.stream().filter(row -> row.getPrimaryKeyValue().equals(focusRowPkId)).findFirst().orElse(null);
    }

    /**
     * The list's columns: one a field of the entity (as it was when the list opened; the page's own fields are no
     * columns), as the plug-ins changed them when the list was last made.
     */
    public List<IListColumn> getShowListColumns() {
        if (columns == null) {
            columns = new ArrayList<>();
            fields = fields != null ? fields : new ArrayList<>(store.type(entity).getProperties());
            for (IDataEntityProperty property : fields) {
                ListColumn column = new ListColumn();
                column.setKey(property.getName());
                column.setListFieldKey(property.getName());
                column.setCaption(property.getDisplayName());
                column.setParentViewKey("gridview");
                columns.add(column);
            }
            BeforeCreateListColumnsArgs args = new BeforeCreateListColumnsArgs(columns);
            listPlugins().forEach(plugin -> plugin.beforeCreateListColumns(args));
        }
        return columns;
    }

    /** The list is about to package its page of rows: the plug-ins' beforePackageData. */
    public void beforePackageData() {
        DynamicObjectCollection page = new DynamicObjectCollection();
        page.addAll(rows);
        kd.bos.entity.datamodel.events.BeforePackageDataEvent event = new kd.bos.entity.datamodel.events.BeforePackageDataEvent(billList, page);
        listPlugins().forEach(plugin -> plugin.beforePackageData(event));
    }

    /** What a row shows in each column: its value (an operation column, its visible items), as the plug-ins package it. */
    public List<String> cells(DynamicObject row) {
        List<String> cells = new ArrayList<>();
        for (IListColumn column : getShowListColumns()) {
            Object value;
            Object desc;
            if (column instanceof ListOperationColumn) {
                List<OperationColItem> items = new ArrayList<>();
                for (OperationColItem item : ((ListOperationColumn) column).getOperationColItems()) {
                    OperationColItem copy = new OperationColItem();
                    copy.setOperationKey(item.getOperationKey());
                    copy.setOperationName(item.getOperationName());
                    copy.setVisible(item.isVisible());
                    items.add(copy);
                }
                value = items;
                desc = new ListOperationColumnDesc();
            } else if (column instanceof kd.bos.list.DynamicTextListColumn) {
                value = null;
                desc = new kd.bos.entity.list.column.DynamicTextColumnDesc(column.getListFieldKey());
            } else {
                value = Store.valueAt(row, column.getListFieldKey());
                desc = new TextColumnDesc(column.getListFieldKey());
            }
            PackageDataEvent event = new PackageDataEvent(desc, row, value == null ? "" : value);
            listPlugins().forEach(plugin -> plugin.packageData(event));
            Object shown = event.getFormatValue();
            if (shown instanceof List) {
                StringBuilder text = new StringBuilder();
                ((List<?>) shown).stream().map(OperationColItem.class::cast).filter(OperationColItem::isVisible)
                    .forEach(item -> text.append(text.length() == 0 ? "" : " ").append("[").append(item.getOperationKey()).append("]"));
                shown = text.toString();
            }
            cells.add((column.getListFieldKey() == null ? ((ListColumn) column).getKey() : column.getListFieldKey()) + "=" + shown);
        }
        return cells;
    }

    /** The user clicks the link of a row's cell: unless a plug-in cancels, the row's record opens. */
    public void clickHyperLink(Object pk, String fieldName) {
        select(pk);
        HyperLinkClickArgs args = new HyperLinkClickArgs(fieldName);
        listPlugins().forEach(plugin -> plugin.billListHyperLinkClick(args));
        if (!args.isCancel()) {
            BillShowParameter parameter = new BillShowParameter();
            parameter.setFormId(entity);
            parameter.setPkId(pk);
            listPlugins().forEach(plugin -> plugin.beforeShowBill(new BeforeShowBillFormEvent(parameter)));
            showForm(parameter);
        }
    }
}
