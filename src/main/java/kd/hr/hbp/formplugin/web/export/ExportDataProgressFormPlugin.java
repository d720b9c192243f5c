/*
 * Runs a progress form for a scheduled export task, driven by the progress bar's periodic ticks.
 * The first tick builds a JobFormInfo from the form's custom parameters and dispatches it. The
 * task id and the serialized job info are then kept in the page cache. Later ticks poll the task
 * and update the bar and the total and complete labels. Once the task has ended, one tick shows 99
 * and the next returns the result to the parent, downloads the file, writes an operation log and
 * closes the form. Closing early can hand the task over to background monitoring, and the cancel
 * button stores a suspend flag in the app cache.
 */
package kd.hr.hbp.formplugin.web.export;

import com.google.common.collect.Maps;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.util.ImportOperationLog;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.BackgroundTaskSubscriber;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.schedule.form.TaskClientProxy;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;
import kd.bos.threads.ThreadPools;

/**
 * form plugin for exporting data: dispatches the export task, tracks its
 * progress and downloads the result when it is done.
 */
public class ExportDataProgressFormPlugin extends AbstractFormPlugin implements ProgresssListener {

    /**
     * Custom-parameter keys. The same keys name the typed entries of the params map that
     * buildJobFormInfo hands to the task.
     */
    private static final String CUSTPARAM_CONTEXT = "requestcontext";
    private static final String CUSTPARAM_BYLIST = "byList";
    private static final String CUSTPARAM_ENTITYNAME = "entityname";
    private static final String CUSTPARAM_ENTITYNUMBER = "entitynumber";
    private static final String CUSTPARAM_TEMPLATEID = "templateId";
    private static final String CUSTPARAM_FILLPARENT = "fillparent";

    /**
     * Page-cache keys for state that must outlive a single tick. The cache holds only text, so the
     * flags are stored with String.valueOf and read back with Boolean.parseBoolean.
     */
    private static final String CACHEKEY_JOBFORMINFO = "export_jobforminfo";
    private static final String CACHEKEY_TASKID = "export_taskid";
    private static final String CACHEKEY_ISSTART = "isstart";
    private static final String CACHEKEY_ISFINISHED = "isfinished";

    private static final String KEY_PROGRESSBAR = "progressbarap";
    private static final String KEY_BILLNAME = "listname";
    /**
     * The total and complete keys name both the labels and the entries read from the task's JSON
     * data.
     */
    private static final String KEY_TOTAL = "total";
    private static final String KEY_COMPLETE = "complete";
    private static final String KEY_INITTIPS = "inittips";
    private static final String KEY_PROGRESSDATAS = "progressdatas";

    private static Log LOGGER = LogFactory.getLog(ExportDataProgressFormPlugin.class);

    private boolean canClose = false;

    /**
     * Both entitynumber and entityname must be non-blank. The first missing one is reported to the
     * user and ends job building, so no task is dispatched.
     */
    private boolean checkCustParams() {
        if (StringUtils.isBlank(getEntityNumber())) {
            getView().showErrorNotification(
                String.format(
                    ResManager.loadKDString("请传入参数：%s", "ExportDataProgressFormPlugin_0", "hrmp-hbp-formplugin"),
                    CUSTPARAM_ENTITYNUMBER));
            return false;
        }
        if (StringUtils.isBlank(getEntityName())) {
            getView().showErrorNotification(String
                .format(ResManager.loadKDString("请传入参数：%s", "ExportDataProgressFormPlugin_0", "hrmp-hbp-formplugin"),
                    CUSTPARAM_ENTITYNAME));
            return false;
        }
        return true;
    }

    private String getEntityNumber() {
        return (String)getView().getFormShowParameter().getCustomParam(CUSTPARAM_ENTITYNUMBER);
    }

    private String getEntityName() {
        return (String)getView().getFormShowParameter().getCustomParam(CUSTPARAM_ENTITYNAME);
    }

    /**
     * A blank or absent value means false. Any other text goes through Boolean.parseBoolean, so
     * only a case-insensitive "true" gives true.
     */
    private boolean getByList() {
        String byList = (String)getView().getFormShowParameter().getCustomParam(CUSTPARAM_BYLIST);
        if (StringUtils.isBlank(byList)) {
            return false;
        }
        return Boolean.parseBoolean(byList);
    }

