/* Stand-in of the host platform (low-code business platform API): the members this project calls, plain and in memory. */
package kd.bos.mvc.export;

import java.util.HashMap;
import java.util.Map;

import kd.bos.servicehelper.schedule.ScheduleServiceHelper;

/**
 * An export task's progress, written into its background task's data: logid with the export log's total and complete,
 * downloadurl, fail and failmessage.
 */
public class ExportProgressImpl implements ExportProgress {
    private final String taskId;

    public ExportProgressImpl(String taskId) {
        this.taskId = taskId;
    }

    @Override
    public void feedbackLogId(Object logId) {
        Map<String, Object> data = new HashMap<>();
        data.put("logid", logId);
        kd.bos.dataentity.entity.DynamicObject log = host.Store.current().get("bos_exportlog", logId);
        if (log != null) {
            data.put("total", log.get("total"));
            data.put("complete", log.get("complete"));
        }
        ScheduleServiceHelper.feedback(taskId, null, data);
    }

    @Override
    public void feedbackFileUrl(String url) {
        Map<String, Object> data = new HashMap<>();
        data.put("downloadurl", url);
        ScheduleServiceHelper.feedback(taskId, null, data);
    }

    @Override
    public void complete() {
        ScheduleServiceHelper.feedback(taskId, 100, Map.of());
    }

    @Override
    public void fail(String message) {
        ScheduleServiceHelper.feedback(taskId, 100, Map.of("fail", true, "failmessage", message));
    }
}
