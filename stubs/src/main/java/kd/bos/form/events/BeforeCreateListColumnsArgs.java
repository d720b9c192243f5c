/* Stand-in of the host platform (low-code business platform API): the members this project calls, plain and in memory. */
package kd.bos.form.events;

import java.util.ArrayList;
import java.util.List;

import kd.bos.list.IListColumn;
import kd.bos.list.ListColumn;
import kd.bos.list.ListColumnGroup;

/** The columns a list is about to create; plug-ins may change them. */
public class BeforeCreateListColumnsArgs {
    private final List<IListColumn> listColumns;
    private final List<ListColumnGroup> listGroupColumns = new ArrayList<>();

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

    public List<ListColumnGroup> getListGroupColumns() {
        return listGroupColumns;
    }

    public void addListColumnGroup(ListColumnGroup group) {
        listGroupColumns.add(group);
    }
}