    private Long getTemplateId() {
        // A direct cast, so the opener must pass the template id as a Long rather than text; an
        // absent id gives null.
        return (Long)getView().getFormShowParameter().getCustomParam(CUSTPARAM_TEMPLATEID);
    }

    private boolean getFillParent() {
        String fillparent = (String)getView().getFormShowParameter().getCustomParam(CUSTPARAM_FILLPARENT);
        if (StringUtils.isBlank(fillparent)) {
            return false;
        }
        return Boolean.parseBoolean(fillparent);
    }

    /**
     * A task id passed in the custom parameters wins over the cached one, so the form can reattach
     * to a running task. Otherwise the id saved by dispatchTask is used.
     */
    private String getTaskId() {
        if (getView().getFormShowParameter().getCustomParams().containsKey(CACHEKEY_TASKID)) {
            return (String)getView().getFormShowParameter().getCustomParam(CACHEKEY_TASKID);
        }
        return getPageCache().get(CACHEKEY_TASKID);
    }

    private void putTaskId(String taskId) {
        getPageCache().put(CACHEKEY_TASKID, taskId);
    }

    /**
     * A blank entry counts as not started. onProgress sets this flag on its first tick, and the
     * cancel click sets it too.
     */
    private boolean isStart() {
        String start = getPageCache().get(CACHEKEY_ISSTART);
        if (StringUtils.isBlank(start)) {
            return false;
        }
        return Boolean.parseBoolean(start);
    }

    private void setStart(boolean start) {
        getPageCache().put(CACHEKEY_ISSTART, String.valueOf(start));
    }

    private boolean isFinished() {
        String finished = getPageCache().get(CACHEKEY_ISFINISHED);
        if (StringUtils.isBlank(finished)) {
            return false;
        }
        return Boolean.parseBoolean(finished);
    }

    private void setFinished(boolean finished) {
        getPageCache().put(CACHEKEY_ISFINISHED, String.valueOf(finished));
    }

    /**
     * Returns null when checkCustParams fails, and dispatchTask then does nothing.
     */
    private JobFormInfo buildJobFormInfo() {
        if (!checkCustParams()) {
            return null;
        }
        JobInfo jobInfo = new JobInfo();
        jobInfo.setRunByLang(Lang.get());
        jobInfo.setName(
            String.format(ResManager.loadKDString("导出 - %s", "ExportDataProgressFormPlugin_1", "hrmp-hbp-formplugin"),
                getEntityName()));
        // 实时任务队列
        jobInfo.setJobType(JobType.REALTIME);
        jobInfo.setRunByUserId(RequestContext.get().getCurrUserId());
        // 设置任务归属应用ID，表示该任务属于某一个应用
        jobInfo.setAppId(getView().getFormShowParameter().getServiceAppId());
        jobInfo.setTaskClassname((String)getView().getFormShowParameter().getCustomParam("taskClassName"));
        // 自定义参数,在调用调度接口时经实体传入，传入任务的参数都需要进行序列化
        Map<String, Object> params = new HashMap<>();
        params.put(CUSTPARAM_CONTEXT, RequestContext.get());
        params.put(CUSTPARAM_BYLIST, getByList());
        params.put(CUSTPARAM_TEMPLATEID, getTemplateId());
        params.put(CUSTPARAM_FILLPARENT, getFillParent());
        params.put(CUSTPARAM_ENTITYNUMBER, getEntityNumber());
        params.put(CUSTPARAM_ENTITYNAME, getEntityName());
        params.put("parentpageid", getView().getFormShowParameter().getParentPageId());
        params.put("EXPORT_LIST_TYPE", getView().getFormShowParameter().getCustomParam("EXPORT_LIST_TYPE"));
        jobInfo.setParams(params);
        // All custom parameters are copied after the typed entries, so a same-named custom
        // parameter replaces them. For example, byList given as the text "true" replaces the
        // boolean put above.
        jobInfo.getParams().putAll(getView().getFormShowParameter().getCustomParams());
        // 设置调度执行表单信息，将后台执行动态表单及其关联参数
        JobFormInfo jobFormInfo = new JobFormInfo(jobInfo);
        jobFormInfo.setParentPageId(getView().getFormShowParameter().getParentPageId());
        jobFormInfo.setRootPageId(getView().getFormShowParameter().getRootPageId());
        // Background running and stopping are switched off here. Moving to the background goes
        // through this plugin's close confirmation and toBackground instead.
        jobFormInfo.setCanBackground(false);
        jobFormInfo.setCanStop(false);
        jobFormInfo.getParams().putAll(getView().getFormShowParameter().getCustomParams());
        // 包含 监控表单负责异常所在的packageId、函数名，参数为JobFromInfo中的任务结果数据
        if (getView().getFormShowParameter().getCloseCallBack() != null) {
            jobFormInfo.setCloseCallBack(getView().getFormShowParameter().getCloseCallBack());
        } else {
            CloseCallBack closeCallBack = new CloseCallBack("kd.bos.form.plugin.expt.ExportCallBack", "background_actionid");
            jobFormInfo.setCloseCallBack(closeCallBack);
        }
        // 包含 监控表单负责异常所在的packageId、函数名，参数为任务管理中JobFromInfo中的JobInfo数据
        jobFormInfo.setClickClassName("kd.bos.form.plugin.expt.ExportTaskClick");
        return jobFormInfo;
    }

