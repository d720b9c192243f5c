/* Stand-in of the host platform (low-code business platform API): the members this project calls, plain and in memory. */
package kd.bos.schedule.form;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.form.IFormView;
import kd.bos.schedule.api.TaskInfo;

/** The user's background task panel: the tasks sent to the background, and the page that shows each task's progress. */
public class TaskClientProxy {
    private static final Map<String, JobFormInfo> TASKS = new LinkedHashMap<>();
    private static final Map<String, String> PROGRESS_PAGES = new LinkedHashMap<>();

    public static boolean isExistTask(String taskId) {
        return TASKS.containsKey(taskId);
    }

    public static void addTask(IFormView view, JobFormInfo jobFormInfo, TaskInfo taskInfo) {
        TASKS.put(taskInfo.getId(), jobFormInfo);
        host.FormView.shown().add("background task " + taskInfo.getId() + ": " + (jobFormInfo == null ? null : jobFormInfo.getJobInfo().getName()));
    }

    public static void setProgressPageId(String taskId, String pageId) {
        PROGRESS_PAGES.put(taskId, pageId);
    }
}
