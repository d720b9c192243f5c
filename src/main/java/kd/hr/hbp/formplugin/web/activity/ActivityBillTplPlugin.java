/*
 * Serves the same activity buttons on a single bill form, adding viewflowpicture to the registered
 * clicks. Before data is bound, the stored bill is loaded and its activity instance's task status
 * decides whether consent, reject, terminate and transfer are visible. Before a listed operation
 * runs, the bill and instance are loaded again, checked, and passed to the parent's doOperation.
 * The deal user is refreshed first unless the key is viewflowpicture, transfer or reject.
 */
package kd.hr.hbp.formplugin.web.activity;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.servicehelper.ActivityServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;

@ExcludeFromJacocoGeneratedReport
public class ActivityBillTplPlugin extends ActivityTplParentPlugin {

    private static final Log LOGGER = LogFactory.getLog(ActivityBillTplPlugin.class);

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners("consent", "reject", "terminate", "transfer", "viewflowpicture");
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // A null or zero key means there is no stored bill to look up, so the buttons keep the
        // visibility the form defines.
        Long pkValue = (Long) this.getModel().getDataEntity().getPkValue();
        if (pkValue == null || pkValue == 0L) {
            return;
        }
        // The bill is read from storage by its key, so the activity reference is the saved value
        // and not an unsaved edit in the model.
        String name = getModel().getDataEntityType().getName();
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(name);
        DynamicObject billDy = serviceHelper.loadSingle(pkValue);
        long activityInsId = billDy.getLong("activityins.id");
        DynamicObject activityInsItem = ActivityServiceHelper.getActivityInsById(null, activityInsId);
        // With no activity instance, none of the four action buttons can apply, so all are hidden.
        if (activityInsItem == null) {
            this.getView().setVisible(Boolean.FALSE, "consent", "reject", "terminate", "transfer");
        } else {
            Object status = activityInsItem.get("taskstatus");
            // The status is compared as the strings "20" and "10"; only those two values keep the
            // buttons visible. Any other value, including null or a non-string such as the number
            // 20, hides them.
            if (!"20".equals(status) && !"10".equals(status)) {
                this.getView().setVisible(Boolean.FALSE, "consent", "reject", "terminate", "transfer");
            } else {
                this.getView().setVisible(Boolean.TRUE, "consent", "reject", "terminate", "transfer");
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate op = (AbstractOperate) args.getSource();
        String operateKey = op.getOperateKey();
        if (!operation.contains(operateKey)) {
            return;
        }
        String name = this.getModel().getDataEntityType().getName();
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(name);
        Long pkValue = (Long) this.getModel().getDataEntity().getPkValue();
        // Without a saved key there is no bill to act on, so the operation is cancelled with a
        // tip.
        if (pkValue == null || pkValue == 0L) {
            args.setCancel(true);
            this.getView().showTipNotification(ResManager.loadKDString("数据不存在", "ActivityBillTplPlugin_4", "hrmp-hbp-formplugin"));
            return;
        }
        DynamicObject billDy = serviceHelper.loadSingle(pkValue);
        long activityInsId = billDy.getLong("activityins.id");
        DynamicObject activityInsItem = ActivityServiceHelper.getActivityInsById(null, activityInsId);
        // Viewing the flow picture still proceeds when the instance is missing; every other key is
        // cancelled with a tip.
        if (activityInsItem == null && !"viewflowpicture".equals(operateKey)) {
            args.setCancel(true);
            this.getView().showTipNotification(ResManager.loadKDString("活动任务实例不存在。", "ActivityBillTplPlugin_5", "hrmp-hbp-formplugin"));
            return;
        }
        // This is the same rule as on the list: the deal user is refreshed for every listed key
        // except these three, and before the parent's operation.
        if (!"viewflowpicture".equals(operateKey)
                && !"transfer".equals(operateKey)
                && !"reject".equals(operateKey)) {
            updateDealUser(billDy, serviceHelper);
        }
        // The instance passed here can be null only for viewflowpicture.
        super.doOperation(args, operateKey, activityInsId, activityInsItem, this.getView(), billDy);
    }

}
