/* Stand-in of the host platform (low-code business platform API): the members this project calls, plain and in memory. */
package kd.bos.entity.list.option;

/** A user's list options: whether an export with no row selected exports the whole list. */
public class ListUserOption {
    private boolean defaultExportListAll;

    public ListUserOption() {
    }

    public ListUserOption(boolean defaultExportListAll) {
        this.defaultExportListAll = defaultExportListAll;
    }

    public boolean isDefaultExportListAll() {
        return defaultExportListAll;
    }

    public void setDefaultExportListAll(boolean defaultExportListAll) {
        this.defaultExportListAll = defaultExportListAll;
    }
}
