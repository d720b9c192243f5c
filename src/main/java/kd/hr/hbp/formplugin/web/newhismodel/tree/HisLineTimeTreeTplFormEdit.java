/*
 * Runs a tree-structure check before the save, confirmchange and confirmchangenoaudit operations
 * of a timeline history form. If HisTreeTplTool reports affected parents, the operation is
 * cancelled and a confirmation form opens with the collected tips and the parents serialized to
 * JSON. When that form closes under action id hbp_histreeoptips and returns an operation key, the
 * key is invoked again. The page-cache entry skipValidateVersionChange is set to 1 only around
 * that one invokeOperation call.
 */
package kd.hr.hbp.formplugin.web.newhismodel.tree;

import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.newhismodel.HisLineTimeTplFormEdit;
import kd.hr.hbp.formplugin.web.util.newhismodel.HisShowFormHandler;
import kd.hr.hbp.formplugin.web.util.newhismodel.HisTreeTplTool;

/**
 * 树形结构模板编辑插件
 */
public class HisLineTimeTreeTplFormEdit extends HisLineTimeTplFormEdit {

    private static final Log LOGGER = LogFactory.getLog(HisLineTimeTreeTplFormEdit.class);

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // The parent class runs first so that its own checks can cancel the operation. The
        // isCancel test below depends on this order.
        super.beforeDoOperation(args);
        AbstractOperate op = (AbstractOperate) args.getSource();
        String operateKey = op.getOperateKey();
        switch (operateKey) {
            // 保存校验
            case "save":
            case "confirmchange":
            case "confirmchangenoaudit":
                // 已失败的不校验
                if (args.isCancel()) {
                    break;
                }
                showTreeTips(args, operateKey);
                break;
            default:
                break;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        if (!HRStringUtils.equals(event.getActionId(), "hbp_histreeoptips")) {
            return;
        }
        // The confirmation form returns an operation key as a string. A null or empty return
        // leaves the operation unrun.
        String opNum = (String) event.getReturnData();
        if (HRStringUtils.isNotEmpty(opNum)) {
            // The flag is put just before the invocation and removed right after it, so operations
            // started later do not find it in the page cache.
            getView().getPageCache().put("skipValidateVersionChange", "1");
            getView().invokeOperation(opNum);
            getView().getPageCache().remove("skipValidateVersionChange");
        }
    }

    private void showTreeTips(BeforeDoOperationEventArgs args, String operateKey) {
        // 树形结构校验
        StringBuilder tips = new StringBuilder();
        Date startDate = (Date) getModel().getValue("bsed");
        Date endDate = (Date) getModel().getValue("bsled");
        // This stays null when no parent is selected, and null is then handed to the tool.
        String parentLongNumber = null;
        DynamicObject parent = (DynamicObject) getModel().getValue("parent");
        if (parent != null) {
            parentLongNumber = parent.getString("longnumber");
        }
        // The tool appends message text into tips and returns the parent rows as maps. A non-empty
        // list is the only signal used here to stop and ask for confirmation.
        List<Map<String, Object>> parents = HisTreeTplTool.validateTreeSaveOrConfirmChange(getModel().getDataEntityType().getName(), operateKey, startDate, endDate, parentLongNumber, tips);
        if (parents != null && !parents.isEmpty()) {
            // The operation is cancelled first. It can run again only through closedCallBack,
            // which is why this plugin is passed as the callback target.
            args.setCancel(true);
            HisShowFormHandler.getInstance().openTreeConfirmOpTips(getView(), tips.toString(), SerializationUtils.toJsonString(parents), this);
        }
    }
}
