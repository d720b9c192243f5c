/*
 * Limits a list to the business-unit orgs the user has permission on, in three places: the list
 * query gets an "in" filter on the business-unit property, F7 lookups on that property
 * (referencing bos_org) get an id filter, and the common filter columns for its number or name get
 * combo items listing only permitted orgs. Each place skips its restriction when the user holds
 * all-org permission. The property defaults to "org". The entity name and app id come from
 * overridable hooks, with fallbacks to the list's show parameter.
 */
package kd.hr.hbp.formplugin.web;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.FilterContainer;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.hr.hbp.business.servicehelper.HRPermissionServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;

public class HRBUFilterList extends AbstractListPlugin implements BeforeFilterF7SelectListener {

    @Override
    public void setFilter(SetFilterEvent setFilterEvent) {
        super.setFilter(setFilterEvent);
        // The permission result is fetched again on each call, not cached.
        HasPermOrgResult permOrgResult = getPermOrgs();
        if (permOrgResult.hasAllOrgPerm()) {
            return;
        }
        String buProp = getBUProp();
        if (HRStringUtils.isEmpty(buProp)) {
            buProp = "org";
        }
        QFilter mainOrgFilter = new QFilter(buProp, "in", permOrgResult.getHasPermOrgs());
        setFilterEvent.getQFilters().add(mainOrgFilter);
    }

    @Override
    public void initialize() {
        super.initialize();
        // The listener is registered on the filter container so beforeF7Select receives its F7
        // events.
        FilterContainer fc = this.getControl("filtercontainerap");
        fc.addBeforeF7SelectListener(this);
    }

    public void beforeF7Select(BeforeFilterF7SelectEvent evt) {
        String buProp = getBUProp();
        if (HRStringUtils.isEmpty(buProp)) {
            buProp = "org";
        }
        String fieldName = evt.getFieldName();
        // Only the first dotted segment is compared, so for property "org" a field named
        // "org.name" passes, provided it references bos_org.
        if (fieldName.split("\\.")[0].equals(buProp) && "bos_org".equals(evt.getRefEntityId())) {
            HasPermOrgResult permOrgResult = getPermOrgs();
            if (permOrgResult.hasAllOrgPerm()) {
                return;
            }
            evt.getQfilters().add(new QFilter("id", "in", permOrgResult.getHasPermOrgs()));
        }
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        List<FilterColumn> filterColumnList = args.getFilterContainerInitEvent().getCommonFilterColumns();
        ListShowParameter listShowParameter = (ListShowParameter)this.getView().getFormShowParameter();
        // Lookup lists keep their default filter columns.
        if (listShowParameter.isLookUp()) {
            return;
        }
        String buProp = getBUProp();
        if (HRStringUtils.isEmpty(buProp)) {
            buProp = "org";
        }
        for (FilterColumn filterColumn : filterColumnList) {
            // Example: with property "org", only the columns "org.number" and "org.name" are
            // rebuilt. An all-org grant returns from the whole method at the first matching
            // column.
            if (HRStringUtils.equals(buProp + ".number", filterColumn.getFieldName())
                || HRStringUtils.equals(buProp + ".name", filterColumn.getFieldName())) {
                HasPermOrgResult permOrgResult = getPermOrgs();
                if (permOrgResult.hasAllOrgPerm()) {
                    return;
                }
                QFilter hasPermFilter = new QFilter("id", "in", permOrgResult.getHasPermOrgs());
                // Permitted orgs are read from bos_org, ordered by id, to fill the combo.
                DynamicObjectCollection orgCollection =
                    QueryServiceHelper.query("bos_org", "id,name", new QFilter[] {hasPermFilter}, "id");
                // A matching column must be a CommonFilterColumn, or the cast throws
                // ClassCastException.
                CommonFilterColumn commonFilterColumn = (CommonFilterColumn)filterColumn;
                List<ComboItem> combos = new ArrayList<>();
                addCombos(orgCollection, combos);
                commonFilterColumn.setComboItems(combos);
            }
        }
    }

    private void addCombos(DynamicObjectCollection orgCollection, List<ComboItem> combos) {
        for (DynamicObject org : orgCollection) {
            // Null rows are skipped; each combo item shows the org name and holds its id as a
            // string.
            if (org == null) {
                continue;
            }
            ComboItem item = new ComboItem();
            item.setCaption(new LocaleString(org.getString("name")));
            item.setValue(String.valueOf(org.get("id")));
            combos.add(item);
        }
    }

    private HasPermOrgResult getPermOrgs() {
        ListShowParameter listParameter = (ListShowParameter)this.getView().getFormShowParameter();
        String entityName = this.getEntityName();
        // With no hook value, the entity falls back to the list's bill form id.
        if (HRStringUtils.isEmpty(entityName)) {
            entityName = listParameter.getBillFormId();
        }
        String appId = this.getAppId();
        if (HRStringUtils.isEmpty(appId)) {
            // The list's app id is looked up as an app number; if no app info is found, appId
            // keeps the hook's empty value.
            String appNumber = listParameter.getAppId();
            AppInfo appInfo = AppMetadataCache.getAppInfo(appNumber);
            if (appInfo != null) {
                appId = appInfo.getId();
            }
        }
        return HRPermissionServiceHelper.getPermOrgs(appId, entityName);
    }

    /**
     * Hook for subclasses; null means fall back to the show parameter.
     */
    protected String getEntityName() {
        return null;
    }

    /**
     * Hook for subclasses naming the business-unit property; null or empty means "org".
     */
    protected String getBUProp() {
        return null;
    }

    /**
     * Hook for subclasses; null means the app id is resolved from the list's app number.
     */
    protected String getAppId() {
        return null;
    }
}
