/*
 * Part of the example start: a customer's tree-list plug-in with the HR cloud/app tree on its left, joining the
 * template's cloud/app tree and filters to the tree list's events.
 */
package host.example;

import java.util.EventObject;

import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.events.BuildTreeListFilterEvent;
import kd.bos.list.plugin.StandardTreeListPlugin;
import kd.hr.hbp.formplugin.web.template.IHRF7CloudAppTreeListPlugin;

public class CloudAppTreeList extends StandardTreeListPlugin implements IHRF7CloudAppTreeListPlugin {
    @Override
    public void initializeTree(EventObject e) {
        initCloudAppTree();
    }

    @Override
    public void buildTreeListFilter(BuildTreeListFilterEvent e) {
        buildCloudAppTreeListFilter(e);
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        addFilter(e);
    }
}
