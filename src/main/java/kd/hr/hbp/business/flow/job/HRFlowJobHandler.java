/*
 * Runs one action of a job instance. It picks the instance's jobaction entry whose actiontype
 * equals the request's action type, then calls the business service named by that entry's
 * syscapability (cloud, app, service, method), passing the request data as the argument. Any
 * runtime failure on the way, including a missing action, is logged and becomes a run-failed
 * status. In both cases the status is written to jobstatus and the instance is saved before the
 * response is returned.
 */
package kd.hr.hbp.business.flow.job;

import java.util.Objects;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.hr.hbp.common.constants.flow.FlowJobStatusEnum;

/**
 * 作业实例的运行器：运行请求类型的作业动作，即调用其系统能力所指应用服务（云、应用、服务、方法）的方法，
 * 入参为请求数据，其结果不保留；作业实例的状态记为运行成功或失败并保存
 */
public class HRFlowJobHandler {
    private static final Log LOGGER = LogFactory.getLog(HRFlowJobHandler.class);

    private final DynamicObject jobInsDy;
    private final RequestContext requestContext;

    public HRFlowJobHandler(DynamicObject jobInsDy, RequestContext requestContext) {
        this.jobInsDy = jobInsDy;
        this.requestContext = requestContext;
    }

    /**
     * The service's return value is ignored; only whether it throws decides the status. For
     * example, an action type with no matching entry throws IllegalStateException inside the try,
     * so the result is STATUS_RUN_FAIL and it is still saved.
     */
    public HRFlowJobResponse execute(HRFlowJobRequest request) {
        HRFlowJobResponse response;
        try {
            DynamicObject action = jobInsDy.getDynamicObjectCollection("jobaction").stream()
                    .filter(dy -> Objects.equals(request.getJobActionType(), dy.getString("actiontype")))
                    .findFirst().orElseThrow(() -> new IllegalStateException("no job action " + request.getJobActionType()));
            DynamicObject capability = action.getDynamicObject("syscapability");
            DispatchServiceHelper.invokeBizService(capability.getString("cloud"), capability.getString("app"),
                    capability.getString("service"), capability.getString("method"), request.getRequestData());
            response = new HRFlowJobResponse(FlowJobStatusEnum.STATUS_RUN_SUCCESS);
        } catch (RuntimeException e) {
            // The log line names the job and the current user; the exception is not rethrown, so
            // callers learn of the failure only through the returned status.
            LOGGER.error("job_run_error_" + jobInsDy.getString("name") + "_user_" + requestContext.getCurrUserId(), e);
            response = new HRFlowJobResponse(FlowJobStatusEnum.STATUS_RUN_FAIL);
        }
        // This runs after both outcomes, so the saved jobstatus always matches the returned
        // response.
        jobInsDy.set("jobstatus", response.getJobStatus().getStatus());
        SaveServiceHelper.save(new DynamicObject[] {jobInsDy});
        return response;
    }
}