    /**
     * A null job form info clears the entry. Otherwise it is stored as JSON, which getJobFormInfo
     * parses back for toBackground.
     */
    private void putJobFormInfo(JobFormInfo jobFormInfo) {
        if (jobFormInfo == null) {
            getPageCache().remove(CACHEKEY_JOBFORMINFO);
        } else {
            String str = SerializationUtils.toJsonString(jobFormInfo);
            getPageCache().put(CACHEKEY_JOBFORMINFO, str);
        }
    }

    @Override
    public void registerListener(EventObject eventObject) {
        // Listening to the bar makes each tick call onProgress, which does all polling.
        ProgressBar progressbar = (ProgressBar)getControl(KEY_PROGRESSBAR);
        progressbar.addProgressListener(this);
        this.addClickListeners(new String[] {"btncancel"});
    }

    @Override
    public void afterBindData(EventObject eventObject) {
        super.afterBindData(eventObject);
        Label title = (Label)getControl(KEY_BILLNAME);
        String text = String.format(
            ResManager.loadKDString("正在导出%s，完成后将自动下载。", "ExportDataProgressFormPlugin_2", "hrmp-hbp-formplugin"),
            getEntityName());
        title.setText(text);
        // Starting the bar begins the ticks, and the first tick dispatches the task when no task
        // id is known.
        startBar();
        String taskId = getTaskId();
        // Only for a task id that was passed in or cached: the bar is set from the task's current
        // progress, so a reopened form does not restart from zero.
        if (StringUtils.isNotBlank(taskId)) {
            // 已有任务时，显示之前的导出进度
            TaskInfo taskInfo = ScheduleServiceHelper.queryTask(taskId);
            int progress = taskInfo.getProgress();
            if (progress >= 100) {
                // 完成前进度最多显示 99
                progress = 99;
            }
            ProgressBar bar = (ProgressBar)getView().getControl(KEY_PROGRESSBAR);
            bar.setPercent(progress);
            showExportDetails(taskInfo);
        }
    }

    /**
     * Runs on every bar tick. The start flag is read before it is set, so only the first tick with
     * no task id dispatches. If that dispatch produced no id, later ticks return without polling.
     */
    @Override
    public void onProgress(ProgressEvent evt) {
        String taskId = getTaskId();
        boolean start = isStart();
        setStart(true);
        if (!start && StringUtils.isBlank(taskId)) {
            dispatchTask();
            return;
        }
        if (StringUtils.isBlank(taskId)) {
            return;
        }
        TaskInfo taskInfo = ScheduleServiceHelper.queryTask(taskId);
        // An ended task goes to complete, which needs two ended ticks before it returns data and
        // closes.
        if (taskInfo.isTaskEnd()) {
            complete(taskInfo, evt);
        } else {
            int progress = taskInfo.getProgress();
            // As in afterBindData, 100 is left for complete to set once the download has started.
            if (progress >= 100) {
                progress = 99;
            }
            evt.setProgress(progress);
            showExportDetails(taskInfo);
        }
    }

