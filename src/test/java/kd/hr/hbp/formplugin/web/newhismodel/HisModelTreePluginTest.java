/*
 * Tests the tree-list and edit-form plugins of a parented history entity. Each test declares an
 * entity and rows through host commands, runs one user action, then checks either the enable flag
 * of every stored row or what the view shows. The enabled() helper reads all rows straight from
 * Store.current(), so its checks see persisted data rather than the view. The cases cover
 * disabling with a confirm prompt, disabling from the edit form, sibling numbers sharing a prefix,
 * current-only tree nodes and refusing a new child under a disabled parent.
 */
package kd.hr.hbp.formplugin.web.newhismodel;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import host.FormView;
import host.PluginHost;
import host.Store;

class HisModelTreePluginTest {

    private final PluginHost host = new PluginHost(new PrintStream(OutputStream.nullOutputStream()));

    /**
     * Lines run strictly in order, and later lines rely on earlier ones: the entity must be
     * declared before its rows, and the rows must exist before the list or form opens.
     */
    private void run(String... lines) throws ReflectiveOperationException {
        for (String line : lines) {
            host.run(line);
        }
    }

    /**
     * A null filter queries every hrtest_org row; each becomes "id=enable", joined by commas in
     * the store's order, e.g. "1=0,2=0,3=1".
     */
    private String enabled() {
        return Store.current().query("hrtest_org", (kd.bos.orm.query.QFilter) null).stream()
                .map(row -> row.getString("id") + "=" + row.getString("enable")).collect(Collectors.joining(","));
    }

    @Test
    void disablingANodeWithDescendantsAsksThenCascadesToCurrentVersionsOnly() throws ReflectiveOperationException {
        run("entity hrtest_org number longnumber enable iscurrentversion parent:parent=hrtest_org", "caption hrtest_org Org",
                "row hrtest_org {\"id\":1,\"number\":\"01\",\"longnumber\":\"01\",\"enable\":\"1\",\"iscurrentversion\":\"1\"}",
                "row hrtest_org {\"id\":2,\"longnumber\":\"01.02\",\"enable\":\"1\",\"iscurrentversion\":\"1\",\"parent\":1}",
                "row hrtest_org {\"id\":3,\"longnumber\":\"01.02\",\"enable\":\"1\",\"iscurrentversion\":\"0\",\"parent\":1}",
                "treelist hrtest_org parent " + HisModelTreePlugin.class.getName(), "select 1", "item tbldisable");
        // Nothing has changed yet, because disabling a node that has children waits for the
        // confirm prompt, which is the last item shown and names caption Org and number 01.
        assertEquals("1=1,2=1,3=1", enabled());
        assertEquals(true, FormView.shown().get(FormView.shown().size() - 1).startsWith("confirm: 禁用提示 | Org[01]有下级Org，"));
        run("answer Yes");
        // After Yes, node 1 and its current child 2 are disabled, while row 3 stays enabled: it
        // has the same parent and longnumber but iscurrentversion "0".
        assertEquals("1=0,2=0,3=1", enabled());
    }

    @Test
    void disablingANodeOnItsEditFormDisablesItsCurrentVersionDescendants() throws ReflectiveOperationException {
        run("entity hrtest_org number longnumber enable iscurrentversion parent:parent=hrtest_org",
                "row hrtest_org {\"id\":1,\"longnumber\":\"01\",\"enable\":\"1\",\"iscurrentversion\":\"1\"}",
                "row hrtest_org {\"id\":2,\"longnumber\":\"01.02\",\"enable\":\"1\",\"iscurrentversion\":\"1\",\"parent\":1}",
                "row hrtest_org {\"id\":3,\"longnumber\":\"01.02\",\"enable\":\"1\",\"iscurrentversion\":\"0\",\"parent\":1}",
                "show pkid 1", "form hrtest_org " + HisModelTreeCommonEdit.class.getName(), "op disable");
        // The edit form's disable operation gives the same cascade as the tree list, with no
        // prompt in between.
        assertEquals("1=0,2=0,3=1", enabled());
    }

    @Test
    void disablingANodeOnItsEditFormLeavesASiblingWhoseNumberStartsAlike() throws ReflectiveOperationException {
        run("entity hrtest_org number longnumber enable iscurrentversion parent:parent=hrtest_org",
                "row hrtest_org {\"id\":1,\"longnumber\":\"01\",\"enable\":\"1\",\"iscurrentversion\":\"1\"}",
                "row hrtest_org {\"id\":4,\"longnumber\":\"011\",\"enable\":\"1\",\"iscurrentversion\":\"1\"}",
                "show pkid 1", "form hrtest_org " + HisModelTreeCommonEdit.class.getName(), "op disable");
        // Row 4's longnumber "011" begins with "01" but is not below it, and it stays enabled, so
        // the cascade does not match bare string prefixes.
        assertEquals("1=0,4=1", enabled());
    }

    @Test
    void theGroupTreeShowsCurrentVersionsOnly() throws ReflectiveOperationException {
        run("entity hrtest_org name iscurrentversion parent:parent=hrtest_org",
                "row hrtest_org {\"id\":1,\"name\":\"HQ\",\"iscurrentversion\":\"1\"}",
                "row hrtest_org {\"id\":2,\"name\":\"Sales\",\"iscurrentversion\":\"1\",\"parent\":1}",
                "row hrtest_org {\"id\":3,\"name\":\"Sales 2020\",\"iscurrentversion\":\"0\",\"parent\":1}",
                "treelist hrtest_org parent " + HisModelGroupCommonPlugin.class.getName(), "expand 0", "expand 1");
        // After expanding, node "1" lists only Sales; "Sales 2020", whose iscurrentversion is "0",
        // is not built into the tree.
        assertEquals("[Sales]", ((host.TreeListView) host.view()).getTreeModel().getRoot().getTreeNode("1", 9).getChildren()
                .stream().map(node -> node.getText()).collect(Collectors.toList()).toString());
    }

    @Test
    void noNewNodeUnderADisabledParent() throws ReflectiveOperationException {
        run("entity hrtest_org number enable parent:parent=hrtest_org", "row hrtest_org {\"id\":1,\"number\":\"01\",\"enable\":\"0\"}",
                "treelist hrtest_org parent " + HisModelTreeCommonPlugin.class.getName(), "click 1", "op new");
        // The new operation under disabled node 1 stops with a tip that quotes its number 01, and
        // this tip is the first message on the view.
        assertEquals("tip: 上级01：该数据被禁用，请先启用再新增下级明细。", ((host.FormView) host.view()).getMessages().get(0));
    }
}
