/*
 * Drives the org tree-list templates through PluginHost over the records of
 * stubs/orgtemplate.script, which each test reloads first. The tests set a user and parameters,
 * open a tree list with the ADMIN_TREE or HIS_TREE line, then send clicks, expands, searches and
 * panel commands. They read the resulting tree, rows, page cache and F7 filters. run returns the
 * current view. Tests keep that reference and assert on it after later commands, so they rely on
 * the host updating the same view object. The current user is shared request-context state, so it
 * is saved and restored around each test.
 */
package kd.hr.hbp.formplugin.web.org.template;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.FormView;
import host.PluginHost;
import host.TreeListView;
import kd.bos.context.RequestContext;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.field.DateEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

/** The org tree-list templates driven as the example start does, on the records of stubs/orgtemplate.script. */
class OrgTreeTemplatesTest {

    /**
     * Each constant is a whole treelist command: the list entity hrpi_empjob, the tree field
     * adminorg, and the plugin class. HIS_TREE is the history variant; the tests open it after a
     * show searchdate line so that it builds the tree at that date.
     */
    private static final String ADMIN_TREE = "treelist hrpi_empjob adminorg host.example.OrgTreeTemplates$AdminOrgTree";
    private static final String HIS_TREE = "treelist hrpi_empjob adminorg host.example.OrgTreeTemplates$AdminOrgHisTree";

    private final PluginHost host = new PluginHost(new PrintStream(OutputStream.nullOutputStream()));

    /** The tests set the current user; the next tests get back the one before. */
    private final long userBefore = RequestContext.get().getCurrUserId();

    @AfterEach
    void restoreUser() {
        RequestContext.get().setUserId(userBefore);
    }

    /** The script's records: its entities, rows and tables. */
    @BeforeEach
    void records() throws IOException, ReflectiveOperationException {
        // Only entity, row and table lines are replayed. The script's user, form and control
        // commands are left out, so each test starts from the records alone.
        for (String line : Files.readAllLines(Path.of("stubs/orgtemplate.script"))) {
            if (line.startsWith("entity ") || line.startsWith("row ") || line.startsWith("table ")) {
                host.run(line);
            }
        }
    }

    /**
     * Returns the host's current view. After a child panel opens, that is the panel rather than
     * the list, which is why some tests keep the list reference from an earlier call.
     */
    private FormView run(String... lines) throws ReflectiveOperationException {
        for (String line : lines) {
            host.run(line);
        }
        return host.view();
    }

    /**
     * Casts to TreeListView, so calling it on a plain form view throws ClassCastException.
     */
    private static Map<String, TreeNode> nodes(FormView list) {
        return ((TreeListView) list).getTreeView().getNodes();
    }

    /**
     * Throws NullPointerException when the node id is not in the tree. Callers use it only for
     * nodes they expect.
     */
    private static String text(FormView list, String nodeId) {
        return nodes(list).get(nodeId).getText();
    }

    @Test
    void adminOrgTreeKeepsToThePermittedBranchSearchesAndRebuildsOnAPermissionChange() throws ReflectiveOperationException {
        // User 7 is limited to the branch of North Co (200). Selecting row 1 loads and focuses
        // that row's org, 211.
        FormView list = run("user 7", "param company_name_visible true", ADMIN_TREE, "select 1");
        assertEquals("211", ((TreeListView) list).getTreeView().getFocused().getId(), "the clicked row's org, loaded and focused");
        assertEquals("North Co", ((TreeListView) list).getTreeModel().getRoot().getText());
        // Because company_name_visible is true, the region's text gets its company appended in
        // full-width parentheses.
        assertEquals("North Region（North Co）", text(list, "210"), "a region carries its company");
        assertNull(nodes(list).get("211").getChildren(), "North Sales is a leaf");
        assertFalse(nodes(list).containsKey("300"), "South Co is outside the branch");

        run("click 211");
        assertEquals(List.of("Ann"), ((TreeListView) list).getRows().stream().map(row -> row.getString("name")).collect(Collectors.toList()));
        run("treesearch Sales");
        assertEquals("211", ((TreeListView) list).getTreeView().getFocused().getId());

        // Adding a grant on 100000 that contains sub-orgs and then refreshing rebuilds the same
        // list object with the whole group as root.
        run("row hrcs_adminorgperm {\"id\": 1, \"user\": 7, \"adminorg\": 100000, \"containssub\": true}", "op refresh");
        assertEquals("100000", ((TreeListView) list).getTreeModel().getRoot().getId(), "the whole group after the grant changed");

        // User 8 has no grant, and the tree's root becomes the -3 node.
        assertEquals("-3", ((TreeListView) run("user 8", ADMIN_TREE)).getTreeModel().getRoot().getId(), "no permitted data");
    }

