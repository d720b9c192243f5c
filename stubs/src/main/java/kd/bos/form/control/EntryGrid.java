/* Stand-in of the host platform (low-code business platform API): the members this project calls, plain and in memory. */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.report.CellStyle;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;

/** The grid of an entry: its listeners, inner field controls, cell styles and the selected rows. */
public class EntryGrid extends AbstractGrid {
    private final List<RowClickEventListener> rowClickListeners = new ArrayList<>();
    private final List<CellClickListener> cellClickListeners = new ArrayList<>();
    private final List<EntryGridBindDataListener> bindDataListeners = new ArrayList<>();
    private final List<Control> items = new ArrayList<>();
    private List<CellStyle> cellStyles = new ArrayList<>();
    private final List<HyperLinkClickListener> hyperLinkClickListeners = new ArrayList<>();
    private int[] selectRows = new int[0];

    private String entryKey;

    public EntryGrid() {
        super(null);
    }

    /** The entry whose rows the grid shows. */
    public void setEntryKey(String entryKey) {
        this.entryKey = entryKey;
    }

    public String getEntryKey() {
        return entryKey;
    }

    /** Layout settings drawn by the client: paging, pager style, toolbar place. */
    public void setSplitPage(boolean splitPage) {
    }

    public void setPageType(String pageType) {
    }

    public void setToolbarLocation(String toolbarLocation) {
    }

    public EntryGrid(String key) {
        super(key);
    }

    public void addHyperClickListener(HyperLinkClickListener listener) {
        hyperLinkClickListeners.add(listener);
    }

    /** The user clicks the hyperlink of a field in a row. */
    public void hyperLinkClick(String fieldName, int rowIndex) {
        hyperLinkClickListeners.forEach(listener -> listener.hyperLinkClick(new HyperLinkClickEvent(this, fieldName, rowIndex)));
    }

    /** The grid's state: the rows the user selected. */
    public EntryGrid getEntryState() {
        return this;
    }

    public int[] getSelectedRows() {
        return selectRows;
    }

    @Override
    public void selectRows(int... rows) {
        selectRows = rows;
        setFocusRow(rows.length > 0 ? rows[0] : -1);
    }

    /** Selects the rows and focuses the one given. */
    public void selectRows(int[] rows, int focusRow) {
        selectRows = rows;
        setFocusRow(focusRow);
    }

    public int[] getSelectRows() {
        return selectRows;
    }

    public void addRowClickListener(RowClickEventListener listener) {
        rowClickListeners.add(listener);
    }

    public void addCellClickListener(CellClickListener listener) {
        cellClickListeners.add(listener);
    }

    public void addDataBindListener(EntryGridBindDataListener listener) {
        bindDataListeners.add(listener);
    }

    public List<RowClickEventListener> getRowClickListeners() {
        return rowClickListeners;
    }

    public List<CellClickListener> getCellClickListeners() {
        return cellClickListeners;
    }

    public List<EntryGridBindDataListener> getBindDataListeners() {
        return bindDataListeners;
    }

    public List<Control> getItems() {
        return items;
    }

    public void setCellStyle(List<CellStyle> cellStyles) {
        this.cellStyles = cellStyles;
    }

    public List<CellStyle> getCellStyles() {
        return cellStyles;
    }
}
