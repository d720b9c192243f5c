/* Stand-in of the host platform (low-code business platform API): the members this project calls, plain and in memory. */
package kd.bos.impt;

import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSONObject;

import org.apache.poi.xssf.model.CommentsTable;
import org.xml.sax.SAXException;

/** Receives the rows of a workbook from the Excel reader, sheet by sheet. */
public abstract class SheetHandler {
    private String sheetName;
    private Set<String> sheetNames;
    private int rowCount;
    private boolean interrupt;

    public abstract void handleRow(ParsedRow row);

    /** Called at the end of each sheet. */
    public void endDocument() throws SAXException {
    }

    public void handleDataValidation(Set<CellValidation> cellValidations) {
    }

    /** The comments of the sheet's cells, by sheet name. */
    public void handleSheetComments(Map<String, CommentsTable> comments) {
    }

    public String getSheetName() {
        return sheetName;
    }

    /** The names of the workbook's sheets, one set for a whole read: a handler may remove the sheets it has done. */
    public Set<String> getSheetNames() {
        return sheetNames;
    }

    /** Rows of the current sheet (its last row number + 1). */
    public int getRowCount() {
        return rowCount;
    }

    /** True stops the reader after the current sheet. */
    public void setInterrupt(boolean interrupt) {
        this.interrupt = interrupt;
    }

    public boolean isInterrupt() {
        return interrupt;
    }

    void startSheet(String sheetName, Set<String> sheetNames, int rowCount) {
        this.sheetName = sheetName;
        this.sheetNames = sheetNames;
        this.rowCount = rowCount;
    }

    /** One row: its number, its non-blank cells' text by column, and each cell's style (fmt, align). */
    public static class ParsedRow {
        private final String sheetName;
        private final int rowNum;
        private final Map<Integer, String> data;
        private final Map<Integer, JSONObject> styles;

        public ParsedRow(String sheetName, int rowNum, Map<Integer, String> data, Map<Integer, JSONObject> styles) {
            this.sheetName = sheetName;
            this.rowNum = rowNum;
            this.data = data;
            this.styles = styles;
        }

        public String getSheetName() {
            return sheetName;
        }

        public int getRowNum() {
            return rowNum;
        }

        public Map<Integer, String> getData() {
            return data;
        }

        public Map<Integer, JSONObject> getStyles() {
            return styles;
        }

        public String get(int col) {
            return data.get(col);
        }

        public boolean isEmpty() {
            return data.isEmpty();
        }
    }

    /** A drop-down list of a range of cells of a sheet. */
    public static class CellValidation {
        private final String sheetName;
        private final String range;
        private final String validation;

        public CellValidation(String sheetName, String range, String validation) {
            this.sheetName = sheetName;
            this.range = range;
            this.validation = validation;
        }

        public String getSheetName() {
            return sheetName;
        }

        public String getRange() {
            return range;
        }

        public String getValidation() {
            return validation;
        }
    }
}
