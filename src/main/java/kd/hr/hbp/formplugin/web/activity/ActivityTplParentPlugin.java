/*
 * Runs the task actions of an activity bill form: confirm, reject, terminate, transfer and view
 * the workflow chart. doOperation first checks the status of the task instance it is given and
 * cancels the operation with a tip if the check fails. Confirm and terminate call the remote
 * activity service directly, and a confirmed task also sets the bill status and saves the bill.
 * Reject and transfer open a modal form and pass it the task and bill identity; closedCallBack
 * then shows a success tip and refreshes once that form returns "success".
 */
package kd.hr.hbp.formplugin.web.activity;

import com.google.common.collect.Lists;

import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.hr.hbp.business.servicehelper.ActivityServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;

@ExcludeFromJacocoGeneratedReport
public class ActivityTplParentPlugin extends HRDataBaseEdit {

    /**
     * The operation keys that doOperation has a case for; the view refresh at the end of
     * doOperation still runs for any other key.
     */
    public static List operation = Lists.newArrayList("consent", "reject", "terminate", "transfer", "viewflowpicture");

    /**
     * Any case whose check fails cancels args and returns before the final refresh; a null
     * operateKey makes the String switch throw NullPointerException.
     */
    protected void doOperation(BeforeDoOperationEventArgs args, String operateKey, Long activityinsid, DynamicObject activityInsById, IFormView view, DynamicObject billDy) {
        switch (operateKey) {
            case "consent":
                // 确认处理任务
                if (!ActivityServiceHelper.checkProcessingOrAssignStatus(activityInsById)) {
                    view.showTipNotification(ResManager.loadKDString("只有待分配或运行中的任务允许处理。", "ActivityBillTplPlugin_1", "hrmp-hbp-formplugin", new Object[0]));
                    args.setCancel(true);
                    return;
                }

                // The remote call gets the task instance id, the current user id and an empty
                // string as its third argument.
                OperationResult operationResult = (OperationResult) DispatchServiceHelper.invokeBizService(
                        "hrmp",
                        "hrcs",
                        "IHRCSActivityService",
                        "consentTask",
                        new Object[]{activityinsid, RequestContext.get().getCurrUserId(), ""});
                // Whether the bill status is then updated depends only on args still being
                // uncancelled after this call.
                ActivityServiceHelper.showErrorMessage(operationResult, getView(), args);
                // 更新单据状态
                if (!args.isCancel()) {
                    updateBillStatus(billDy);
                }
                break;
            case "reject":
                // 驳回处理任务
                if (!ActivityServiceHelper.checkProcessingStatus(activityInsById)) {
                    view.showTipNotification(ResManager.loadKDString("只有运行中的任务允许驳回。", "ActivityBillTplPlugin_0", "hrmp-hbp-formplugin", new Object[0]));
                    args.setCancel(true);
                    return;
                }

                // The reject form gets the task id, the bill primary key and the bill entity name,
                // and reports back under action id "activityreject".
                FormShowParameter showParameter = new FormShowParameter();
                showParameter.setFormId("hbp_activityreject");
                showParameter.setCustomParam("activityinsid", activityinsid);
                showParameter.setCustomParam("billId", billDy.getPkValue());
                showParameter.setCustomParam("billNumber", billDy.getDataEntityType().getName());

                showParameter.setCloseCallBack(new CloseCallBack(this, "activityreject"));
                showParameter.getOpenStyle().setShowType(ShowType.Modal);
                view.showForm(showParameter);
                break;
            case "terminate":
                // 终止处理任务
                if (!ActivityServiceHelper.checkProcessingOrAssignStatus(activityInsById)) {
                    view.showTipNotification(ResManager.loadKDString("只有待分配或运行中的任务允许终止。", "ActivityBillTplPlugin_2", "hrmp-hbp-formplugin", new Object[0]));
                    args.setCancel(true);
                    return;
                }

                OperationResult terminateOpResult = (OperationResult) DispatchServiceHelper.invokeBizService("hrmp", "hrcs", "IHRCSActivityService",
                        "terminateTask", new Object[]{activityinsid, RequestContext.get().getCurrUserId(), ""});
                ActivityServiceHelper.showErrorMessage(terminateOpResult, getView(), args);
                break;
            case "transfer":
                // 转交任务
                if (!ActivityServiceHelper.checkProcessingOrAssignStatus(activityInsById)) {
                    view.showTipNotification(ResManager.loadKDString("只有待分配或运行中的任务允许转交。", "ActivityBillTplPlugin_3", "hrmp-hbp-formplugin", new Object[0]));
                    args.setCancel(true);
                    return;
                }

                FormShowParameter transFormShowParameter = new FormShowParameter();
                transFormShowParameter.setFormId("hbp_activityassign");
                transFormShowParameter.setCustomParam("activityinsid", activityinsid);
                transFormShowParameter.setCustomParam("billId", billDy.getPkValue());
                transFormShowParameter.setCustomParam("billNumber", billDy.getDataEntityType().getName());

                transFormShowParameter.setCloseCallBack(new CloseCallBack(this, "activityassign"));
                transFormShowParameter.getOpenStyle().setShowType(ShowType.Modal);
                getView().showForm(transFormShowParameter);
                break;
            case "viewflowpicture":
                // Uses the bill's bizbillid value rather than its own primary key, and runs no
                // task status check first.
                Object bizbillid = billDy.get("bizbillid");
                if(bizbillid == null){
                    view.showTipNotification(ResManager.loadKDString("主单据ID为空。", "ActivityBillTplPlugin_7", "hrmp-hbp-formplugin", new Object[0]));
                    args.setCancel(true);
                    return;
                }
                WorkflowServiceHelper.viewFlowchart(view.getPageId(), bizbillid);
                break;
        }
        // This refresh runs as soon as reject or transfer opens its modal form, before that form
        // closes, so a successful dialog triggers a second refresh in showSuccessTip.
        view.invokeOperation("refresh");
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        if ("activityreject".equals(actionId)) {
            showSuccessTip(closedCallBackEvent);
        } else if ("activityassign".equals(actionId)) {
            showSuccessTip(closedCallBackEvent);
        }
    }

    /**
     * Only the exact String "success" refreshes and notifies; null, other types or other strings
     * are ignored without any message.
     */
    private void showSuccessTip(ClosedCallBackEvent closedCallBackEvent) {
        Object returnData = closedCallBackEvent.getReturnData();
        if (returnData instanceof String) {
            String successFlag = (String) returnData;
            if ("success".equals(successFlag)) {
                getView().invokeOperation("refresh");
                getView().showSuccessNotification(ResManager.loadKDString("操作成功", "ActivityBillTplPlugin_6", "hrmp-hbp-formplugin", new Object[0]));
            }
        }
    }

    /**
     * Stamps the current user and the current time onto the bill, then persists it through the
     * helper the caller passes in.
     */
    protected void updateDealUser(DynamicObject billDy, HRBaseServiceHelper serviceHelper) {
        billDy.set("dealuser", RequestContext.get().getCurrUserId());
        billDy.set("dealtime", new Date());
        serviceHelper.updateOne(billDy);
    }

    /**
     * 更新单据状态
     *
     * @param billDy 单据实体
     */
    private void updateBillStatus(DynamicObject billDy) {
        // Overwrites billstatus with "C" whatever it held before, then saves the whole bill
        // object.
        billDy.set("billstatus", "C");
        SaveServiceHelper.save(new DynamicObject[]{billDy});
    }

}