    @Test
    void refreshRebuildsTheTreeWhenAUserWithoutPermittedOrgsGetsAGrant() throws ReflectiveOperationException {
        FormView list = run("user 8", ADMIN_TREE);
        run("row hrcs_adminorgperm {\"id\": 3, \"user\": 8, \"adminorg\": 200, \"containssub\": true}", "op refresh");
        assertEquals("200", ((TreeListView) list).getTreeModel().getRoot().getId(), "North Co after the grant");
    }

    @Test
    void searchAndRowClickLoadAnOrgNotLoadedYetFromAnotherBranch() throws ReflectiveOperationException {
        // The search starts with focus under 620. It must still reach desk 611 under region 610,
        // which has not been expanded, so the tree loads nodes from another branch on demand.
        FormView list = run("user 1", ADMIN_TREE, "expand 600", "click 620", "treesearch Desk");
        assertEquals("611", ((TreeListView) list).getTreeView().getFocused().getId(), "the desk under the collapsed region");
        run("treesearch Depot");
        assertEquals("710", ((TreeListView) list).getTreeView().getFocused().getId(), "the depot of the collapsed Rigel Co, above the focus's level");
        // This reopens the admin tree and puts focus in Rigel Co (700). Selecting row 6 then has
        // to load the collapsed company above org 611 and attach 611 under 610.
        list = run(ADMIN_TREE, "expand 700", "click 710", "select 6");
        assertEquals("611", ((TreeListView) list).getTreeView().getFocused().getId(), "the row's org, its collapsed company loaded");
        assertEquals("610", nodes(list).get("611").getParentid());
        list = run("show searchdate 2021-03-15", HIS_TREE, "expand 7101", "treesearch Kiosk");
        assertEquals("6121", ((TreeListView) list).getTreeView().getFocused().getId(), "the kiosk valid at the date");
    }

    @Test
    void historicalTreeShowsTheVersionsValidAtTheDate() throws ReflectiveOperationException {
        // At 2021-06-30 each node shows the version valid on that date. A renamed org shows its
        // older name, and an org disabled then is left out.
        FormView list = run("user 1", "show searchdate 2021-06-30", HIS_TREE, "expand 3001", "expand 2001", "expand 2101");
        assertEquals("South Pilot", text(list, "3301"), "ran from 2020 to 2022");
        assertEquals("North Sales Old", text(list, "2111"), "its name before 2023");
        assertFalse(nodes(list).containsKey("3201"), "disabled then");

        // At 2018-06-30 no org has a parent, so everything hangs under root 999999999. At
        // 2017-06-30 there is no data at all and the root is -1.
        list = run("show searchdate 2018-06-30", HIS_TREE);
        assertEquals("999999999", ((TreeListView) list).getTreeModel().getRoot().getId(), "no parent at the date");
        assertTrue(nodes(list).containsKey("4001"));
        assertEquals("-1", ((TreeListView) run("show searchdate 2017-06-30", HIS_TREE)).getTreeModel().getRoot().getId(), "no data");
    }

    @Test
    void orgTeamTreeShowsTheTreeClassificationsWithTheirIconsWithinTheTeamPermission() throws ReflectiveOperationException {
        String teamTree = "treelist haos_orgteam parentorgteam host.example.OrgTreeTemplates$OrgTeamTree";
        // Icons follow each team's classification. Team 7003's classification is not one of the
        // tree's, so that team is not built.
        FormView list = run("user 1", teamTree, "expand 200");
        assertEquals("kdfont kdfont-xiangmutuandui4", nodes(list).get("7001").getIcon(), "a project team");
        assertEquals("kdfont kdfont-shitizuzhi", nodes(list).get("200").getIcon(), "an admin org's team");
        assertFalse(nodes(list).containsKey("7003"), "a work group is outside the tree's classifications");

        // User 7's team permission roots the tree at team 200. It includes team 7001 and excludes
        // 300.
        list = run("user 7", teamTree);
        assertEquals("200", ((TreeListView) list).getTreeModel().getRoot().getId(), "the granted team and those of its business unit");
        assertTrue(nodes(list).containsKey("7001"));
        assertFalse(nodes(list).containsKey("300"));
    }

