/* Stand-in of the host platform (low-code business platform API): the members this project calls, plain and in memory. */
package kd.bos.list;

import kd.bos.form.IFormView;

public interface IMobileListView extends IFormView {
}
