/*
 * Static helpers around activity task instances in hrcs_activityins and the bills they process.
 * They load an instance, test its taskstatus against two status codes, report a failed operation
 * result on a form and stamp a bill with the current user and time. Each method stands alone, and
 * no state is kept between calls.
 */
package kd.hr.hbp.business.servicehelper;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IFormView;
import kd.bos.form.events.BeforeDoOperationEventArgs;

/**
 * 活动任务实例服务：查询活动实例、校验任务状态、展示活动服务的处理结果、更新单据的处理人
 */
public class ActivityServiceHelper {

    /** 活动任务实例 */
    private static final String ACTIVITY_INS = "hrcs_activityins";

    /** 任务状态：待分配 */
    private static final String STATUS_ASSIGN = "10";

    /** 任务状态：运行中 */
    private static final String STATUS_PROCESSING = "20";

    private ActivityServiceHelper() {
    }

    /** 按 id 查询活动实例，不存在时返回 null */
    public static DynamicObject getActivityInsById(String selectFields, Long activityInsId) {
        // Loads the complete instance by primary key through a helper bound to hrcs_activityins.
        return new HRBaseServiceHelper(ACTIVITY_INS).loadSingle(activityInsId);
    }

    /** 任务是否待分配或运行中 */
    public static boolean checkProcessingOrAssignStatus(DynamicObject activityIns) {
        String status = activityIns.getString("taskstatus");
        // The comparison starts from the constant, so a null taskstatus yields false instead of
        // failing.
        return STATUS_ASSIGN.equals(status) || STATUS_PROCESSING.equals(status);
    }

    /** 任务是否运行中 */
    public static boolean checkProcessingStatus(DynamicObject activityIns) {
        return STATUS_PROCESSING.equals(activityIns.getString("taskstatus"));
    }

    /** 服务处理失败时提示其信息并取消当前操作 */
    public static void showErrorMessage(OperationResult operationResult, IFormView view, BeforeDoOperationEventArgs args) {
        // A null result counts as nothing to report. Only a non-null, unsuccessful result shows
        // its message and cancels the pending operation.
        if (operationResult != null && !operationResult.isSuccess()) {
            view.showErrorNotification(operationResult.getMessage());
            args.setCancel(true);
        }
    }

    /** 单据记录当前用户为处理人及处理时间 */
    public static void updateDealUser(Object billId, String billNumber) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(billNumber);
        // billId must identify an existing bill of entity billNumber, because the loaded object is
        // modified and saved directly.
        DynamicObject bill = serviceHelper.loadSingle(billId);
        // dealuser gets the current request user's id and dealtime gets the server's current time,
        // and both are saved in one update.
        bill.set("dealuser", RequestContext.get().getCurrUserId());
        bill.set("dealtime", new Date());
        serviceHelper.updateOne(bill);
    }
}
