/*
 * A thin wrapper over the schedule service for background tasks, plus a per-task entry in a form
 * view's page cache. Task queries and confirmation go straight to ScheduleServiceHelper. The
 * progress page id is stored, read and removed under a key made from a fixed prefix and the task
 * id, so all three calls must use the same main view.
 */
package kd.hr.hbp.business.bgtask;

import kd.bos.form.IFormView;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;

/**
 * 后台任务：查询任务状态及其作业信息、确认任务结束、在主页面缓存中记录任务的进度页面
 */
public class HRBackgroundTaskHelper {

    private static final HRBackgroundTaskHelper INSTANCE = new HRBackgroundTaskHelper();

    /** 主页面缓存中进度页面 id 的键前缀 */
    private static final String PROGRESS_PAGE_ID = "bgtask_progresspageid_";

    private HRBackgroundTaskHelper() {
    }

    public static HRBackgroundTaskHelper getInstance() {
        return INSTANCE;
    }

    public TaskInfo getTaskInfo(String taskId) {
        return ScheduleServiceHelper.queryTask(taskId);
    }

    public JobFormInfo getJobFormInfoByTaskId(String taskId) {
        return ScheduleServiceHelper.getJobFormInfo(taskId);
    }

    /** 确认任务以该状态结束，并通知用户 */
    public void confirmEndTask(String taskId, String status) {
        confirmEndTask(taskId, status, true);
    }

    /** 确认任务以该状态结束，notify 为 false 时不通知用户 */
    public void confirmEndTask(String taskId, String status, boolean notify) {
        ScheduleServiceHelper.confirmTask(taskId, status, notify);
    }

    public String getProgressPageId(IFormView mainView, String taskId) {
        // For example, task "abc" is stored under bgtask_progresspageid_abc.
        return mainView.getPageCache().get(PROGRESS_PAGE_ID + taskId);
    }

    public void setProgressPageId(IFormView mainView, String taskId, String progressPageId) {
        mainView.getPageCache().put(PROGRESS_PAGE_ID + taskId, progressPageId);
    }

    public void removeProgressPageId(IFormView mainView, String taskId) {
        mainView.getPageCache().remove(PROGRESS_PAGE_ID + taskId);
    }
}
