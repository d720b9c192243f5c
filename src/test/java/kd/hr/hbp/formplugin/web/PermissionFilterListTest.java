/*
 * Builds employees in business units 10 to 12 and admin orgs 20 to 23, role grants and HR
 * permission files for user 100, and then opens list and form plugins. It checks rows, filter
 * combo items, F7 filters and the data permission check on operations. The run helper replays the
 * whole fixture on the shared host before each script's own lines and returns the list view, or
 * null when a form is showing. Because the request context user outlives a test, signOut resets it
 * after every test.
 */
package kd.hr.hbp.formplugin.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import host.PermExamples;
import host.PluginHost;
import host.Store;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;
import kd.hr.hbp.formplugin.web.odc.perm.CommonPermissionList;

/** The permission filters of lists and the data permission check of operations, driven as the host drives them. */
class PermissionFilterListTest {

    /** The signed-in user is the host's one for the next test. */
    @AfterEach
    void signOut() {
        // The fixture's "user" lines change this shared context, so without the reset a later test
        // would start as user 100, 200 or 300.
        RequestContext.get().setUserId(1L);
    }

    private final PluginHost host = new PluginHost(new PrintStream(OutputStream.nullOutputStream()));

    /** Employees in BUs 10-12 and admin orgs 20-23 (22 disabled); user 100 may work in BUs 10, 11 (11 to delete). */
    private ListView run(String... lines) throws ReflectiveOperationException {
        // Role rows give user 100 view in BU 10 and delete in BU 11; user 200 has an app role with
        // no entity or org. Permission file 1 gives admin org 20 and group 30, file 2 gives admin
        // org 21 only for delete on hr_emp, and file 3 names the disabled admin org 22.
        for (String line : List.of("row bos_app {\"id\":\"app1\",\"number\":\"hrpi\"}",
                "row bos_formmeta {\"id\":\"hr_emp\",\"name\":\"Employee\"}",
                "row bos_org {\"id\":10,\"name\":\"North\"}", "row bos_org {\"id\":11,\"name\":\"South\"}",
                "row bos_org {\"id\":12,\"name\":\"West\"}",
                "row haos_adminorghr {\"id\":20,\"name\":\"Sales\",\"enable\":\"1\"}",
                "row haos_adminorghr {\"id\":21,\"name\":\"Finance\",\"enable\":\"1\"}",
                "row haos_adminorghr {\"id\":22,\"name\":\"Old\",\"enable\":\"0\"}",
                "row haos_adminorghr {\"id\":23,\"name\":\"R&D\",\"enable\":\"1\"}",
                "row hr_empgrp {\"id\":30}", "row hr_empgrp {\"id\":31}",
                "entity hr_emp name org:basedata=bos_org adminorg:basedata=haos_adminorghr empgrp:basedata=hr_empgrp status",
                "row hr_emp {\"id\":1,\"org\":10,\"adminorg\":20,\"empgrp\":30,\"status\":\"C\"}",
                "row hr_emp {\"id\":2,\"org\":11,\"adminorg\":21,\"empgrp\":31,\"status\":\"C\"}",
                "row hr_emp {\"id\":3,\"org\":12,\"adminorg\":23,\"empgrp\":30,\"status\":\"C\"}",
                "row hr_emp {\"id\":4,\"org\":10,\"adminorg\":22,\"empgrp\":30,\"status\":\"A\"}",
                "row perm_userrole {\"id\":1,\"user\":100,\"app\":\"app1\",\"entity\":\"hr_emp\",\"permitem\":\"view\",\"org\":10}",
                "row perm_userrole {\"id\":2,\"user\":100,\"app\":\"app1\",\"entity\":\"hr_emp\",\"permitem\":\"delete\",\"org\":11}",
                "row perm_userrole {\"id\":3,\"user\":200,\"app\":\"app1\"}",
                "row hbss_permfile {\"id\":1,\"user\":100,\"adminorg\":20,\"empgrp\":30}",
                "row hbss_permfile {\"id\":2,\"user\":100,\"app\":\"app1\",\"entity\":\"hr_emp\",\"permitem\":\"delete\",\"adminorg\":21}",
                "row hbss_permfile {\"id\":3,\"user\":100,\"adminorg\":22}", "user 100", "app hrpi")) {
            host.run(line);
        }
        // The caller's lines run after the fixture, so they can switch the user or app, add rows
        // or open a list or form.
        for (String line : lines) {
            host.run(line);
        }
        // Form scripts leave a form view, so the result is null and those callers read host.view()
        // themselves.
        return host.view() instanceof ListView ? (ListView) host.view() : null;
    }

