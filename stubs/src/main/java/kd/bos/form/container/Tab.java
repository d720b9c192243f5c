/* Stand-in of the host platform (low-code business platform API): the members this project calls, plain and in memory. */
package kd.bos.form.container;

import java.util.LinkedHashMap;
import java.util.Map;

/** A tab control: the caption of each tab page by the page id of the form it shows. */
public class Tab extends Container {
    private final Map<String, String> tabNames = new LinkedHashMap<>();

    public Tab(String key) {
        super(key);
    }

    public void updateTabName(String pageId, String name) {
        tabNames.put(pageId, name);
    }

    public Map<String, String> getTabNames() {
        return tabNames;
    }
}
