/* Stand-in of the host platform (low-code business platform API): the members this project calls, plain and in memory. */
package kd.bos.list;

import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;

/** What a list (an F7 selection list among them) is opened with. */
public class ListShowParameter extends FormShowParameter {
    private final ListFilterParameter listFilterParameter = new ListFilterParameter();
    private String billFormId;
    private boolean lookUp;
    private CloseCallBack closeCallBack;

    public ListFilterParameter getListFilterParameter() {
        return listFilterParameter;
    }

    /** The entity whose records the list shows. */
    /** The bill type the list is opened for (none here). */
    public String getBillTypeId() {
        return null;
    }

    public String getBillFormId() {
        return billFormId;
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    /** A lookup list is an F7: the user picks rows and returns them. */
    public boolean isLookUp() {
        return lookUp;
    }

    public void setLookUp(boolean lookUp) {
        this.lookUp = lookUp;
    }

    private Object[] selectedRows;

    /** The keys of the rows the list opens with selected. */
    public Object[] getSelectedRows() {
        return selectedRows;
    }

    public void setSelectedRows(Object[] selectedRows) {
        this.selectedRows = selectedRows;
    }

    public void setMultiSelect(boolean multiSelect) {
    }

    public void setF7Style(int f7Style) {
    }

    public CloseCallBack getCloseCallBack() {
        return closeCallBack;
    }

    public void setCloseCallBack(CloseCallBack closeCallBack) {
        this.closeCallBack = closeCallBack;
    }

    private kd.bos.entity.list.option.ListUserOption listUserOption;

    /** The user's options of the list; null where the user set none. */
    public kd.bos.entity.list.option.ListUserOption getListUserOption() {
        return listUserOption;
    }

    public void setListUserOption(kd.bos.entity.list.option.ListUserOption listUserOption) {
        this.listUserOption = listUserOption;
    }
}
