/*
 * Holds a whole decision table: header columns, rows, default results and the control status.
 * validateData walks every row's result cells and uses resultName to look up the header column's
 * name for the error message, so the header and the rows must share result ids.
 */
package kd.hr.hbp.common.datagrade;

import java.text.MessageFormat;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 数据分级表（决策表）：表头参数、决策行、默认结果与控件状态（edit / view）
 */
public class DataGradeTableVO {
    private ParamVO head;
    private List<ParamValue> value;
    private DefValue defValue;
    private String billStatus;

    public ParamVO getHead() {
        return head;
    }

    public void setHead(ParamVO head) {
        this.head = head;
    }

    public List<ParamValue> getValue() {
        return value;
    }

    public void setValue(List<ParamValue> value) {
        this.value = value;
    }

    public DefValue getDefValue() {
        return defValue;
    }

    public void setDefValue(DefValue defValue) {
        this.defValue = defValue;
    }

    public String getBillStatus() {
        return billStatus;
    }

    public void setBillStatus(String billStatus) {
        this.billStatus = billStatus;
    }

    /**
     * 校验决策行：每行的每个结果都要有值
     *
     * @return 错误提示，数据合法时为空串
     */
    public String validateData() {
        // A table with no row list passes the check, and so does an empty list, because the loop
        // never runs.
        if (value == null) {
            return "";
        }
        for (int row = 0; row < value.size(); row++) {
            for (ResultValue result : value.get(row).getResult()) {
                // A cell counts as filled when either its plain value or its basedata id is
                // non-empty; the first cell that has neither stops the scan.
                if (HRStringUtils.isEmpty(result.getValue()) && HRStringUtils.isEmpty(result.getBasedataId())) {
                    // Rows are reported counting from one: a missing result in the row at index 0
                    // is reported as row 1.
                    return MessageFormat.format(ResManager.loadKDString("第{0}行的结果“{1}”不能为空。", "DataGradeTableVO_0",
                            "hrmp-hbp-common", new Object[0]), row + 1, resultName(result.getId()));
                }
            }
        }
        return "";
    }

    /**
     * Returns the name of the header result column with the matching id; when the header is null
     * or no column matches, it falls back to the id as text, so 42 becomes "42".
     */
    private String resultName(long id) {
        if (head != null) {
            for (EntryVO entryVO : head.getResult()) {
                if (entryVO.getId() == id) {
                    return entryVO.getName();
                }
            }
        }
        return String.valueOf(id);
    }
}
