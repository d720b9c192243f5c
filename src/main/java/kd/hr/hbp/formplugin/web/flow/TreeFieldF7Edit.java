/*
 * Lets a user pick one node from a field tree in a popup and hand the choice back to the opener.
 * The opening custom params supply an optional caption, the tree as JSON and the previous
 * selection. afterBindData copies that selection into the selectvalue and selectdisplayname fields
 * and builds the tree, or only a root with id "0" when no JSON came. A single click updates those
 * two fields and OK later returns them, while a double click returns the clicked node at once.
 * Both click handlers ignore nodes without a parent id, and Cancel closes without returning
 * anything.
 */
package kd.hr.hbp.formplugin.web.flow;

import com.google.common.collect.Maps;

import java.util.EventObject;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;

public class TreeFieldF7Edit extends HRDataBaseEdit implements TreeNodeClickListener {

    /**
     * Model fields that hold the current choice between a node click and the OK press; click()
     * reads them back from the model.
     */
    private static final String FIELD_SELECT_VALUE = "selectvalue";
    private static final String FIELD_SELECT_DISPLAY_NAME = "selectdisplayname";
    private static final String CONTROL_TREE_FIELD = "treefield";
    /**
     * 属性所在实体对应的具体表单下所有字段节点
     */
    public static final String CUSTOM_PARAM_TREE_NODES = "treeNodes";
    /**
     * 兄弟节点控件选中值回带--要被选中的节点id
     */
    public static final String CUSTOM_PARAM_SELECT_VALUE = "selectValue";
    /**
     * 兄弟节点控件选中值回带回去--显示名
     */
    public static final String CUSTOM_PARAM_SELECT_DISPLAY_NAME = "selectDisplayName";
    /**
     * 要展示的控件表单标题
     */
    public static final String CUSTOM_PARAM_FORM_TITLE = "formTitle";
    /**
     * 树节点字段控件表单
     */
    public static final String META_NUMBER_TREE_FIELD_F7 = "hbp_treefield_f7";

    private static final String BTN_OK = "btnok";
    private static final String BTN_CANCEL = "btncancel";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Both buttons are routed to click(), which tells them apart by control key, ignoring
        // case.
        addClickListeners(BTN_OK, BTN_CANCEL);

