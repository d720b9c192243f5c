/*
 * Runs a conflict-tips dialog that shows a tip text and a chain-shaped tree built from the
 * "treeNodes" JSON custom parameter. The enable checkbox, save and confirm buttons start disabled.
 * Clicking a tree node opens a history data change modal with this plugin as its callback. When
 * that modal closes, the plugin revalidates using the bsed and bsled dates and the parent long
 * number, and enables the checkbox only if validation returns null. Ticking the checkbox enables
 * save and confirm. On save or confirmchange the plugin checks the current user's permission: if
 * it is missing, it shows an error and cancels; otherwise it returns the operation key to the
 * parent and closes.
 */
package kd.hr.hbp.formplugin.web.newhismodel;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.control.Label;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.hbp.business.util.HRBaseDataConfigUtil;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.util.newhismodel.HisShowFormHandler;
import kd.hr.hbp.formplugin.web.util.newhismodel.HisTreeTplTool;

/**
 * @类描述  提示有冲突弹框控制插件，当存在时间冲突时，打开冲突提示弹框
 */
public class HisLineTimeTreeOpTipsPlugin extends AbstractFormPlugin {
    //提示控件标识
    private static final String CONTROL_TIPS = "tips";
    //树形控件标识
    private static final String CONTROL_TREE = "treeviewap";
    //启用勾选框控件标识
    private static final String CONTROL_ENABLE_CHECKBOX = "enablecheckbox";
    //保存按钮标识
    private static final String BTN_SAVE = "btnsave";
    //确认变更按钮标识
    private static final String BTN_CONFIRM_CHANGE = "btnok";
    //确认变更标识
    private static final String OP_CONFIRM_CHANGE = "confirmchange";

    /**
     * This is set in beforeBindData and set again in beforeDoOperation before it is read there,
     * since plugin fields are not kept across requests.
     */
    private boolean needAudit = false;

    private static final Log LOGGER = LogFactory.getLog(HisLineTimeTreeOpTipsPlugin.class);