    private static List<Object> ids(List<DynamicObject> rows) {
        return rows.stream().map(row -> row.get("id")).collect(Collectors.toList());
    }

    /**
     * Returns the combo items of the first filter column with this field name as text; orElseThrow
     * fails the test if the list has no such column.
     */
    private static String combos(ListView list, String column) {
        return list.getFilterColumns().stream().filter(item -> item.getFieldName().equals(column))
                .map(item -> ((CommonFilterColumn) item).getComboItems().toString()).findFirst().orElseThrow();
    }

    @Test
    void filterListKeepsPermittedAdminOrgsBusAndTheCustomFilterAndClearsAnAdminOrgNotPermitted() throws ReflectiveOperationException {
        // Rows 1 and 2 remain: employee 3 is in BU 12, which has no grant, and employee 4 sits in
        // the disabled admin org 22.
        ListView list = run("list hr_emp " + PermExamples.FilterList.class.getName());
        assertEquals(List.of(1L, 2L), ids(list.getRows()));
        // Only the enabled, permitted admin orgs 20 and 21 are offered; 23 is not permitted and 22
        // is disabled.
        assertEquals("[Sales, Finance]", combos(list, "adminorg.name"));
        assertEquals("[North, South]", combos(list, "org.number"));
        assertEquals("[id in [10, 11]]", list.filterF7("org.name").toString());
        assertEquals("[]", list.filterF7("adminorg.name").toString(), "only the BU field's F7 is limited");

        // Admin org 23 is outside the permitted 20 and 21, so the form clears the value; 20 is
        // kept.
        run("form hr_emp " + PermExamples.AdminOrgEdit.class.getName(), "set adminorg 23");
        assertNull(host.view().getModel().getValue("adminorg"));
        run("set adminorg 20");
        assertEquals(20L, ((DynamicObject) host.view().getModel().getValue("adminorg")).get("id"));
        // The F7 carries the permitted ids both as a filter and as custom parameters, along with a
        // flag that marks the F7 permission filter as ignored.
        ListShowParameter f7 = host.view().showF7("adminorg");
        assertEquals("[id in [20, 21]]", f7.getListFilterParameter().getQFilters().toString());
        assertEquals(true, f7.getCustomParam("ignoreF7PermFilter"));
        assertEquals(List.of(20L, 21L), f7.getCustomParam("customF7PermOrgIds"));
    }

    @Test
    void buFilterListKeepsPermittedBusUnlessAllOrgs() throws ReflectiveOperationException {
        ListView list = run("list hr_emp " + HRBUFilterList.class.getName());
        // The BU filter ignores admin orgs, so employee 4 in BU 10 stays even though its admin org
        // 22 is disabled.
        assertEquals(List.of(1L, 2L, 4L), ids(list.getRows()));
        assertEquals("[North, South]", combos(list, "org.name"));
        assertEquals("[id in [10, 11]]", list.filterF7("org.name").toString());
        // User 200's role names no org, which counts as all orgs: every row is shown and the BU
        // combo offers no items.
        list = run("user 200", "list hr_emp " + HRBUFilterList.class.getName());
        assertEquals(List.of(1L, 2L, 3L, 4L), ids(list.getRows()));
        assertEquals("[]", combos(list, "org.name"));
    }

    @Test
    void mainOrgFilterListKeepsTheMainOrgsOfEntityAndApp() throws ReflectiveOperationException {
        assertEquals(List.of(1L, 2L, 4L), ids(run("list hr_emp " + HRMainOrgFilterList.class.getName()).getRows()));
        // User 300 has no role rows, so no main org is permitted and the list is empty.
        assertEquals(List.of(), ids(run("user 300", "list hr_emp " + HRMainOrgFilterList.class.getName()).getRows()));
    }

