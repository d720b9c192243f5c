/* Stand-in of the host platform (low-code business platform API): the members this project calls, plain and in memory. */
package kd.bos.form.operate;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.IFormView;

/** The modify operation: on a list it opens the row that has the focus. */
public class Modify extends FormOperate {
    private ListSelectedRow listFocusRow;

    public Modify(String operateKey, LocaleString operateName, IFormView view) {
        super(operateKey, operateName, view);
    }

    public ListSelectedRow getListFocusRow() {
        return listFocusRow;
    }

    public void setListFocusRow(ListSelectedRow listFocusRow) {
        this.listFocusRow = listFocusRow;
    }
}
