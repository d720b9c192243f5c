/* Stand-in of the host platform (low-code business platform API): the members this project calls, plain and in memory. */
package kd.bos.list.plugin;

import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.events.ListRowClickListener;

/** A plug-in of a list. */
public class AbstractListPlugin extends AbstractFormPlugin implements ListRowClickListener {
    /** The list gathers its query's conditions. */
    public void setFilter(SetFilterEvent e) {
    }

    @Override
    public void listRowDoubleClick(ListRowClickEvent evt) {
    }
}
