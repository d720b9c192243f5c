/*
 * Pairs each job status value stored in jobstatus with a flow-chart style suffix. getByStatus
 * reverses the mapping with a linear scan.
 */
package kd.hr.hbp.common.constants.flow;

/**
 * 作业运行状态：status 为作业实例 jobstatus 字段保存的值，code 为流程图节点样式的后缀
 */
public enum FlowJobStatusEnum {
    STATUS_WAIT("0", "wait"),
    STATUS_RUN_SUCCESS("2", "success"),
    STATUS_RUN_FAIL("3", "fail");

    private final String status;
    private final String code;

    FlowJobStatusEnum(String status, String code) {
        this.status = status;
        this.code = code;
    }

    public String getStatus() {
        return status;
    }

    public String getCode() {
        return code;
    }

    /** 按保存的状态值取枚举，空值或未知值为等待运行 */
    public static FlowJobStatusEnum getByStatus(String status) {
        // A null or unmatched value, such as "1", falls through to STATUS_WAIT, because equals on
        // a null argument returns false.
        for (FlowJobStatusEnum value : values()) {
            if (value.status.equals(status)) {
                return value;
            }
        }
        return STATUS_WAIT;
    }
}