    @Test
    void structProjectDefaultsPublishesItsIdAndLimitsItsF7() throws ReflectiveOperationException {
        FormView list = run("user 7", ADMIN_TREE);
        // The permitted structure project ids are published as a JSON array of strings in the page
        // cache under tree_perm_structprojectids.
        assertEquals("[\"1010\"]", list.getPageCache().get("tree_perm_structprojectids"));
        ListShowParameter f7 = list.showF7("structproject");
        // Index 3 is the fourth filter the F7 carries, the one that limits it to the permitted
        // projects 1010 and 2001.
        assertEquals("id in [1010, 2001]", f7.getListFilterParameter().getQFilters().get(3).toString(), "the permitted projects");
        assertTrue(list.getControl("flexstructproject").isVisible(), "custom admin structures exist");

        // Setting the field to null does not leave it empty: the plugin puts project 1010 back.
        run("set structproject null");
        assertEquals(1010L, list.getModel().getDataEntity().getDynamicObject("structproject").getLong("id"), "an emptied field keeps its project");

        // With the no-structure-project processor named as a parameter, the field is hidden and
        // its F7 gets no filters.
        list = run("param processor kd.hr.hbp.formplugin.web.org.structproject.imp.DefaultNoStructProjectProcessor",
                "list hrpi_empjob host.example.OrgTreeTemplates$StructProjectList");
        assertFalse(list.getControl("structproject").isVisible());
        assertTrue(list.showF7("structproject").getListFilterParameter().getQFilters().isEmpty());
    }

    @Test
    void panelsSetTheSearchDateAndShowDisabledAndHaveTheTreeRebuilt() throws ReflectiveOperationException {
        // The cached is_show_future_date flag is read by the criteria panel that opens next and
        // turns into a maximum on its searchdate control.
        FormView list = run("user 1", HIS_TREE, "cache is_show_future_date true");
        run("button btntreefilter", "child kd.hr.hbp.formplugin.web.org.template.OrgTreeQueryCriteriaPlugin");
        assertTrue(((DateEdit) host.view().getControl("searchdate")).getMaxDate() != null, "future dates allowed by the parent");
        // Confirming the panel writes the date into the parent list's page cache as a JSON string,
        // so the quotes are part of the value. It also rebuilds the tree at 2018-06-30, which
        // gives the no-parent root.
        run("set searchdate 2018-06-30", "request", "op confirm");
        assertEquals("\"2018-06-30\"", list.getPageCache().get("searchdate"));
        assertEquals("999999999", ((TreeListView) list).getTreeModel().getRoot().getId(), "rebuilt at the chosen date");

        list = run(ADMIN_TREE);
        // Checking chkshowdisable in the filter panel sets the list's custom parameter. Disabled
        // org 320, reached by expanding 300, then appears with a label.
        run("button btntreefilter", "child kd.hr.hbp.formplugin.web.org.template.OrgTreeListFilterTemplatePlugin", "request",
                "set chkshowdisable true", "expand 300");
        assertEquals(true, list.getFormShowParameter().getCustomParam("chkshowdisable"));
        assertEquals("已停用", nodes(list).get("320").getLabelPara().get(0).getText());
    }

    @Test
    void testPluginsHideTheCompanyNameAndLimitTheOrgExtensionF7() throws ReflectiveOperationException {
        // OrgTreeTestPlugin is listed before the template plugin and wins over
        // company_name_visible, so the region text stays without its company.
        FormView list = run("user 7", "param company_name_visible true",
                "treelist hrpi_empjob adminorg kd.hr.hbp.formplugin.web.org.test.OrgTreeTestPlugin host.example.OrgTreeTemplates$AdminOrgTree");
        assertEquals("North Region", text(list, "210"));

        FormView form = run("form hbp_orgextendtest kd.hr.hbp.formplugin.web.org.test.OrgTreeExtendTestPlugin");
        ListShowParameter f7 = form.showF7("orgextend");
        // The org extension F7 keeps to current versions. Its extra business filter travels
        // serialized under bizQFilterKey and is deserialized here for comparison.
        assertEquals("iscurrentversion = 1", f7.getListFilterParameter().getQFilters().get(0).toString());
        assertEquals("level in [1,2,3] and (adminorg.number != 1111111111111) and (adminorg != 1)",
                QFilter.fromSerializedString((String) f7.getCustomParam("bizQFilterKey")).toString());
    }
}