    @Override
    public void registerListener(EventObject evt) {
        super.registerListener(evt);
        TreeView treeView = this.getControl(CONTROL_TREE);
        // The click listener is registered on every request, together with this plugin instance.
        treeView.addTreeNodeClickListener(getTreeNodeClickListener());
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        //启用勾选框改变，表单按钮控制失效/生效状态
        if (CONTROL_ENABLE_CHECKBOX.equals(e.getProperty().getName())) {
            // Only the first change entry is read. Any new value other than Boolean.TRUE,
            // including null, disables both buttons.
            if (Boolean.TRUE.equals(e.getChangeSet()[0].getNewValue())) {
                this.getView().setEnable(Boolean.TRUE, new String[]{BTN_SAVE, BTN_CONFIRM_CHANGE});
            } else {
                this.getView().setEnable(Boolean.FALSE, new String[]{BTN_SAVE, BTN_CONFIRM_CHANGE});
            }
        }
    }


    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        //设置提示内容
        String tips = (String) this.getView().getFormShowParameter().getCustomParam(CONTROL_TIPS);
        Label label = this.getControl(CONTROL_TIPS);
        label.setText(tips);
        //获取树节点字符串信息
        String treeNodeStr = (String) this.getView().getFormShowParameter().getCustomParam("treeNodes");
        // The JSON must be a list of maps, each with "id" and "name". It is parsed with
        // List.class, so the element types are not checked.
        List<Map<String, Object>> treeNodes = SerializationUtils.fromJsonString(treeNodeStr, List.class);
        //构建树控件展示信息
        constructTreeView(treeNodes);
        // The audit flag is looked up by the "entityId" custom parameter, not by this dialog's own
        // entity id.
        needAudit =  HRBaseDataConfigUtil.getAudit(
                (String)this.getView().getFormShowParameter().getCustomParam("entityId"));
    }


    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        //打开弹框默认禁用启用与按钮
        this.getView().setEnable(Boolean.FALSE, new String[]{CONTROL_ENABLE_CHECKBOX, BTN_SAVE, BTN_CONFIRM_CHANGE});
    }


    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate op = (AbstractOperate) args.getSource();
        String operateKey = op.getOperateKey();
        //逻辑只针对保存与确认变更
        if (!HRStringUtils.equals(operateKey, "save") && !HRStringUtils.equals(operateKey, "confirmchange")) {
            return;
        }
        //获取校验权限所需的参数
        long userId = RequestContext.get().getCurrUserId();
        String appId = this.getView().getFormShowParameter().getAppId();
        String entityName = this.getView().getEntityId();

        String permItemId;
        if (HRStringUtils.equals(operateKey, "save")) {
            // Save always uses this permission item. Confirm change uses the same item when no
            // audit is needed, and a different item when audit is needed.
            permItemId = "4715a0df000000ac"; // 保存按钮对应修改权限
        } else {
            needAudit = HRBaseDataConfigUtil.getAudit(
                    (String) this.getView().getFormShowParameter().getCustomParam("entityId"));
            if (needAudit) {
                permItemId = "47162f66000000ac";
            } else {
                permItemId = "4715a0df000000ac"; // 对应修改权限
            }
        }
        //权限校验
        boolean hasPermission = PermissionServiceHelper.checkPermission(userId, appId, entityName, permItemId);
        if (!hasPermission) {
            // The entity form's caption fills the %s in the error message.
            String caption = FormMetadataCache.getFormConfig(entityName).getCaption().getLocaleValue();
            //没有权限，弹框提示
            if (HRStringUtils.equals(operateKey, "save")) {
                this.getView().showErrorNotification(
                        String.format(
                                ResManager.loadKDString("无“%s”的“修改”权限，请联系管理员。",
                                        "HisLineTimeTreeOpTipsPlugin_1", "hrmp-hbp-formplugin", new Object[0])
                                , caption));
            } else {
                this.getView().showErrorNotification(
                        String.format(
                                ResManager.loadKDString("无“%s”的“确认变更”权限，请联系管理员。",
                                        "HisLineTimeTreeOpTipsPlugin_2", "hrmp-hbp-formplugin", new Object[0])
                                , caption));
            }
            // Cancelling keeps the dialog open, so the user can retry after the permission
            // changes.
            args.setCancel(true);
        } else {
            //校验通过则关闭提示弹框，将操作标识返回给父页面
            this.getView().returnDataToParent(operateKey);
            this.getView().close();
        }
    }


    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        //变更数据弹框关闭回调，重新校验，无冲突时启用勾选框
        if (HRStringUtils.equals("hisDataChange", event.getActionId())) {
            String entityId = (String) this.getView().getFormShowParameter().getCustomParam("entityId");
            String parentLongNumber = (String) this.getView().getFormShowParameter().getCustomParam("parentLongNumber");
            Date effStartDate = null;
            Date effEndDate = null;
            try {
                // If bsed fails to parse, the exception skips the bsled parsing as well, so both
                // dates stay null and validation still runs with nulls.
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
                String effStartDateStr = (String) this.getView().getFormShowParameter().getCustomParam("bsed");
                if (effStartDateStr != null) {
                    effStartDate = format.parse(effStartDateStr);
                }
                String effEndDateStr = (String) this.getView().getFormShowParameter().getCustomParam("bsled");
                if (effEndDateStr != null) {
                    effEndDate = format.parse(effEndDateStr);
                }
            } catch (ParseException ex) {
                LOGGER.error(ex);
            }
            // Only a null result enables the checkbox. Any non-null result, even an empty list,
            // keeps it disabled.
            List<Map<String, Object>> result = HisTreeTplTool.validateTreeSaveOrConfirmChange(entityId, null, effStartDate,
                    effEndDate, parentLongNumber, null);
            if (result == null) {
                this.getView().setEnable(Boolean.TRUE, new String[]{CONTROL_ENABLE_CHECKBOX});
            }
        }
    }


    /**
     * 构建树控件展示信息
     *
     * @param treeNodes 树节点，有序
     */
    private void constructTreeView(List<Map<String, Object>> treeNodes) {
        TreeView treeView = this.getControl(CONTROL_TREE);
        //获取根节点后创建顶点树
        Map<String, Object> rootMap = treeNodes.get(0);
        String rootId = String.valueOf(rootMap.get("id"));
        TreeNode rootNode = new TreeNode(null, rootId, String.valueOf(rootMap.get("name")), true);
        rootNode.setIsOpened(true);
        treeView.addNode(rootNode);
        //缓存根节点信息
        this.getPageCache().put(treeView.getKey(), SerializationUtils.toJsonString(rootNode));
        //如果只有一个节点，没有子节点，无需构建树信息
        if (treeNodes.size() == 1) {
            return;
        }
        //记录当前树根节点
        TreeNode parentNode = rootNode;
        //构建树结构信息
        for (int i = 1; i < treeNodes.size(); i++) {
            Map<String, Object> nodeMap = treeNodes.get(i);
            String nodeId = String.valueOf(nodeMap.get("id"));
            //非最后一个节点都是父节点
            boolean isParent = i != treeNodes.size() - 1;
            TreeNode node = new TreeNode(parentNode.getId(), nodeId, String.valueOf(nodeMap.get("name")), isParent);
            node.setIsOpened(true);
            parentNode.addChild(node);
            parentNode = node;
        }
    }


    /**
     * 树点击事件
     */
    private TreeNodeClickListener getTreeNodeClickListener() {
        // The outer instance is captured here because `this` inside the anonymous listener would
        // refer to the listener itself.
        HisLineTimeTreeOpTipsPlugin plugin = this;
        return new TreeNodeClickListener() {
            @Override
            public void treeNodeClick(TreeNodeEvent evt) {
                // The node id must be a String holding a long, since it is parsed with
                // Long.parseLong. Otherwise the cast or the parse throws.
                Object nodeId = evt.getNodeId();
                String entityId = (String) getView().getFormShowParameter().getCustomParam("entityId");
                //点击后，打开弹框，将当前插件指定为回调
                HisShowFormHandler.getInstance().openHisDataChangeByModal(getView(), entityId, Long.parseLong((String) nodeId), plugin);
            }
        };
    }

}