        TreeView tv = this.getView().getControl(CONTROL_TREE_FIELD);
        tv.addTreeNodeClickListener(this);
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        FormShowParameter showParameter = e.getFormShowParameter();
        String formTitle = (String) showParameter.getCustomParam(CUSTOM_PARAM_FORM_TITLE);
        // A blank or missing title leaves the form's designed caption in place.
        if (HRStringUtils.isNotEmpty(formTitle)) {
            showParameter.setCaption(formTitle);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        String json = (String) this.getView().getFormShowParameter().getCustomParam(CUSTOM_PARAM_TREE_NODES);
        String oldSelectFieldValue = (String) this.getView().getFormShowParameter().getCustomParam(CUSTOM_PARAM_SELECT_VALUE);
        String oldSelectFieldDisplayName = (String) this.getView().getFormShowParameter().getCustomParam(CUSTOM_PARAM_SELECT_DISPLAY_NAME);
        // Seeding the fields with the previous selection means pressing OK without clicking any
        // node returns that old choice unchanged; updateView then pushes both values to the
        // client.
        this.getModel().setValue(FIELD_SELECT_VALUE, oldSelectFieldValue);
        this.getModel().setValue(FIELD_SELECT_DISPLAY_NAME, oldSelectFieldDisplayName);
        this.getView().updateView(FIELD_SELECT_VALUE);
        this.getView().updateView(FIELD_SELECT_DISPLAY_NAME);

        // Without JSON only a bare root with id "0" and no parent is shown, so neither click
        // handler can pick anything from it.
        if (HRStringUtils.isNotEmpty(json)) {
            fillTreeNodes(json, oldSelectFieldValue);
        } else {
            addTreeRootNode();
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control ctlSource = (Control) evt.getSource();
        if (BTN_OK.equalsIgnoreCase(ctlSource.getKey())) {
            // 将值返回父窗体
            String currNodeId = (String) this.getModel().getValue(FIELD_SELECT_VALUE);
            // A blank id means nothing was picked, so the parent receives null instead of a map;
            // otherwise it gets both keys, e.g. {selectValue=the node id, selectDisplayName=its
            // text}.
            if (StringUtils.isNotBlank(currNodeId)) {
                String displayName = (String) this.getModel().getValue(FIELD_SELECT_DISPLAY_NAME);
                Map<String, String> result = Maps.newHashMapWithExpectedSize(2);
                result.put(CUSTOM_PARAM_SELECT_VALUE, currNodeId);
                result.put(CUSTOM_PARAM_SELECT_DISPLAY_NAME, displayName);
                this.getView().returnDataToParent(result);
            } else {
                this.getView().returnDataToParent(null);
            }
            // The view closes after either kind of return, so OK always ends the dialog.
            this.getView().close();
        } else if (BTN_CANCEL.equalsIgnoreCase(ctlSource.getKey())) {
            this.getView().close();
        }
    }

    @Override
    public void treeNodeClick(TreeNodeEvent treeNodeEvent) {
        // Nodes with no parent id, including the "0" root, are skipped and leave the fields
        // unchanged.
        String parentNodeId = (String) treeNodeEvent.getParentNodeId();
        if (HRStringUtils.isEmpty(parentNodeId)) {
            return;
        }
        String currNodeValue = (String) treeNodeEvent.getNodeId();
        TreeView treeView = (TreeView) treeNodeEvent.getSource();
        // The display name is the "text" entry of the tree state's focus node, not a value carried
        // by the event.
        Map<String, Object> focusNode = treeView.getTreeState().getFocusNode();
        this.getModel().setValue(FIELD_SELECT_VALUE, currNodeValue);
        this.getModel().setValue(FIELD_SELECT_DISPLAY_NAME, focusNode.get("text"));
    }

    @Override
    public void treeNodeDoubleClick(TreeNodeEvent treeNodeEvent) {
        String parentNodeId = (String) treeNodeEvent.getParentNodeId();
        if (HRStringUtils.isEmpty(parentNodeId)) {
            return;
        }
        String currNodeId = (String) treeNodeEvent.getNodeId();
        // The root id "0" is treated as blank so it is never returned as a selection.
        if ("0".equals(currNodeId)) {
            currNodeId = "";
        }
        // Unlike a single click, nothing is written to the model here: the choice goes straight to
        // the parent and the dialog closes.
        if (!StringUtils.isBlank(currNodeId)) {
            TreeView treeView = (TreeView) treeNodeEvent.getSource();
            Map<String, Object> focusNode = treeView.getTreeState().getFocusNode();
            Map<String, String> result = Maps.newHashMapWithExpectedSize(2);
            result.put(CUSTOM_PARAM_SELECT_VALUE, currNodeId);
            result.put(CUSTOM_PARAM_SELECT_DISPLAY_NAME, focusNode.get("text").toString());
            this.getView().returnDataToParent(result);
            this.getView().close();
        }
    }

    /**
     * 渲染树节点
     *
     * @param strJson     前端视图树节点json
     * @param focusNodeId 聚焦节点id
     */
    private void fillTreeNodes(String strJson, String focusNodeId) {
        // The JSON must deserialize to one root TreeNode; its whole subtree is added to the tree
        // in a single call.
        TreeNode rootNode = SerializationUtils.fromJsonString(strJson, TreeNode.class);
        TreeView tree = this.getView().getControl(CONTROL_TREE_FIELD);
        tree.addNode(rootNode);
        // Focus is set only when the previous selection id is found somewhere in the tree; an
        // unknown id leaves no node focused.
        if (HRStringUtils.isNotEmpty(focusNodeId)) {
            TreeNode focusNode = getFocusNode(rootNode, focusNodeId);
            if (Objects.nonNull(focusNode)) {
                tree.focusNode(focusNode);
            }
        }
    }

    /**
     * 添加树节点实体本身的字段列表根节点
     */
    private void addTreeRootNode() {
        // The fallback root uses id "0", which treeNodeDoubleClick maps to blank.
        TreeNode root =
                new TreeNode("", "0", ResManager.loadKDString("字段列表", "TreeFieldF7Edit_0", "hrmp-hbp-formplugin", new Object[0]));
        TreeView tree = this.getView().getControl(CONTROL_TREE_FIELD);
        tree.addNode(root);
    }

    /**
     * 获取聚焦的下拉框节点中绝对路径节点
     *
     * @param currentNode 当前节点对下拉节点的索引
     * @param focusId     聚焦节点对应的下拉框的值
     * @return
     */
    private TreeNode getFocusNode(TreeNode currentNode, String focusId) {
        // Depth-first pre-order search: a node is checked before its children, and children in
        // list order, so the first match wins. A node with an empty id never matches, and a
        // non-matching leaf yields null. E.g. for root with children A (child C) and B, searching
        // C checks root, A, then C and returns C without visiting B.
        if (HRStringUtils.isNotEmpty(currentNode.getId()) && currentNode.getId().equals(focusId)) {
            return currentNode;
        } else {
            if (Objects.nonNull(currentNode.getChildren()) && currentNode.getChildren().size() > 0) {
                for (TreeNode childNode : currentNode.getChildren()) {
                    TreeNode focusNode = getFocusNode(childNode, focusId);
                    if (focusNode != null) {
                        return focusNode;
                    }
                }
            } else {
                return null;
            }
        }
        return null;
    }
}
