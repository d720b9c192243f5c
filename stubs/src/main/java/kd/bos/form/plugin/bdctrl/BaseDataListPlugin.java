/* Stand-in of the host platform (low-code business platform API): the members this project calls, plain and in memory. */
package kd.bos.form.plugin.bdctrl;

import kd.bos.list.plugin.AbstractListPlugin;

/** The host's list plug-in of base data under organisation control. */
public class BaseDataListPlugin extends AbstractListPlugin {
}
