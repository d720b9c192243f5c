package kd.hr.hbp.business.flow.job;

import kd.hr.hbp.common.constants.flow.FlowJobStatusEnum;

/**
 * 作业运行结果：运行状态、系统能力返回的数据，失败时的原因
 */
public class HRFlowJobResponse {
    private final FlowJobStatusEnum jobStatus;
    private final Object responseData;
    private final String message;

    public HRFlowJobResponse(FlowJobStatusEnum jobStatus, Object responseData, String message) {
        this.jobStatus = jobStatus;
        this.responseData = responseData;
        this.message = message;
    }

    public FlowJobStatusEnum getJobStatus() {
        return jobStatus;
    }

    public Object getResponseData() {
        return responseData;
    }

    public String getMessage() {
        return message;
    }
}
