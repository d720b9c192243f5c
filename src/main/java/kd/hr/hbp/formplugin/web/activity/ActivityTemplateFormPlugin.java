/*
 * Handles the cussubmit toolbar item on an activity template form. It parses the form's
 * activityinsid field as a long and asks the remote activity service to consent that task with
 * "OK" as the opinion. If the call does not come back unsuccessful, actualendtime is set to the
 * current time.
 */
package kd.hr.hbp.formplugin.web.activity;

import java.util.Date;
import java.util.EventObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;

@ExcludeFromJacocoGeneratedReport
public class ActivityTemplateFormPlugin extends HRDataBaseEdit {

    /**
     * This key is both registered for clicks and matched in itemClick.
     */
    private static final String CUS_SUBMIT = "cussubmit";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners(CUS_SUBMIT);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        if(HRStringUtils.equals(evt.getItemKey(), CUS_SUBMIT)){
            // The field is read as a String. Text such as "123" parses, while "12a", an empty
            // string or null is caught below.
            String activityInsIdStr = (String) this.getModel().getValue("activityinsid");
            Long activityInsId;
            try{
                activityInsId = Long.valueOf(activityInsIdStr);
            }catch (Exception e){
                getView().showTipNotification(ResManager.loadKDString("活动实例ID必须为整数类型。",
                        "ActivityTemplateFormPlugin_0", "hrmp-hbp-formplugin", new Object[0]));
                return;
            }

            // The arguments, in order, are the instance id, the current user id, and "OK" as the
            // consent opinion.
            OperationResult operationResult = (OperationResult) DispatchServiceHelper.invokeBizService(
                    "hrmp",
                    "hrcs",
                    "IHRCSActivityService",
                    "consentTask",
                    new Object[]{activityInsId, RequestContext.get().getCurrUserId(),"OK"});
            // A failed result shows its message and leaves actualendtime unset, while a null
            // result is treated as success.
            if (operationResult != null && !operationResult.isSuccess()) {
                getView().showErrorNotification(operationResult.getMessage());
                return;
            }
            // The end time is stamped with the server's current time once the consent call has
            // returned without an unsuccessful result.
            this.getModel().setValue("actualendtime",new Date());
        }

    }
}
