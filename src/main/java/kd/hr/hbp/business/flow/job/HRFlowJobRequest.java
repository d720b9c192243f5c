/*
 * Holds the action type that HRFlowJobHandler uses to pick a job action, and the name-to-value map
 * it passes as the argument of the service call.
 */
package kd.hr.hbp.business.flow.job;

import java.util.Map;

/**
 * 作业运行请求：要运行的作业动作类型及其入参（参数名 - 运行值）
 */
public class HRFlowJobRequest {
    private String jobActionType;
    private Map<String, Object> requestData;

    public String getJobActionType() {
        return jobActionType;
    }

    public void setJobActionType(String jobActionType) {
        this.jobActionType = jobActionType;
    }

    public Map<String, Object> getRequestData() {
        return requestData;
    }

    public void setRequestData(Map<String, Object> requestData) {
        this.requestData = requestData;
    }
}
