/*
 * Tests drive the function tree on the formula form: clicking a node renders its description into
 * deschtml, and searching prunes the tree.
 */
package kd.hr.hbp.formplugin.web.formula;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.form.control.Html;
import kd.bos.form.control.TreeView;

class FormulaFuncTreePluginTest {

    @Test
    void aClickShowsTheRenderedDescriptionAndSearchKeepsAncestorsAndDescendants() throws Exception {
        // Node 1 is the max function. Its description shows a heading, a call template with blanks
        // and its parameter list.
        FormulaHost host = new FormulaHost().run("node functree 1");
        String desc = ((Html) host.view().getControl("deschtml")).getConent();
        assertTrue(desc.contains("<h4>最大值</h4>") && desc.contains("FC[最大值]( , )") && desc.contains("<li>b (num)</li>"), desc);
        // A parameter node shows the call with that result column filled in.
        host.run("node functree 11_上限");
        assertTrue(((Html) host.view().getControl("deschtml")).getConent().contains("DG[绩效系数](等级, 司龄, 上限)"));

        host.run("find searchfunc 数学");
        TreeView tree = host.view().getControl("functree");
        // Searching the group name keeps the group, its FC root and function nodes 1 and 2 under
        // it.
        assertEquals(Set.of("FC", "group_数学", "1", "2"), tree.getNodes().keySet());
        host.run("find searchfunc 绩效");
        // A match on function 11 keeps its DG root and both parameter nodes.
        assertEquals(Set.of("DG", "11", "11_系数", "11_上限"), tree.getNodes().keySet());
        // A search with no match only tips.
        assertTrue(host.run("find searchfunc 工资").printed().contains("tip: 已完成搜索，没有找到搜索项。"));
    }
}
