/*
 * Checks the rules that permission filters rest on. These are how HRCommonFilterTool and
 * HRPermFilterTool combine filter items, the cap on combo items for scheme filter columns, and how
 * HRPermUtil reads a record's field id. The tests build rows in their own Store and set the
 * current user in the request context. After each test the user goes back to 1.
 */
package kd.hr.hbp.formplugin.web.util.perm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import host.Store;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.property.BasedataProp;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.domain.odc.util.FieldConfigMap;
import kd.hr.hbp.common.model.HRFilterFieldInfo;
import kd.hr.hbp.common.model.HRFilterFieldItemInfo;
import kd.hr.hbp.formplugin.web.util.HRCommonFilterTool;

/** The rules the permission filters rest on: how items combine, the filter panel's value limit, record ids. */
class HRPermFilterRulesTest {

    /** The signed-in user is the host's one for the next test. */
    @AfterEach
    void signOut() {
        // The current user is shared state, and the first test changes it to 7.
        RequestContext.get().setUserId(1L);
    }

    private final Store store = new Store();

    @Test
    void filterItemsAreAndedInOrderAndUnknownTypesSkipped() {
        // A permission-file row gives user 7 the admin org 20, which the adminorg item turns into
        // the filter below.
        store.put(row("hbss_permfile", 1L, "user", 7L, "adminorg", 20L));
        RequestContext.get().setUserId(7L);
        // The other item has an unknown type and adds nothing. The adminorg item becomes adminorg
        // in [20], and the custom item's own filter is ANDed after it in list order.
        HRFilterFieldInfo info = new HRFilterFieldInfo(List.of(new HRFilterFieldItemInfo("other", new QFilter("a", "=", 1)),
                new HRFilterFieldItemInfo("adminorg", "adminorg"), new HRFilterFieldItemInfo("custom", new QFilter("status", "=", "C"))));
        assertEquals("adminorg in [20] and (status = C)", HRCommonFilterTool.assembleQFilterInfo(info).toString());
        // No items gives null, not an empty filter. An unknown type given straight to buildQFilter
        // also gives null.
        assertNull(HRCommonFilterTool.assembleQFilterInfo(new HRFilterFieldInfo(List.of())));
        assertNull(HRPermFilterTool.buildQFilter(null, "a", "other", "in", null, null, null, true, false));
        // With no permitted groups, HRPermFilterTool keeps the empgrp condition with an empty list
        // rather than dropping it.
        assertEquals("empgrp in []", HRPermFilterTool.assembleQFilterInfo(new HRFilterFieldInfo(
                List.of(new HRFilterFieldItemInfo("empgrp", "empgrp"))), null, null, null, true, false).toString());
    }

    @Test
    void schemeFilterColumnsOfferAtMost21OrgsByNumberOrName() {
        // 30 orgs are offered. Only the column on org.name gets combo items, and they stop at 21.
        // The org.id column gets none.
        DynamicObject[] orgs = new DynamicObject[30];
        for (int i = 0; i < orgs.length; i++) {
            orgs[i] = row("bos_org", (long) i, "name", "org" + i);
        }
        List<FilterColumn> columns = new ArrayList<>(List.of(new CommonFilterColumn("org.name", "bos_org"),
                new CommonFilterColumn("org.id", "bos_org")));
        HRCommonFilterTool.setSchemefilterF7FiledRange(columns, "org", orgs);
        assertEquals(21, ((CommonFilterColumn) columns.get(0)).getComboItems().size());
        assertEquals(0, ((CommonFilterColumn) columns.get(1)).getComboItems().size());
    }

    @Test
    void recordFieldIdIsTheReferencedIdTheNumberOrZero() {
        // adminorg is declared as base data, so the record holds an object and its id, 20, is
        // read. empgrp is a plain value, 30. org is missing, which gives 0.
        store.type("hr_emp").addProperty(new BasedataProp("adminorg", "haos_adminorghr"));
        DynamicObject record = row("hr_emp", 1L, "adminorg", row("haos_adminorghr", 20L), "empgrp", 30L);
        assertEquals(20L, HRPermUtil.getDynamicObjectFieldId(record, "adminorg"));
        assertEquals(30L, HRPermUtil.getDynamicObjectFieldId(record, "empgrp"));
        assertEquals(0L, HRPermUtil.getDynamicObjectFieldId(record, "org"));
        // FieldConfigMap gives hr_emp an admin org field name and null for hr_nofield.
        assertEquals("adminorg", FieldConfigMap.getFieldName("hr_emp").getAdminOrgFieldName());
        assertNull(FieldConfigMap.getFieldName("hr_nofield").getAdminOrgFieldName());
    }

    /**
     * values is read as key/value pairs. An odd count throws ArrayIndexOutOfBoundsException, and a
     * key that is not a String throws ClassCastException.
     */
    private DynamicObject row(String entity, Object id, Object... values) {
        DynamicObject row = new DynamicObject(store.type(entity));
        row.set("id", id);
        for (int i = 0; i < values.length; i += 2) {
            row.set((String) values[i], values[i + 1]);
        }
        return row;
    }
}
