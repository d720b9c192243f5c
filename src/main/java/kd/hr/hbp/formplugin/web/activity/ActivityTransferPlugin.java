/*
 * Handles the modal task-transfer form: on the "confirm" operation it checks that a handler and a
 * description are filled in, then calls the remote transferTask service. On success it records the
 * dealing user on the source bill and returns "success" to the form that opened it. The task
 * instance id, bill id and bill entity name are read from custom parameters the opener must have
 * set.
 */
package kd.hr.hbp.formplugin.web.activity;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.hr.hbp.business.servicehelper.ActivityServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;

@ExcludeFromJacocoGeneratedReport
public class ActivityTransferPlugin extends HRDataBaseEdit {

    private static final Log LOGGER = LogFactory.getLog(ActivityTransferPlugin.class);

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The confirm work itself is done in beforeDoOperation, matched by operate key.
        addClickListeners( "confirm");
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate op = (AbstractOperate) args.getSource();
        String operateKey = op.getOperateKey();
        if ("confirm".equals(operateKey)) {

            // activityinsid must be present and numeric: a missing parameter throws
            // NullPointerException on toString, and non-numeric text throws NumberFormatException.
            Long activityinsid = Long.valueOf(getView().getFormShowParameter().getCustomParam("activityinsid").toString());
            DynamicObject handler = (DynamicObject)getModelVal("handlers");
            OrmLocaleValue description = (OrmLocaleValue) getModelVal("description");
            // A description counts as missing when it is null or holds no locale entries at all.
            if(handler == null || description == null || description.size() == 0){
                getView().showTipNotification(ResManager.loadKDString("请按要求填写数据。", "ActivityTransferPlugin_0", "hrmp-hbp-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
            // The handler's id becomes the new assignee, and the description is sent as its text
            // for the current locale.
            OperationResult operationResult = (OperationResult) DispatchServiceHelper.invokeBizService("hrmp", "hrcs", "IHRCSActivityService",
                    "transferTask", new Object[]{activityinsid, handler.getLong("id"), description.getLocaleValue()});
            ActivityServiceHelper.showErrorMessage(operationResult, getView(), args);
            // A null result is not treated as a failure, so processing goes on to update the bill.
            if (operationResult != null && !operationResult.isSuccess()) {
                args.setCancel(true);
                return;
            }

            Object billId = getView().getFormShowParameter().getCustomParam("billId");
            String billNumber = (String) getView().getFormShowParameter().getCustomParam("billNumber");
            ActivityServiceHelper.updateDealUser(billId, billNumber);
            // The parent's closedCallBack matches this exact string to refresh and show its
            // success tip.
            getView().returnDataToParent("success");
        }
    }
}
