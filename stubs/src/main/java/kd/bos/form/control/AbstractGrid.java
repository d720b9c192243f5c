/* Stand-in of the host platform (low-code business platform API): the members this project calls, plain and in memory. */
package kd.bos.form.control;

/** A grid control; its state tells whether the user ticked "select all rows". */
public class AbstractGrid extends Control {
    public AbstractGrid(String key) {
        super(key);
    }

    public static class GridState {
        private boolean selectAllRows;

        public boolean isSelectAllRows() {
            return selectAllRows;
        }

        public void setSelectAllRows(boolean selectAllRows) {
            this.selectAllRows = selectAllRows;
        }
    }
}
