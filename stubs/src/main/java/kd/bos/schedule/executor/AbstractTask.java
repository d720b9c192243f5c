/* Stand-in of the host platform (low-code business platform API): the members this project calls, plain and in memory. */
package kd.bos.schedule.executor;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;

/** A background task the schedule service runs: it knows its task id and reports its progress. */
public abstract class AbstractTask {
    protected String taskId;

    public abstract void execute(RequestContext requestContext, Map<String, Object> params);

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public String getTaskId() {
        return taskId;
    }

    /** Progress in percent, a description, and data for the progress form (total, complete, ...). */
    public void feedbackProgress(int progress, String desc, Map<String, Object> customData) {
        ScheduleServiceHelper.feedback(taskId, progress, customData == null ? Map.of() : customData);
    }
}
