/*
 * Handles a click on a background export task. It reads the task's state from the schedule
 * service, then either downloads the finished file and clears the task, or reopens the modal
 * progress form for a task that is still running.
 */
package kd.hr.hbp.business.export;

import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.AbstractTaskClick;
import kd.bos.schedule.form.event.ClickEventArgs;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;

/**
 * 后台导出任务的点击：已结束则下载导出文件并清除任务，未结束则重新打开导出进度界面
 */
public class ExportTaskClick extends AbstractTaskClick {

    @Override
    public void click(ClickEventArgs evt) {
        TaskInfo taskInfo = ScheduleServiceHelper.queryTask(getTaskId());
        IFormView view = getParentView() == null ? getMainView() : getParentView();
        if (taskInfo.isTaskEnd()) {
            Map<String, Object> data = taskInfo.getData() == null ? null : JSONObject.parseObject(taskInfo.getData());
            // A finished task with no data, or with data lacking exportUrl, downloads nothing but
            // is still cleared.
            if (data != null && data.get("exportUrl") != null) {
                view.download((String) data.get("exportUrl"));
            }
            evt.setClearTask(true);
        } else {
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("hrcs_exportdataprogress");
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            // Passing the task id lets the progress form follow this same task.
            showParameter.setCustomParam("export_taskid", getTaskId());
            view.showForm(showParameter);
        }
    }
}
