/* Stand-in of the host platform (low-code business platform API): the members this project calls, plain and in memory. */
package kd.bos.schedule.form;

import kd.bos.context.RequestContext;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;

/** Watches a background task and tells the user when it has ended. */
public class BackgroundTaskSubscriber implements Runnable {
    private final String taskId;

    public BackgroundTaskSubscriber(RequestContext context, JobFormInfo jobFormInfo, String taskId) {
        this.taskId = taskId;
    }

    @Override
    public void run() {
        if (ScheduleServiceHelper.queryTask(taskId).isTaskEnd()) {
            host.FormView.shown().add("background task " + taskId + " ended: " + ScheduleServiceHelper.queryTask(taskId).getStatus());
        }
    }
}
