/*
 * Handles activity buttons on a bill list. Consent, reject, terminate and transfer are registered
 * for clicks. For any operation key in the inherited operation collection, a single selected row
 * is required; its bill is then loaded, and the linked activity instance is looked up. Depending
 * on the key, the bill's deal user is refreshed before the bill and the instance are handed to the
 * parent's doOperation.
 */
package kd.hr.hbp.formplugin.web.activity;

import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.IListView;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.ActivityServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;

@ExcludeFromJacocoGeneratedReport
public class ActivityBillTplListPlugin extends ActivityTplParentPlugin {

  @Override
  public void registerListener(EventObject e) {
    super.registerListener(e);
    addClickListeners("consent", "reject", "terminate", "transfer");
  }

  @Override
  public void beforeDoOperation(BeforeDoOperationEventArgs args) {
    super.beforeDoOperation(args);
    AbstractOperate op = (AbstractOperate) args.getSource();
    String operateKey = op.getOperateKey();
    // Keys outside the inherited operation collection get default handling and are not checked
    // here.
    if (!operation.contains(operateKey)) {
      return;
    }
    ListSelectedRowCollection listSelectedData = args.getListSelectedData();
    // With nothing selected, the method returns without cancelling.
    if (CollectionUtils.isEmpty(listSelectedData)) {
      return;
    }
    // The primary keys are collected only to count the selection.
    List<Object> pkValues = listSelectedData.stream().map(ListSelectedRow::getPrimaryKeyValue)
        .collect(Collectors.toList());
    // Two or more selected rows cancel the operation with a tip, so exactly one row goes on to be
    // loaded.
    if (pkValues.size() > 1) {
      this.getView().showTipNotification(ResManager.loadKDString("请选择一条数据。", "ActivityBillTplListPlugin_0",
          "hrmp-hbp-formplugin"));
      args.setCancel(true);
      return;
    }
    ListSelectedRow listSelectedRow = listSelectedData.get(0);
    Object primaryKeyValue = listSelectedRow.getPrimaryKeyValue();
    // A list has no single data model, so the bill entity is taken from the list's bill form id.
    String name = ((IListView) getView()).getBillFormId();
    HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(name);
    DynamicObject billDy = serviceHelper.loadSingle(primaryKeyValue);
    long activityInsId = billDy.getLong("activityins.id");
    DynamicObject activityInsItem = ActivityServiceHelper.getActivityInsById(null, activityInsId);
    // Viewing the flow picture still proceeds when the instance is missing; every other key is
    // cancelled with a tip.
    if (activityInsItem == null && !"viewflowpicture".equals(operateKey)) {
      args.setCancel(true);
      this.getView().showTipNotification(
          ResManager.loadKDString("活动任务实例不存在。", "ActivityBillTplPlugin_5", "hrmp-hbp-formplugin"));
      return;
    }
    // The deal user is refreshed for every key in the collection except these three, and it
    // happens before the parent's operation runs.
    if (!"viewflowpicture".equals(operateKey)
        && !"transfer".equals(operateKey)
        && !"reject".equals(operateKey)) {
      updateDealUser(billDy, serviceHelper);
    }
    // Here the instance can be null only for viewflowpicture.
    super.doOperation(args, operateKey, activityInsId, activityInsItem, this.getView(), billDy);
  }

}
