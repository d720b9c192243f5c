/* Stand-in of the host platform (low-code business platform API): the members this project calls, plain and in memory. */
package kd.bos.mvc.list;

import kd.bos.form.IFormView;

/** The controller of an open list: the source of the close callbacks of the forms the list shows. */
public class ListController {
    private final IFormView view;

    public ListController(IFormView view) {
        this.view = view;
    }

    public IFormView getView() {
        return view;
    }
}
