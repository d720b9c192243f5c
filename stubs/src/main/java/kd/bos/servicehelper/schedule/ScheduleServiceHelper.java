/* Stand-in of the host platform (low-code business platform API): the members this project calls, plain and in memory. */
package kd.bos.servicehelper.schedule;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.JobFormInfo;

/** Background tasks, on the store's sch_task rows: id, status, runtime (ms), timeout (s) and confirmed (the status confirmed). */
public class ScheduleServiceHelper {
    public static TaskInfo queryTask(String taskId) {
        DynamicObject task = Store.current().get("sch_task", taskId);
        return new TaskInfo(taskId, task.getString("status"), task.getLong("runtime"));
    }

    public static JobFormInfo getJobFormInfo(String taskId) {
        JobFormInfo info = new JobFormInfo();
        info.setTimeout((int) Store.current().get("sch_task", taskId).getLong("timeout"));
        return info;
    }

    /** The end of the task is confirmed with that status; told to the user where asked. */
    public static void confirmTask(String taskId, String status, boolean notify) {
        Store.current().get("sch_task", taskId).set("confirmed", status);
        if (notify) {
            host.FormView.shown().add("task " + taskId + " ended: " + status);
        }
    }
}