    /**
     * Closing is refused outright before the first tick has set the start flag, or while the page
     * cache holds a true suspend entry. After start, a close that closeForm did not make, while
     * the task is unfinished and has an id, is cancelled and becomes the background question. Any
     * other close goes ahead.
     */
    public void beforeClosed(BeforeClosedEvent event) {
        if (isStart() && !isSuspending()) {
            if (!canClose && !isFinished() && StringUtils.isNotBlank(getTaskId())) {
                // 询问用户是否需要后台执行
                getView().showConfirm(
                    ResManager.loadKDString("您确认要把导出转为后台执行？", "ExportDataProgressFormPlugin_3", "hrmp-hbp-formplugin"),
                    MessageBoxOptions.OKCancel, new ConfirmCallBackListener("MULTISHEET_CLOSE_CONFIRMED", this));
                // The bar stays paused while the question is open, and confirmCallBack restarts it
                // unless the answer is Yes.
                stopBar();
                event.setCancel(true);
            }
        } else {
            event.setCancel(true);
        }
    }

    /**
     * True only when the page cache holds text that parses as true under this entity's and task's
     * suspend key.
     */
    private boolean isSuspending() {
        String suspending = getPageCache().get(getCurrentAppCacheKey());
        return !StringUtils.isBlank(suspending) && Boolean.parseBoolean(suspending);
    }

    public void confirmCallBack(MessageBoxClosedEvent messageboxclosedevent) {
        super.confirmCallBack(messageboxclosedevent);
        // Any result other than Yes restarts the bar, so polling resumes where it stopped.
        if (messageboxclosedevent.getResult() == MessageBoxResult.Yes) {
            // 用户要求后台执行
            toBackground();
        } else {
            // 重新开启
            ProgressBar bar = (ProgressBar)getControl(KEY_PROGRESSBAR);
            bar.start();
        }

    }

    private void toBackground() {
        // 转为后台执行
        this.closeForm();
        String taskId = getTaskId();
        if (!StringUtils.isBlank(taskId)) {
            TaskInfo taskInfo = ScheduleServiceHelper.queryTask(taskId);
            // 检查任务是否已经登记
            if (!TaskClientProxy.isExistTask(taskId)) {
                // 查询任务信息，添加到通知面板中
                JobFormInfo jobFormInfo = getJobFormInfo();
                // 保存
                TaskClientProxy.addTask(getView(), jobFormInfo, taskInfo);
                // 通知
                BackgroundTaskSubscriber subscriber =
                    new BackgroundTaskSubscriber(RequestContext.get(), jobFormInfo, taskId);
                ThreadPools.executeOnce("task-background-monitor", subscriber);

            }
        }
    }

    /**
     * As with getTaskId, a value passed in the custom parameters takes precedence over the page
     * cache, and blank text gives null.
     */
    private JobFormInfo getJobFormInfo() {
        String str;
        if (getView().getFormShowParameter().getCustomParams().containsKey(CACHEKEY_JOBFORMINFO)) {
            str = (String)getView().getFormShowParameter().getCustomParam(CACHEKEY_JOBFORMINFO);
        } else {
            str = getPageCache().get(CACHEKEY_JOBFORMINFO);
        }
        return StringUtils.isBlank(str) ? null : (JobFormInfo)SerializationUtils.fromJsonString(str, JobFormInfo.class);
    }

    private void startBar() {
        ProgressBar bar = (ProgressBar)getView().getControl(KEY_PROGRESSBAR);
        bar.start();
    }

    private void stopBar() {
        ProgressBar bar = (ProgressBar)getView().getControl(KEY_PROGRESSBAR);
        bar.stop();
    }

    private void closeForm() {
        // Must be set before getView().close() so that beforeClosed lets this close through
        // instead of asking about background running.
        canClose = true;
        // 结束 导出数据进度条 监听
        TaskClientProxy.setProgressPageId(getTaskId(), "");
        getView().close();
    }

    /**
     * The task id and the job info are cached only after dispatch returns. From then on,
     * onProgress treats the cached id as a running task.
     */
    private void dispatchTask() {
        // 获取任务调度信息
        JobFormInfo jobFormInfo = buildJobFormInfo();
        if (jobFormInfo == null) {
            return;
        }
        String taskId = ScheduleServiceHelper.dispatch(jobFormInfo.getJobInfo());
        // 保存信息
        putTaskId(taskId);
        putJobFormInfo(jobFormInfo);
    }

