/*
 * Drives the reject dialog for an activity instance whose id arrives as the activityinsid custom
 * parameter. When data is bound, the rejectto combo is filled with the workflow's reject targets
 * for the instance's current task. When rejectto changes, the rejectbacktonode checkbox is shown
 * only if the current node allows reject-and-go-back and the chosen target directly follows the
 * process start event. On confirm, the input is validated and a remote rejectToNode call is made.
 * If that call does not fail, the bill's deal user is refreshed and "success" is returned to the
 * parent.
 */
package kd.hr.hbp.formplugin.web.activity;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.bos.workflow.engine.dynprocess.freeflow.WFFlowElement;
import kd.bos.workflow.engine.dynprocess.freeflow.WFFlowNode;
import kd.bos.workflow.engine.dynprocess.freeflow.WFRejectNodesModel;
import kd.hr.hbp.business.servicehelper.ActivityServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;

/**
 * 表单界面插件， 驳回弹窗
 */
@ExcludeFromJacocoGeneratedReport
public class ActivityRejectPlugin extends HRDataBaseEdit {

    private static final Log LOGGER = LogFactory.getLog(ActivityRejectPlugin.class);
    /**
     * getNodeProp is called on this shared static instance, while the other workflow calls are
     * made through static methods.
     */
    private static WorkflowServiceHelper workflowServiceHelper = new WorkflowServiceHelper();

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners("confirm");
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // The checkbox starts hidden, and only propertyChanged can reveal it.
        this.getView().setVisible(Boolean.FALSE, "rejectbacktonode");
        // The opener must pass activityinsid as a value whose text is a whole number, or
        // Long.valueOf throws.
        Long activityinsid = Long.valueOf(this.getView().getFormShowParameter().getCustomParam("activityinsid").toString());
        DynamicObject activityInsById = ActivityServiceHelper.getActivityInsById(null, activityinsid);
        // With no instance, the combo is left without items.
        if (activityInsById == null) {
            return;
        }
        // The targets come from the instance's current workflow task id, with "Reject" as the kind
        // of node list requested.
        List<WFRejectNodesModel> rejectNodes = WorkflowServiceHelper.getRejectNodes(activityInsById.getLong("wfcurtaskid"), "Reject");
        ComboEdit comboEdit = (ComboEdit) this.getView().getControl("rejectto");
        // The capacity of 16 is only the starting size; the list grows with the number of nodes.
        ArrayList<ComboItem> comboItems = Lists.newArrayListWithCapacity(16);
        for (WFRejectNodesModel rejectNode : rejectNodes) {
            ComboItem comboItem = new ComboItem();
            LocaleString localeString = new LocaleString();
            localeString.setLocaleValue(rejectNode.getName());
            comboItem.setCaption(localeString);
            // The combo value is the node's item id, which confirm passes to rejectToNode and
            // propertyChanged compares with the start event's next node ids.
            comboItem.setValue(rejectNode.getItemId());
            comboItems.add(comboItem);
        }
        comboEdit.setComboItems(comboItems);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate op = (AbstractOperate) args.getSource();
        String operateKey = op.getOperateKey();
        if ("confirm".equals(operateKey)) {
            Long activityinsid = Long.valueOf(this.getView().getFormShowParameter().getCustomParam("activityinsid").toString());
            String rejectto = (String) this.getModelVal("rejectto");
            String reason = (String) this.getModelVal("reason");
            // The checkbox value is unboxed here, so the field must hold a Boolean.
            boolean rejectbacktonode = (Boolean) this.getModelVal("rejectbacktonode");
            // Both a target and a reason are required; the go-back flag is not checked.
            if (HRStringUtils.isEmpty(rejectto) || HRStringUtils.isEmpty(reason)) {
                this.getView().showTipNotification(ResManager.loadKDString("请按要求填写数据。", "ActivityTransferPlugin_0", "hrmp-hbp-formplugin"));
                args.setCancel(true);
                return;
            }
            // The remote service receives, in this order: the instance id, the current user id,
            // the reason, the target node, and the go-back flag.
            OperationResult operationResult = (OperationResult) DispatchServiceHelper.invokeBizService(
                    "hrmp",
                    "hrcs",
                    "IHRCSActivityService",
                    "rejectToNode",
                    new Object[]{activityinsid, RequestContext.get().getCurrUserId(), reason, rejectto, rejectbacktonode});
            ActivityServiceHelper.showErrorMessage(operationResult, this.getView(), args);
            // A null result is treated as success, so the deal-user refresh and the return to the
            // parent still happen.
            if (operationResult != null && !operationResult.isSuccess()) {
                return;
            }
            // 数据更新
            Object billId = this.getView().getFormShowParameter().getCustomParam("billId");
            String billNumber = (String) this.getView().getFormShowParameter().getCustomParam("billNumber");
            ActivityServiceHelper.updateDealUser(billId, billNumber);
            // The string "success" is handed to the parent's callback so the opener can tell that
            // the reject went through.
            this.getView().returnDataToParent("success");
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        String fieldKey = args.getProperty().getName();
        // Only changes to the reject target affect the checkbox.
        if (HRStringUtils.equals("rejectto", fieldKey)) {
            Long activityinsid = Long.valueOf(getView().getFormShowParameter().getCustomParam("activityinsid").toString());
            DynamicObject activityInsById = ActivityServiceHelper.getActivityInsById(null, activityinsid);
            String propName = "allowRejectAndGoBack";
            // The flag is read for the instance's process instance and current node. When it is
            // false, the method returns and leaves the checkbox hidden from binding.
            boolean nodeProp = (Boolean) workflowServiceHelper.getNodeProp(activityInsById.getLong("wfprocessinsid"), activityInsById.getString("wfnode"), propName);
            if (!nodeProp) {
                return;
            }
            // The elements of the process definition are searched for the start event's
            // successors.
            List<WFFlowElement> wfprocessdefinitionid = WorkflowServiceHelper.getProcElementsByProcDefId(activityInsById.getLong("wfprocessdefinitionid"));
            if (wfprocessdefinitionid == null) {
                return;
            }
            Object rejectto = this.getModelVal("rejectto");
            if (rejectto == null) {
                return;
            }
            // For example, if the start event's next nodes are A and B and the user picks B, the
            // loop reaches B and shows the checkbox.
            for (WFFlowElement wfFlowElement : wfprocessdefinitionid) {
                if ("StartSignalEvent".equals(wfFlowElement.getType())) {
                    List<WFFlowNode> nextNodes = wfFlowElement.getNextNodes();
                    if (nextNodes == null) {
                        return;
                    }
                    for (WFFlowNode nextNode : nextNodes) {
                        String nextId = nextNode.getId();
                        // An empty next id ends the search and skips the final hide, leaving
                        // visibility as it was.
                        if (HRStringUtils.isEmpty(nextId)) {
                            return;
                        }
                        if (nextId.equals(rejectto)) {
                            this.getView().setVisible(Boolean.TRUE, "rejectbacktonode");
                            return;
                        }
                    }
                }
            }
            // This line is reached only when no start-event successor matches, so a checkbox shown
            // for an earlier choice is hidden again.
            this.getView().setVisible(Boolean.FALSE, "rejectbacktonode");
        }

    }
}
