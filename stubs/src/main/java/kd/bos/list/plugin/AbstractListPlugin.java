/* Stand-in of the host platform (low-code business platform API): the members this project calls, plain and in memory. */
package kd.bos.list.plugin;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.list.IListView;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.events.ListRowClickListener;

/** A plug-in of a list. */
public class AbstractListPlugin extends AbstractFormPlugin implements ListRowClickListener {
    /** The list gathers its query's conditions. */
    public void setFilter(SetFilterEvent e) {
    }

    /** The filter panel is laid out flat or folded. */
    public void filterContainerSetFlat(kd.bos.filter.events.SetFilterContainerFlatEvent args) {
    }

    /** The page is released (closed and dropped). */
    public void pageRelease(java.util.EventObject e) {
    }

    /** The filter panel is set up with its columns. */
    public void filterContainerInit(FilterContainerInitArgs args) {
    }

    /** A filter column gathers the filters of the values it offers. */
    public void filterColumnSetFilter(SetFilterEvent args) {
    }

    /** The user searches with the filter panel or a filter scheme. */
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
    }

    /** The filter panel opens a field's selection list. */
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
    }

    /** The list is about to load its rows; a plug-in may give the provider that loads them. */
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
    }

    @Override
    public void listRowClick(ListRowClickEvent evt) {
    }

    public void setEnableCustomSum(kd.bos.list.events.EnableCustomSumEvent args) {
    }

    public void listRowDoubleClick(ListRowClickEvent evt) {
    }

    /** A cell of the list is about to be shown. */
    public void packageData(PackageDataEvent e) {
    }

    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
    }

    public void billListHyperLinkClick(HyperLinkClickArgs args) {
    }

    public void beforeShowBill(BeforeShowBillFormEvent e) {
    }

    public Object getFocusRowPkId() {
        return ((IListView) getView()).getFocusRowPkId();
    }

    public ListSelectedRowCollection getSelectedRows() {
        return ((IListView) getView()).getSelectedRows();
    }

    /** The list is about to package a page of rows for display. */
    public void beforePackageData(kd.bos.entity.datamodel.events.BeforePackageDataEvent e) {
    }
}