    /**
     * Reads the task's JSON data. A missing total or complete is shown as the localized unknown
     * text, and blank data changes nothing.
     */
    private void showExportDetails(TaskInfo taskInfo) {
        String strData = taskInfo.getData();
        if (StringUtils.isBlank(strData)) {
            return;
        }
        Map<String, Object> data = (Map<String, Object>)SerializationUtils.fromJsonString(strData, Map.class);
        String totalCount = data.containsKey(KEY_TOTAL) ? String.valueOf(data.get(KEY_TOTAL))
            : ResManager.loadKDString("未知", "ExportDataProgressFormPlugin_4", "hrmp-hbp-formplugin");
        String completeCount = data.containsKey(KEY_COMPLETE) ? String.valueOf(data.get(KEY_COMPLETE))
            : ResManager.loadKDString("未知", "ExportDataProgressFormPlugin_4", "hrmp-hbp-formplugin");
        Label totalLabel = (Label)getControl(KEY_TOTAL);
        totalLabel.setText(totalCount);
        Label completeLabel = (Label)getControl(KEY_COMPLETE);
        completeLabel.setText(completeCount);
        // The presence of total is the signal that counting has begun. The first tick that sees it
        // hides the initial tip and reveals the progress data panel through its gr metadata
        // property.
        if (data.containsKey(KEY_TOTAL)) {
            // 隐藏初始提示
            getView().setVisible(false, new String[] {KEY_INITTIPS});
            // 显示进度数据面板
            Map<String, Object> notHidden = new HashMap<String, Object>();
            notHidden.put("gr", 1);
            getView().updateControlMetadata(KEY_PROGRESSDATAS, notHidden);
        }
    }

    /**
     * Builds the map handed to the parent in complete: the task as JSON under taskinfo and its end
     * flag as text under taskend. A null task gives null.
     */
    private Map<String, String> packageReturnResult(TaskInfo taskInfo) {
        if (taskInfo == null) {
            return null;
        }
        Map<String, String> result = Maps.newHashMapWithExpectedSize(2);
        String taskInfoStr = SerializationUtils.toJsonString(taskInfo);
        result.put("taskinfo", taskInfoStr);
        result.put("taskend", String.valueOf(taskInfo.isTaskEnd()));
        return result;
    }

    /**
     * The finished flag is read before it is set, so the first ended tick only shows 99 and the
     * details. The second ended tick returns the data, downloads, closes and logs. A FAILED status
     * shows an error and stops the bar instead, and so does task data with fail true and a
     * non-blank failmessage.
     */
    private void complete(TaskInfo taskInfo, ProgressEvent progressEvent) {
        boolean isFinished = isFinished();
        setFinished(true);
        Map<String, Object> taskData = getTaskCustData(taskInfo);
        if (StringUtils.equalsIgnoreCase("FAILED", taskInfo.getStatus())) {
            String errMsg = ResManager.loadKDString("导出失败，请查日志分析。", "ExportDataProgressFormPlugin_5", "hrmp-hbp-formplugin");
            getView().showErrorNotification(errMsg);
            stopBar();
            return;
        }
        if (taskData.containsKey("fail")) {
            // The task data must hold fail as a JSON boolean, since the value is cast and unboxed
            // here.
            boolean fail = (boolean)taskData.get("fail");
            String failmessage = (String)taskData.get("failmessage");
            if (fail && StringUtils.isNotBlank(failmessage)) {
                getView().showErrorNotification(failmessage);
                stopBar();
                return;
            }
        }
        if (!isFinished) {
            progressEvent.setProgress(99);
            showExportDetails(taskInfo);
            return;
        }
        // The parent gets the result before the download starts and before the form closes.
        getView().returnDataToParent(packageReturnResult(taskInfo));
        // The download happens only when the task data carries a non-blank downloadurl. Without
        // one the form still closes normally.
        if (taskData.containsKey("downloadurl")) {
            String url = (String)taskData.get("downloadurl");
            if (StringUtils.isNotBlank(url)) {
                getView().download(url);
            }
        }
        progressEvent.setProgress(100);

        stopBar();
        closeForm();
        // 日志记录
        createOperationLogByExportDetail(Boolean.TRUE, taskInfo);
        // A normal finish removes this entity's and task's suspend entry from the app cache.
        getCurrentAppCache().remove(getCurrentAppCacheKey());
    }

