/* Stand-in of the host platform (low-code business platform API): the members this project calls, plain and in memory. */
package kd.bos.entity.plugin;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/** The log of one imported file: messages by Excel row, counts, saved row ranges and the failed-rows file. */
public class ImportLogger {
    private String srcFile;
    private final Map<Integer, List<ImportLog>> logCache = new TreeMap<>();
    private List<int[]> delRows = new ArrayList<>();
    private int rowIndex;
    private int lastRowIndex;
    private int total;
    private int failed;
    private String errFile;

    public ImportLogger() {
    }

    public ImportLogger(String srcFile) {
        this.srcFile = srcFile;
    }

    public ImportLogger log(Integer row, String message) {
        logCache.computeIfAbsent(row, k -> new ArrayList<>()).add(new ImportLog(row, message));
        return this;
    }

    public ImportLogger log(Integer row, Throwable error) {
        return log(row, formatException(error));
    }

    public static String formatException(Throwable error) {
        StringWriter text = new StringWriter();
        error.printStackTrace(new PrintWriter(text));
        return text.toString();
    }

    /** Counts one failed row; tick() ends the count. */
    public ImportLogger fail() {
        failed++;
        return this;
    }

    public ImportLogger tick() {
        return this;
    }

    public Map<Integer, List<ImportLog>> getLogCache() {
        return logCache;
    }

    public List<int[]> getDelRows() {
        return delRows;
    }

    public void setDelRows(List<int[]> delRows) {
        this.delRows = delRows;
    }

    public String getSrcFile() {
        return srcFile;
    }

    public int getRowIndex() {
        return rowIndex;
    }

    public void setRowIndex(int rowIndex) {
        this.rowIndex = rowIndex;
    }

    public int getLastRowIndex() {
        return lastRowIndex;
    }

    public void setLastRowIndex(int lastRowIndex) {
        this.lastRowIndex = lastRowIndex;
    }

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public int getFailed() {
        return failed;
    }

    public void setFailed(int failed) {
        this.failed = failed;
    }

    public String getErrFile() {
        return errFile;
    }

    public void setErrFile(String errFile) {
        this.errFile = errFile;
    }

    /** The messages logged on the file's rows, one a line; empty when no row was logged (row -1 holds the text a plug-in
     *  gathers for the import log page, no row of the file). */
    @Override
    public String toString() {
        StringBuilder text = new StringBuilder();
        logCache.forEach((row, logs) -> logs.stream().filter(log -> row >= 0).forEach(log -> text.append(log.msg).append('\n')));
        return text.toString();
    }

    /** One message of a row. */
    public static class ImportLog {
        private final Integer row;
        public final String msg;

        public ImportLog(String msg) {
            this(null, msg);
        }

        public ImportLog(Integer row, String msg) {
            this.row = row;
            this.msg = msg;
        }

        public Integer getRow() {
            return row;
        }

        public String getMessage() {
            return msg;
        }

        @Override
        public String toString() {
            return msg;
        }
    }
}