    @Test
    void permissionFiltersFromFilterFieldInfoKeepPermittedAdminOrgsAndEmployeeGroups() throws ReflectiveOperationException {
        // Setting the permission item to delete brings in file 2's admin org 21.
        ListView list = run("app hrpi delete", "list hr_emp " + PermExamples.PermFilterList.class.getName());
        // The first filter joins files 1 to 3 into admin orgs 20, 21 and 22 with group 30; the
        // second keeps the enabled permitted orgs 20 and 21.
        assertEquals("[adminorg in [20, 21, 22] and (empgrp in [30]), adminorg in [20, 21]]", list.getFilters().toString());
        // Only employee 1 (admin org 20, group 30) passes both filters: employee 2 is in group 31
        // and employee 4 in admin org 22.
        assertEquals(List.of(1L), ids(list.getRows()));
    }

    @Test
    void operationOnARecordOutsideThePermittedSetIsCancelled() throws ReflectiveOperationException {
        // Record 2 falls outside the set permitted for delete, so the operation is cancelled with
        // a message naming the permission item and the entity, and the record stays in the store.
        ListView list = run("list hr_emp " + PermExamples.CheckList.class.getName(), "select 2");
        assertEquals("抱歉，您没有“delete”“Employee”的数据权限，请联系管理员。", list.invokeOperation("delete", "delete").getMessage());
        assertTrue(Store.current().get("hr_emp", 2L) != null);
        // Record 1 passes the same check and is deleted.
        run("select 1");
        assertTrue(list.invokeOperation("delete", "delete").isSuccess());
        assertNull(Store.current().get("hr_emp", 1L));
    }

    @Test
    void orgDesignPermissionLimitsFilterValuesAndIsCachedOnThePage() throws ReflectiveOperationException {
        // Role row 9 gives user 100 BU 10 on the position entity, so only the jobs and grade
        // schemes created in org 10 (40 and 50) are allowed.
        ListView list = run("row perm_userrole {\"id\":9,\"user\":100,\"entity\":\"hbpm_positionhr\",\"org\":10}",
                "row hbjm_jobhr {\"id\":40,\"createorg\":10}", "row hbjm_jobhr {\"id\":41,\"createorg\":11}",
                "row hbjm_jobgradescmhr {\"id\":50,\"createorg\":10}", "row hbjm_jobgradescmhr {\"id\":51,\"createorg\":11}",
                "row hbjm_jobgradehr {\"id\":60,\"jobgradescm\":50}", "row hbjm_jobgradehr {\"id\":61,\"jobgradescm\":51}",
                "row hbpm_stposition {\"id\":70,\"createorg\":10,\"adminorg\":20}",
                "row hbpm_stposition {\"id\":71,\"createorg\":10,\"adminorg\":23}",
                "entity hbpm_positionhr job:basedata=hbjm_jobhr jobgrade:basedata=hbjm_jobgradehr "
                        + "stdposition:basedata=hbpm_stposition adminorg:basedata=haos_adminorghr",
                "list hbpm_positionhr " + CommonPermissionList.class.getName());
        assertEquals("[createorg in [10]]", list.filterF7("job.name").toString());
        // The first F7 request stores the permitted org ids under this page cache key, and the
        // next request reads them back.
        assertTrue(list.getPageCache().get("OrgdesignPerm").contains("10"));
        assertEquals("[createorg in [10]]", list.filterF7("job.name").toString(), "read from the page cache");
        // Job grades are limited through their scheme: grade 60 belongs to scheme 50, which was
        // created in org 10.
        assertEquals("[jobgradescm in [50]]", list.filterColumnValues("jobgrade.name").toString());
        // Standard positions are limited both by creating org 10 and by admin orgs 20 and 22,
        // which come from permission files 1 and 3; file 2 is tied to delete on hr_emp.
        assertEquals("[createorg in [10], adminorg in [20, 22]]", list.filterF7("stdposition.name").toString());
        assertEquals("[]", list.filterF7("adminorg.name").toString());
        list = run("user 200", "list hbpm_positionhr " + CommonPermissionList.class.getName());
        // User 200's role with no org yields the always-true filter, so nothing is limited.
        assertEquals("[1 = 1]", list.filterF7("job.name").toString());
    }
}
