/* Stand-in of the host platform (low-code business platform API): the members this project calls, plain and in memory. */
package kd.bos.list.plugin;

import java.util.ArrayList;
import java.util.List;

/** The plug-ins of a list, as the list calls them. */
public class ListViewPluginProxy {
    private final List<Object> plugIns = new ArrayList<>();

    public List<Object> getPlugIns() {
        return plugIns;
    }
}
