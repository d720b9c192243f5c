/*
 * Immutable holder of the status HRFlowJobHandler decides: run success when the service call
 * returns, and run fail when it throws.
 */
package kd.hr.hbp.business.flow.job;

import kd.hr.hbp.common.constants.flow.FlowJobStatusEnum;

/**
 * 作业运行结果：运行状态
 */
public class HRFlowJobResponse {
    private final FlowJobStatusEnum jobStatus;

    public HRFlowJobResponse(FlowJobStatusEnum jobStatus) {
        this.jobStatus = jobStatus;
    }

    public FlowJobStatusEnum getJobStatus() {
        return jobStatus;
    }
}
