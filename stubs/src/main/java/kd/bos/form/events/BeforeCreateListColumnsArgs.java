/* Stand-in of the host platform (low-code business platform API): the members this project calls, plain and in memory. */
package kd.bos.form.events;

import java.util.List;

import kd.bos.list.IListColumn;

/** The columns a list is about to create; plug-ins may change them. */
public class BeforeCreateListColumnsArgs {
    private final List<IListColumn> listColumns;

    public BeforeCreateListColumnsArgs(List<IListColumn> listColumns) {
        this.listColumns = listColumns;
    }

    private String billFormId;

    public String getBillFormId() {
        return billFormId;
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    public void addListColumn(kd.bos.list.ListColumn column) {
        listColumns.add(column);
    }

    public List<IListColumn> getListColumns() {
        return listColumns;
    }
}
