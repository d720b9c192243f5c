/* Stand-in of the host platform (low-code business platform API): the members this project calls, plain and in memory. */
package kd.bos.form.control;

/** A grid of rows: its state holds the focused row (-1 for none); a list grid's state is a GridState. */
public abstract class AbstractGrid extends Control {
    private int focusRow = -1;

    protected AbstractGrid(String key) {
        super(key);
    }

    public AbstractGrid getEntryState() {
        return this;
    }

    public int getFocusRow() {
        return focusRow;
    }

    public void setFocusRow(int focusRow) {
        this.focusRow = focusRow;
    }

    public abstract void selectRows(int... rows);

    /** A list grid's state: whether the user ticked "select all rows". */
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
