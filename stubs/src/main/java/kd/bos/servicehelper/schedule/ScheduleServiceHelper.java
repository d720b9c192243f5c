/* Stand-in of the host platform (low-code business platform API): the members this project calls, plain and in memory. */
package kd.bos.servicehelper.schedule;

import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import host.Store;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.schedule.form.JobFormInfo;

/**
 * Background tasks, on the store's sch_task rows: id, status, runtime (ms), timeout (s), confirmed (the status confirmed),
 * progress and data (the task's JSON data). A dispatched realtime job runs at once, on the caller's thread.
 */
public class ScheduleServiceHelper {
    private static int dispatched;

    public static TaskInfo queryTask(String taskId) {
        DynamicObject task = Store.current().get("sch_task", taskId);
        TaskInfo info = new TaskInfo(taskId, task.getString("status"), task.getLong("runtime"));
        info.setProgress(task.get("progress") == null ? 0 : task.getInt("progress"));
        info.setData(task.getString("data"));
        return info;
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

    /** Runs the job's task class with its parameters: COMPLETED when it returns, FAILED (its message in data) when it throws. */
    public static String dispatch(JobInfo jobInfo) {
        String taskId = "task" + (++dispatched);
        DynamicObject task = new DynamicObject(Store.current().type("sch_task"));
        task.set("id", taskId);
        task.set("status", "RUNNING");
        task.set("runtime", System.currentTimeMillis());
        Store.current().put(task);
        host.FormView.shown().add("task " + taskId + " dispatched: " + jobInfo.getTaskClassname());
        try {
            AbstractTask executor = (AbstractTask) Class.forName(jobInfo.getTaskClassname()).getConstructor().newInstance();
            executor.setTaskId(taskId);
            executor.execute(RequestContext.get(), jobInfo.getParams());
            Store.current().get("sch_task", taskId).set("status", "COMPLETED");
        } catch (Exception e) {
            feedback(taskId, null, Map.of("errmsg", String.valueOf(e.getMessage())));
            Store.current().get("sch_task", taskId).set("status", "FAILED");
        }
        return taskId;
    }

    /** The task reports its progress (null: unchanged) and data, merged into what it reported before. */
    public static void feedback(String taskId, Integer progress, Map<String, Object> data) {
        DynamicObject task = Store.current().get("sch_task", taskId);
        if (progress != null) {
            task.set("progress", progress);
        }
        Map<String, Object> merged = new LinkedHashMap<>();
        if (task.getString("data") != null) {
            merged.putAll(JSON.parseObject(task.getString("data")));
        }
        merged.putAll(data);
        task.set("data", JSON.toJSONString(merged));
    }
}
