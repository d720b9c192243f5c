/* Stand-in of the host platform (low-code business platform API): the members this project calls, plain and in memory. */
package kd.bos.form.plugin.impt;

import com.alibaba.fastjson.JSONObject;

/** One bill read from the workbook: its data and the Excel rows it spans. */
public class ImportBillData {
    private final JSONObject data;
    private final int startIndex;
    private final int endIndex;
    private int dataIndex;
    private int startRowIndex;
    private int emptyRowNum;
    private ImportEntityMapping entityMapping;

    public ImportBillData(JSONObject data, int startIndex, int endIndex) {
        this.data = data;
        this.startIndex = startIndex;
        this.endIndex = endIndex;
    }

    public ImportBillData(JSONObject data, int startIndex, int endIndex, ImportEntityMapping mapping) {
        this(data, startIndex, endIndex);
        this.entityMapping = mapping;
    }

    /** A row that failed to read (errorData) is kept like any other here. */
    public ImportBillData(JSONObject data, int startIndex, int endIndex, boolean errorData) {
        this(data, startIndex, endIndex);
    }

    public ImportEntityMapping getEntityMapping() {
        return entityMapping;
    }

    public int getEmptyRowNum() {
        return emptyRowNum;
    }

    public void setEmptyRowNum(int emptyRowNum) {
        this.emptyRowNum = emptyRowNum;
    }

    public JSONObject getData() {
        return data;
    }

    public int getStartIndex() {
        return startIndex;
    }

    public int getEndIndex() {
        return endIndex;
    }

    public boolean isEmpty() {
        return data == null || data.isEmpty();
    }

    public int getDataIndex() {
        return dataIndex;
    }

    public void setDataIndex(int dataIndex) {
        this.dataIndex = dataIndex;
    }

    public int getStartRowIndex() {
        return startRowIndex;
    }

    public void setStartRowIndex(int startRowIndex) {
        this.startRowIndex = startRowIndex;
    }
}
