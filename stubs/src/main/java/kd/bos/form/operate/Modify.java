/* Stand-in of the host platform (low-code business platform API): the members this project calls, plain and in memory. */
package kd.bos.form.operate;

import kd.bos.entity.datamodel.ListSelectedRow;

/** The modify operation: on a list it opens the row that has the focus. */
public class Modify extends FormOperate {
    private ListSelectedRow listFocusRow;

    public Modify(String operateKey) {
        super(operateKey);
    }

    public ListSelectedRow getListFocusRow() {
        return listFocusRow;
    }

    public void setListFocusRow(ListSelectedRow listFocusRow) {
        this.listFocusRow = listFocusRow;
    }
}