    /**
     *
     * @param success
     *            导出成功和失败有区别
     * @param taskInfo
     *            导出任务
     */
    private void createOperationLogByExportDetail(Boolean success, TaskInfo taskInfo) {
        // 1.按列表导出 2.按导出模板导出 3.按导入模板下载 4.第一二种 是导出结果，第三种是导入模板
        // 根据taskInfo 中返回的导出的数据的条数，添加在 ImportOperationLog中
        // 先获取结果集合
        Map<String, Object> data = getTaskCustData(taskInfo);
        // A missing complete count is written as Unknown in the log description.
        String completeCount = data.containsKey(KEY_COMPLETE) ? String.valueOf(data.get(KEY_COMPLETE)) : "Unknown";

        String exportType = (String)getView().getFormShowParameter().getCustomParam("EXPORT_LIST_TYPE");
        // 生成多语言的操作描述
        String opName;
        String opDesc;
        // byList takes precedence over EXPORT_LIST_TYPE. After it, IMPT and EXPT select the
        // template kinds, and any other type only logs a warning and writes no operation log. A
        // false success picks the FAIL description, which has no count. complete only passes TRUE.
        if (getByList()) {
            // 按列表导出
            opName = ImportOperationLog.OperationEnum.EXPORT_LIST_RESULT.getOpName();
            opDesc = success ? String.format(ImportOperationLog.OperationEnum.EXPORT_LIST_RESULT.getOpDescFormat(), completeCount) : ImportOperationLog.OperationEnum.EXPORT_LIST_FAIL.getOpDescFormat();
        } else if ("IMPT".equals(exportType)){
            // 下载导入模板
            opName = ImportOperationLog.OperationEnum.EXPORT_BY_IMPORT_TEMPLATE_RESULT.getOpName();
            opDesc = success ? String.format(ImportOperationLog.OperationEnum.EXPORT_BY_IMPORT_TEMPLATE_RESULT.getOpDescFormat(), completeCount) : ImportOperationLog.OperationEnum.EXPORT_BY_IMPORT_TEMPLATE_FAIL.getOpDescFormat();
        } else if ("EXPT".equals(exportType)) {
            // 按导出模板导出
            opName = ImportOperationLog.OperationEnum.EXPORT_BY_EXPORT_TEMPLATE_RESULT.getOpName();
            opDesc = success ? String.format(ImportOperationLog.OperationEnum.EXPORT_BY_EXPORT_TEMPLATE_RESULT.getOpDescFormat(), completeCount) : ImportOperationLog.OperationEnum.EXPORT_BY_EXPORT_TEMPLATE_FAIL.getOpDescFormat();
        } else {
            LOGGER.warn(" createOperationLogByExportDetail type is not support ");
            return ;
        }

        ImportOperationLog.getInstance().createAppLog(getEntityNumber(), opName, opDesc);
    }

    /**
     * Blank data gives an empty map, so callers can use containsKey without a null check.
     */
    private Map<String, Object> getTaskCustData(TaskInfo taskInfo) {
        String strData = taskInfo.getData();
        if (StringUtils.isBlank(strData)) {
            return new HashMap<>();
        }
        return (Map<String, Object>)SerializationUtils.fromJsonString(strData, Map.class);
    }

    @Override
    public void click(EventObject evt) {
        Control source = (Control)evt.getSource();
        String controlKey = source.getKey();
        // Cancel stores the suspend key, with itself as the value, in the app cache of the
        // entity's app. It then notifies the parent and closes the form.
        if ("btncancel".equals(controlKey)) {
            // 手动设置标识 和 获取标识
            getCurrentAppCache().put(getCurrentAppCacheKey(), getCurrentAppCacheKey());
            IFormView parentView = getView().getParentView();
            if (parentView != null) {
                parentView.showSuccessNotification(
                    ResManager.loadKDString("导出数据已被终止。", "ExportDataProgressFormPlugin_6", "hrmp-hbp-formplugin"));
                getView().sendFormAction(parentView);
            }
            // Start must be true before closeForm, because beforeClosed cancels every close made
            // before the first tick.
            setStart(true);
            closeForm();
        }
    }

    private IAppCache getCurrentAppCache() {
        // The app cache is chosen by the app id of the entity named by entitynumber, so a blank or
        // unknown entity number breaks this lookup.
        return AppCache.get(EntityMetadataCache.getDataEntityType(getEntityNumber()).getAppId());
    }

    /**
     * For entity number demo_entity and task id 123 the key is EXPT_SUSPEND_demo_entity_123.
     * Without a task id it is EXPT_SUSPEND_demo_entity.
     */
    private String getCurrentAppCacheKey() {
        String taskId = StringUtils.isNotBlank(getTaskId()) ? "_" + getTaskId() : "";
        return "EXPT_SUSPEND_" + getEntityNumber() + taskId;
    }

}
