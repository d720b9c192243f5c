/*
 * Runs a selection dialog for one side of a join or filter condition: the user either picks a
 * field from the field trees of a left and a right entity, or, on the right side, enters a literal
 * value, chooses enum values or picks base data records. All inputs arrive as custom parameters of
 * the form show parameter, and the result goes back through returnDataToParent. beforeBindData
 * builds the tree, stores its JSON in the page cache and restores any earlier right-side value.
 * propertyChanged switches controls when the style field changes, and click/closedCallBack fill
 * the base data fields that returnBaseDataValue later reads. beforeDoOperation handles "ok" by
 * returning a literal value or by resolving the focused tree node against the cached tree.
 */
package kd.hr.hbp.formplugin.web.labelandreport;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.TreeView;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.LargeTextOtherEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.hr.hbp.business.service.complexobj.util.JoinExprUtil;
import kd.hr.hbp.business.service.labelandreport.SelectEntityFieldUtil;
import kd.hr.hbp.common.model.complexobj.DataTypeEnum;
import kd.hr.hbp.common.model.complexobj.SelectFieldTreeNode;
import kd.hr.hbp.common.util.HRStringUtils;

public class SelectEntityFieldsPlugin extends AbstractFormPlugin {
    /**
     * Control and model keys used by the form; "field", "setvalue" and "selectvalue" are both
     * values of the style field and keys passed to setVisible.
     */
    private static final String TREE_VIEW = "treeviewap";
    /**
     * Holds the serialized root node, because beforeDoOperation gets only the focused node id from
     * the TreeView and must look up that node's data map in a rebuilt tree.
     */
    private static final String TREE_ROOT_CACHE_KEY = "treeRoot";
    private static final String FIELD = "field";
    private static final String VALUE = "value";
    private static final String ENUM_VALUE = "enumvalue";
    private static final String MUL_ENUM_VALUE = "mulenumvalue";
    private static final String SET_VALUE = "setvalue";
    private static final String BASE_DATA_VALUE = "basedatavalue";
    private static final String BASE_DATA_ID = "basedataid";
    private static final String SELECT_VALUE = "selectvalue";
    private static final String VALUE_FLEX = "valueflex";
    private static final String STYLE = "style";
    private static final String CONTROL_TYPE_FLEX = "typeflex";
    /**
     * Action id of the base data list opened in click, so closedCallBack ignores callbacks from
     * other forms.
     */
    private static final String CALLBACK_KEY_BASEDATA_F7 = "baseDataF7CloseCallBack";

    /**
     * Accepts an optional sign, digits and an optional fraction with at least one digit. "-12.5"
     * and "+3" match; "1.", "1e3" and " 2" do not. The ^ and $ anchors make find() act as a
     * whole-string match.
     */
    private static final Pattern numberPattern = Pattern.compile("^([-+])?\\d+(\\.\\d+)?$");
    /**
     * <p>
     *     注册事件监听器到事件源
     * </p>
     *
     * @param e 事件对象
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        // Registering the click listener is what makes click() fire for the base data text field;
        // without it the F7 list never opens.
        TextEdit baseDataValueEdit = this.getControl(BASE_DATA_VALUE);
        baseDataValueEdit.addClickListener(this);
    }

    /**
     * <p>
     *  绑定数据前执行，构建左右实体的字段树，并按左右侧及取值方式控制控件可见性
     * <p/>
     *
     * @param e 事件对象
     */
    @Override
    public void beforeBindData(EventObject e) {
        //左表实体编号
        String entityNum = (String) getView().getFormShowParameter().getCustomParam("entityNum");
        //左表实体别名
        String entityAlias = (String) getView().getFormShowParameter().getCustomParam("entityAlias");
        //左表实体类型
        String entityType = (String) getView().getFormShowParameter().getCustomParam("entityType");
        // Only the type "main" marks the left entity as main; any other value or null counts as
        // not main.
        boolean isLeftMainEntity = HRStringUtils.equals(entityType, "main");

        //右表实体编号
        String joinEntityNum = (String) getView().getFormShowParameter().getCustomParam("joinEntityNum");
        //右表实体别名
        String joinEntityAlias = (String) getView().getFormShowParameter().getCustomParam("joinEntityAlias");
        //右表实体类型
        String joinEntityType = (String) getView().getFormShowParameter().getCustomParam("joinEntityType");
        //另一侧实体别名
        String otherParentAlias = (String) getView().getFormShowParameter().getCustomParam("otherParentAlias");
        boolean isRightMainEntity = HRStringUtils.equals(joinEntityType, "main");
        // 上上级页面为预警对象模板或预警场景时显示HR人员查询字段
        boolean showHRPersonQuery = false;
        // Walks two levels up, from the parent page to its parent, to read that view's entity
        // name. Any failure on the way, such as a missing parent or null view, is swallowed and
        // leaves showHRPersonQuery false.
        try {
            String parentPageId = getView().getFormShowParameter().getParentPageId();
            parentPageId = getView().getViewNoPlugin(parentPageId).getFormShowParameter().getParentPageId();
            IFormView parentView = getView().getViewNoPlugin(parentPageId);
            String entityName = parentView.getModel().getDataEntityType().getExtendName();
            if ("hrcs_warnobjtpl".equalsIgnoreCase(entityName)
                    || "hrcs_warnscene".equalsIgnoreCase(entityName)){
                showHRPersonQuery = true;
            }
        } catch (Exception ex) {
        }

        TreeView tv = this.getView().getControl(TREE_VIEW);
        String rootId = "root";
        // Synthetic root with id "root" and text "all"; its id becomes the parent id of each
        // entity node built below.
        TreeNode rootNode = new TreeNode(null,rootId,"all", true);
        rootNode.setIsOpened(true);

        // Decides which entity trees to show: if the other side of the condition already belongs
        // to the left alias, only the right tree is built, and the reverse for the right alias.
        // Otherwise both are built. When both aliases are equal the first branch wins.
        if(HRStringUtils.equals(otherParentAlias, entityAlias)){
            //另一侧父实体为左实体时，只取右实体字段
            TreeNode joinEntityTreeNode = this.getEntityTreeNode(joinEntityNum, joinEntityAlias, isRightMainEntity, rootId, showHRPersonQuery);
            rootNode.addChild(joinEntityTreeNode);
        } else if(HRStringUtils.equals(otherParentAlias, joinEntityAlias)){
            //另一侧父实体为右实体时，只取左实体字段
            TreeNode entityTreeNode = this.getEntityTreeNode(entityNum, entityAlias, isLeftMainEntity, rootId, showHRPersonQuery);
            rootNode.addChild(entityTreeNode);
        } else {
            // 获取左实体字段
            TreeNode entityTreeNode = this.getEntityTreeNode(entityNum, entityAlias, isLeftMainEntity, rootId, showHRPersonQuery);
            rootNode.addChild(entityTreeNode);
            // 获取右实体字段
            TreeNode joinEntityTreeNode = this.getEntityTreeNode(joinEntityNum, joinEntityAlias, isRightMainEntity, rootId, showHRPersonQuery);
            rootNode.addChild(joinEntityTreeNode);
        }

        tv.addNode(rootNode);
        // The cached JSON is the only source for node data at confirm time, so it must be written
        // after every child is added.
        getPageCache().put(TREE_ROOT_CACHE_KEY, SerializationUtils.toJsonString(rootNode));

        // By default the value panel is hidden and only the field tree shows; the branches below
        // change this for the right side.
        getView().setEnable(Boolean.FALSE, "entity","joinentity");
        getView().setVisible(Boolean.FALSE, VALUE_FLEX);
        // The left side only ever picks fields, so the type selector is hidden. The right side
        // restores an earlier literal value when rightType is "value", checked in priority order:
        // base data first, then enum, then plain text.
        String leftOrRight = (String) getView().getFormShowParameter().getCustomParam("leftOrRight");
        //右边字段特殊处理
        if (HRStringUtils.equals(leftOrRight, "left")) {
            getView().setVisible(Boolean.FALSE, CONTROL_TYPE_FLEX);
        } else{
            String baseDataNum = (String) getView().getFormShowParameter().getCustomParam("baseDataNum");
            String rightType = (String) getView().getFormShowParameter().getCustomParam("rightType");
            if (HRStringUtils.equals(rightType, "value")) {
                String rightVal = (String) getView().getFormShowParameter().getCustomParam("rightVal");
                if (HRStringUtils.isNotEmpty(baseDataNum)) {
                    String rightBaseDataIds = (String) getView().getFormShowParameter().getCustomParam("rightBaseDataId");
                    getView().setVisible(Boolean.TRUE, VALUE_FLEX, BASE_DATA_VALUE);
                    getView().setVisible(Boolean.FALSE, TREE_VIEW, VALUE);
                    getModel().setValue(STYLE, SELECT_VALUE);
                    // When no separate id list was passed, the display value itself is used as the
                    // id string.
                    rightBaseDataIds = HRStringUtils.isEmpty(rightBaseDataIds) ? rightVal : rightBaseDataIds;
                    LargeTextOtherEdit valueLargeTextEdit = this.getControl(BASE_DATA_ID);
                    // The ids are kept in the large text control's tag field, while basedatavalue
                    // holds the display names; click and returnBaseDataValue read the same pair.
                    String tagFieldKey = valueLargeTextEdit.getTagFieldKey();
                    getModel().setValue(tagFieldKey, rightBaseDataIds);
                    getModel().setValue(BASE_DATA_VALUE, rightVal);
                } else if (leftIsEnumType()) {
                    getView().setVisible(Boolean.TRUE, VALUE_FLEX);
                    getView().setVisible(Boolean.FALSE, TREE_VIEW, BASE_DATA_VALUE, VALUE);
                    boolean isMulti = leftValueIsMulti();
                    getView().setVisible(isMulti, MUL_ENUM_VALUE);
                    getView().setVisible(!isMulti, ENUM_VALUE);
                    getModel().setValue(STYLE, SELECT_VALUE);
                    String enums = (String) getView().getFormShowParameter().getCustomParam("enums");
                    // The stored enums are quoted, as written by returnEnumValue, so quotes are
                    // stripped before setting the combo: "'A','B'" becomes "A,B".
                    enums = removeSpecial(enums);
                    if (isMulti) {
                        getModel().setValue(MUL_ENUM_VALUE, enums);
                    } else {
                        getModel().setValue(ENUM_VALUE, enums);
                    }
                } else {
                    getView().setVisible(Boolean.TRUE, VALUE_FLEX, VALUE);
                    getView().setVisible(Boolean.FALSE, TREE_VIEW, BASE_DATA_VALUE);
                    getModel().setValue(STYLE, SET_VALUE);
                    getModel().setValue(VALUE, rightVal);
                }

            }

            // Runs for every right-side open, not only when a value is restored. It hides the keys
            // that do not fit the current mode, and in enum mode it fills the combo items before
            // that.
            if(HRStringUtils.isNotEmpty(baseDataNum)){
                getView().setVisible(Boolean.FALSE, SET_VALUE, ENUM_VALUE, MUL_ENUM_VALUE);
            } else if(leftIsEnumType()){
                this.setEnumItems();
                getView().setVisible(Boolean.FALSE, SET_VALUE, VALUE, BASE_DATA_VALUE);
            } else{
                getView().setVisible(Boolean.FALSE, SELECT_VALUE, ENUM_VALUE, MUL_ENUM_VALUE);
            }
        }
    }

    /**
     * Splits on commas, drops empty pieces and removes the first and last character of each piece,
     * then joins with commas again. The input must be non-null, and each non-empty piece needs at
     * least two characters for the substring call.
     */
    private String removeSpecial(String value) {
        List<String> values = Lists.newArrayListWithCapacity(10);
        values.addAll(Arrays.stream(value.split(","))
                .filter(HRStringUtils::isNotEmpty)
                .map(val -> val.substring(1, val.length() - 1))
                .collect(Collectors.toList()));
        return String.join(",", values);
    }

    /**
     * Builds combo items from the comboItems JSON, using each item's name as the caption and its
     * value as the value. They go into the multi-select combo for "in"/"not in" conditions and
     * into the single combo otherwise.
     */
    private void setEnumItems() {
        String comboItemStr = (String) getView().getFormShowParameter().getCustomParam("comboItems");
        List<ValueMapItem> valueMapItems = JSON.parseArray(comboItemStr, ValueMapItem.class);
        ComboEdit comboEdit;
        if (this.leftValueIsMulti()) {
            comboEdit = (ComboEdit) getView().getControl(MUL_ENUM_VALUE);
        } else {
            comboEdit = (ComboEdit) getView().getControl(ENUM_VALUE);
        }
        List<ComboItem> comboItems = Lists.newArrayListWithCapacity(10);
        for (ValueMapItem valueMapItem : valueMapItems) {
            ComboItem comboItem = new ComboItem();
            comboItem.setCaption(valueMapItem.getName());
            comboItem.setValue(valueMapItem.getValue());
            comboItems.add(comboItem);
        }
        comboEdit.setComboItems(comboItems);
    }

    /**
     * 获取实体的字段树形结构
     *
     * @param entityNum  实体编码
     * @param entityAlias 实体别名
     * @param isMainEntity 是否主实体
     * @param rootId       根节点id
     * @param showHRPersonQuery 是否显示HR人员查询字段
     * @return 字段树
     */
    private TreeNode getEntityTreeNode(String entityNum, String entityAlias, boolean isMainEntity, String rootId, boolean showHRPersonQuery) {
        // SelectEntityFieldUtil supplies the field hierarchy. The entity node uses its alias as
        // the id and rootId as the parent, and it carries the same data map as the fields so it
        // can be told apart later by isField.
        SelectFieldTreeNode entityFieldBo = SelectEntityFieldUtil.getEntityFieldsShowHR(showHRPersonQuery, entityNum, entityAlias, isMainEntity);
        TreeNode entityNode = new TreeNode(rootId, entityAlias, entityFieldBo.getName(), true);
        entityNode.setIsOpened(true);
        entityNode.setData(getFieldData(entityFieldBo));

        structureTreeView(entityNode, entityFieldBo.getChildren());
        return entityNode;
    }

    /**
     * 填充treeView
     *
     * @param parent      父节点
     * @param entityFiledBos 字段bo元素集合
     */
    private void structureTreeView(TreeNode parent, List<SelectFieldTreeNode> entityFiledBos) {
        // Builds the tree depth first. Each node id is the field alias, and that id is what the
        // TreeView reports as focus and what getTreeNode looks up in beforeDoOperation.
        for (SelectFieldTreeNode entityFiledBo : entityFiledBos) {
            // Only a non-null, non-empty children list makes a node expandable; leaf fields get
            // isParent false.
            boolean isParent = entityFiledBo.getChildren() != null && !entityFiledBo.getChildren().isEmpty();
            TreeNode node = new TreeNode(parent.getId(), entityFiledBo.getFieldAlias(), entityFiledBo.getName(), isParent);
            node.setData(getFieldData(entityFiledBo));
            parent.addChild(node);
            if (isParent) {
                structureTreeView(node, entityFiledBo.getChildren());
            }
        }
    }

    /**
     * <p>
     *  取值方式改变时，切换字段树与取值控件的可见性<p/>
     *
     * @param args 属性值改变事件参数
     */
    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        // Only changes to the style field matter; every other property change is ignored.
        if (!HRStringUtils.equals(args.getProperty().getName(), STYLE)) {
            return;
        }

        // Only the first entry of the change set is read, because style is a single header field.
        ChangeData changeData = args.getChangeSet()[0];
        String newValue = (String) changeData.getNewValue();

        // "field" shows the tree, and "setvalue" shows the free text value. Any other value (the
        // select mode) shows the enum combo when comboItems is present, and otherwise shows the
        // base data field.
        if(HRStringUtils.equals(newValue, FIELD)){
            getView().setVisible(Boolean.TRUE, TREE_VIEW);
            getView().setVisible(Boolean.FALSE, VALUE_FLEX);
        } else if(HRStringUtils.equals(newValue, SET_VALUE)){
            getView().setVisible(Boolean.FALSE, TREE_VIEW, BASE_DATA_VALUE);
            getView().setVisible(Boolean.TRUE, VALUE_FLEX, VALUE);
            getView().setVisible(Boolean.FALSE, ENUM_VALUE, MUL_ENUM_VALUE);
        } else{
            getView().setVisible(Boolean.FALSE, TREE_VIEW, VALUE);
            getView().setVisible(Boolean.TRUE, VALUE_FLEX);
            if (leftIsEnumType()) {
                boolean isMulti = this.leftValueIsMulti();
                getView().setVisible(!isMulti, ENUM_VALUE);
                getView().setVisible(isMulti, MUL_ENUM_VALUE);
            } else {
                getView().setVisible(Boolean.TRUE, BASE_DATA_VALUE);
            }
        }
    }

    /**
     * Enum mode depends only on whether a non-empty comboItems parameter was passed, not on a
     * field type.
     */
    private boolean leftIsEnumType() {
        String comboItemStr = (String) getView().getFormShowParameter().getCustomParam("comboItems");
        return HRStringUtils.isNotEmpty(comboItemStr);
    }

    /**
     * "in" and "not in" are the only conditions that allow several values; they drive multi-select
     * in the combo, the F7 list and validateValue.
     */
    private boolean leftValueIsMulti() {
        String condition = (String) getView().getFormShowParameter().getCustomParam("condition");
        return HRStringUtils.equals(condition, "in") || HRStringUtils.equals(condition, "not in");
    }

    /**
     * <p>
     *      点击基础数据值文本框，弹出基础数据F7选择器<br>
     * </p>
     *
     * @param evt 事件参数
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // Only the base data text field opens the list; clicks from other controls return early.
        if (!(evt.getSource() instanceof TextEdit)) {
            return;
        }

        String key = ((TextEdit) evt.getSource()).getKey();
        if (!HRStringUtils.equals(key, BASE_DATA_VALUE)) {
            return;
        }

        //基础数据编码
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        String baseDataNum = (String)customParams.get("baseDataNum");
        String condition = (String) getView().getFormShowParameter().getCustomParam("condition");
        // Uses the same multi-value rule as leftValueIsMulti, so "in"/"not in" lets several
        // records be picked.
        boolean isMultiSelect = HRStringUtils.equals(condition, "in") || HRStringUtils.equals(condition, "not in");
        // Opens the list of the base data entity named by baseDataNum as a modal lookup, whose
        // result comes back in closedCallBack under the action id.
        ListShowParameter listShowParameter = ShowFormHelper.createShowListForm(baseDataNum, isMultiSelect);
        listShowParameter.setLookUp(true);
        listShowParameter.getOpenStyle().setShowType(ShowType.Modal);

        listShowParameter.setCloseCallBack(new CloseCallBack(this, CALLBACK_KEY_BASEDATA_F7));
        LargeTextOtherEdit valueLargeTextEdit = this.getControl(BASE_DATA_ID);
        String tagFieldKey = valueLargeTextEdit.getTagFieldKey();
        String value = (String) getModel().getValue(tagFieldKey);
        // Preselects the ids chosen before. For an otherFieldType of "long", "101,102" becomes
        // 101L and 102L so they match numeric primary keys; otherwise the strings are passed as
        // they are.
        if (HRStringUtils.isNotEmpty(value)) {
            List<String> strIds = Arrays.stream(value.split(",")).collect(Collectors.toList());
            String idType = (String) customParams.get("otherFieldType");
            if (HRStringUtils.equals(idType, "long")) {
                listShowParameter.setSelectedRows(strIds.stream().map(Long::parseLong).toArray());
            } else {
                listShowParameter.setSelectedRows(strIds.toArray(new Object[0]));
            }
        }
        getView().showForm(listShowParameter);
    }

    /**
     * 基础数据F7关闭回调
     *
     * @param evt 关闭回调事件参数
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        // Other callbacks arriving at this plugin pass through untouched.
        if (!HRStringUtils.equals(evt.getActionId(), CALLBACK_KEY_BASEDATA_F7)) {
            return;
        }

        ListSelectedRowCollection selectedRows = (ListSelectedRowCollection) evt.getReturnData();
        // Cancelling the list or confirming with no rows keeps the current ids and names.
        if (selectedRows == null || selectedRows.isEmpty()) {
            return;
        }

        // Ids and names are joined with commas in the same row order, e.g. rows (7,"A") and
        // (9,"B") give "7,9" and "A,B"; returnBaseDataValue and the next click read them back.
        List<String> ids = selectedRows.stream().map(row -> row.getPrimaryKeyValue().toString()).collect(Collectors.toList());
        LargeTextOtherEdit valueLargeTextEdit = this.getControl(BASE_DATA_ID);
        String tagFieldKey = valueLargeTextEdit.getTagFieldKey();
        getModel().setValue(tagFieldKey, String.join(",", ids));
        List<String> names = selectedRows.stream().map(ListSelectedRow::getName).collect(Collectors.toList());
        getModel().setValue(BASE_DATA_VALUE, String.join(",", names));
    }

    /**
     * 点击确定处理
     *
     * @param args 操作响应事件参数
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        //左 or 右
        String leftOrRight = (String) getView().getFormShowParameter().getCustomParam("leftOrRight");
        FormOperate formOperate = (FormOperate) args.getSource();
        // Only the "ok" operation builds a result; other operations run unchanged.
        if (HRStringUtils.equals(formOperate.getOperateKey(), "ok")) {
            Map<String, Object> returnDataMap = Maps.newHashMapWithExpectedSize(16);
            //右字段 取值类型为静态值 直接返回
            if (HRStringUtils.equals(leftOrRight, "right")) {
                String style = (String) getModel().getValue(STYLE);
                if (!HRStringUtils.equals(style, FIELD)) {
                    this.returnRight(returnDataMap, args);
                    return;
                } else {
                    returnDataMap.put("rightType", FIELD);
                }
            }

            TreeView tv = this.getView().getControl(TREE_VIEW);
            String focusNodeId = tv.getTreeState().getFocusNodeId();
            // With no focused node there is nothing to resolve, so the operation is cancelled.
            if (HRStringUtils.isEmpty(focusNodeId)) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择字段。", "SelectEntityFieldsPlugin_2", "hrmp-hbp-formplugin"));
                args.setCancel(true);
                return;
            }
            String rootNodeStr = getPageCache().get(TREE_ROOT_CACHE_KEY);
            // The tree is rebuilt from the page cache because the focus state holds only the node
            // id, not the data map built by getFieldData.
            TreeNode rootNode = (TreeNode) SerializationUtils.fromJsonString(rootNodeStr, TreeNode.class);
            TreeNode treeNode = rootNode.getTreeNode(focusNodeId);
            Map<String, Object> data = (Map<String, Object>) treeNode.getData();
            //校验是否选中字段，而非实体,提醒用户
            if (null == data || !(Boolean) data.get("isField")) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择字段。", "SelectEntityFieldsPlugin_2", "hrmp-hbp-formplugin"));
                args.setCancel(true);
                return;
            }

            //字段所属实体别名
            Map<String, Object> focusNode = tv.getTreeState().getFocusNode();
            // The parent id is an entity or nested field alias; only the part before the first dot
            // is kept, so "a.b.c" returns "a".
            String parentAlias = (String) focusNode.get("parentid");
            if (parentAlias.contains(".")) {
                //返回父实体
                parentAlias = parentAlias.substring(0, parentAlias.indexOf('.'));
            }

            //字段类型
            String valueType = (String) data.get("valueType");
            //F7另一侧字段类型
            String otherFieldType = (String) getView().getFormShowParameter().getCustomParam("otherFieldType");
            // validateFieldType has already cancelled and shown the tip when it returns false.
            if (!this.validateFieldType(args, valueType, otherFieldType)) {
                return;
            }

            // Display text is "longName | fieldAlias", e.g. "Employee.Name | name".
            String displayName = data.get("longName") + " | " + data.get("fieldAlias");
            returnDataMap.put("displayName", displayName);
            returnDataMap.put("valueType", valueType);
            returnDataMap.put("complexType", data.get("complexType"));
            //字段所属实体别名
            returnDataMap.put("parentAlias", parentAlias);
            returnDataMap.put("entityAlias", data.get("entityAlias"));
            // putAll runs last but only overwrites the keys also copied from data, with the same
            // values; displayName, parentAlias and rightType are not in data and survive.
            returnDataMap.putAll(data);

            this.getView().returnDataToParent(returnDataMap);
        }
    }

    /**
     * setvalue goes to text validation, and selectvalue to enum or base data depending on
     * comboItems. Any other style returns nothing.
     */
    private void returnRight(Map<String, Object> returnDataMap, BeforeDoOperationEventArgs args) {
        String style = (String) getModel().getValue("style");
        if (HRStringUtils.equals(style, SET_VALUE)) {
            this.returnNormalValue(returnDataMap, args);
        } else if (HRStringUtils.equals(style, SELECT_VALUE)) {
            if (this.leftIsEnumType()) {
                this.returnEnumValue(returnDataMap);
                // returnEnumValue sets rightType only on success, so a missing key means no enum
                // was chosen and the dialog must stay open.
                if (!returnDataMap.containsKey("rightType")) {
                    args.setCancel(true);
                }
            } else {
                this.returnBaseDataValue(returnDataMap);
            }
        }
    }

    private void returnNormalValue(Map<String, Object> returnDataMap, BeforeDoOperationEventArgs args) {
        // The typed text lives in the tag field of the value control, not under the value key
        // itself.
        LargeTextOtherEdit valueLargeTextEdit = this.getControl(VALUE);
        String tagFieldKey = valueLargeTextEdit.getTagFieldKey();
        String value = (String) getModel().getValue(tagFieldKey);
        String otherFieldType = (String) getView().getFormShowParameter().getCustomParam("otherFieldType");
        String condition = (String) getView().getFormShowParameter().getCustomParam("condition");
        // validateValue shows its own tip on failure, so this branch only cancels. On success the
        // raw text is both the display name and the value, with rightType "value".
        if (this.validateValue(value, condition, otherFieldType)) {
            returnDataMap.put("displayName", value);
            returnDataMap.put("rightType", VALUE);
            this.getView().returnDataToParent(returnDataMap);
        } else {
            args.setCancel(true);
        }
    }

    private void returnEnumValue(Map<String, Object> returnDataMap) {
        String comboItemStr = (String) getView().getFormShowParameter().getCustomParam("comboItems");
        List<ValueMapItem> valueMapItems = JSON.parseArray(comboItemStr, ValueMapItem.class);
        // For multi values the combo value is split on commas and empty pieces are skipped. Each
        // value is quoted for the expression, and its locale name is looked up for display.
        // ",A,B," gives enums "'A','B'", and a value with no matching item still gets quoted but
        // adds no name.
        if (this.leftValueIsMulti()) {
            String enumValue = (String) getModel().getValue(MUL_ENUM_VALUE);
            List<String> names = Lists.newArrayListWithCapacity(16);
            List<String> ids = Lists.newArrayListWithCapacity(16);
            for (String enumItem : enumValue.split(",")) {
                if (HRStringUtils.isEmpty(enumItem)) {
                    continue;
                }
                ids.add("'" + enumItem + "'");
                valueMapItems.stream()
                        .filter(item -> HRStringUtils.equals(item.getValue(), enumItem))
                        .findAny()
                        .ifPresent(item -> names.add(item.getName().getLocaleValue()));
            }
            returnDataMap.put("displayName", String.join(",", names));
            returnDataMap.put("enums", String.join(",", ids));
        } else {
            String enumValue = (String) getModel().getValue(ENUM_VALUE);
            Optional<ValueMapItem> itemOp = valueMapItems.stream().filter(item -> HRStringUtils.equals(item.getValue(), enumValue)).findAny();
            // A null or unknown single selection finds no item, so the method returns without
            // rightType and returnRight cancels.
            if (!itemOp.isPresent()) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择枚举值。", "SelectEntityFieldsPlugin_8", "hrmp-hbp-formplugin"));
                return;
            }
            returnDataMap.put("displayName", itemOp.get().getName().getLocaleValue());
            returnDataMap.put("enums", "'" + enumValue + "'");
        }
        returnDataMap.put("rightType", VALUE);
        this.getView().returnDataToParent(returnDataMap);
    }

    /**
     * Base data is returned without validation; the id string and the names come straight from the
     * fields filled in closedCallBack and may be null.
     */
    private void returnBaseDataValue(Map<String, Object> returnDataMap) {
        LargeTextOtherEdit valueLargeTextEdit = this.getControl(BASE_DATA_ID);
        String tagFieldKey = valueLargeTextEdit.getTagFieldKey();
        String baseDataIdStr = (String) getModel().getValue(tagFieldKey);
        returnDataMap.put("displayName", getModel().getValue(BASE_DATA_VALUE));
        returnDataMap.put("baseDataIds", baseDataIdStr);
        returnDataMap.put("rightType", VALUE);
        this.getView().returnDataToParent(returnDataMap);
    }

    private boolean validateValue(String valueStr, String condition, String otherFieldType) {
        List<String> values = Lists.newArrayListWithCapacity(10);
        // For "in"/"not in" each comma piece is checked on its own, with no trimming: "1, 2" fails
        // the numeric check on " 2". Other conditions check the whole text as one value.
        if (HRStringUtils.equals(condition, "in") || HRStringUtils.equals(condition, "not in")) {
            values.addAll(Arrays.stream(valueStr.split(",")).collect(Collectors.toList()));
        } else {
            values.add(valueStr);
        }
        for (String value : values) {
            if (HRStringUtils.equals(otherFieldType, DataTypeEnum.STRING.getDataTypeKey())) {
                // String values must start and end with a single quote, so "'ab'" passes and "ab"
                // fails.
                if (!value.startsWith("'") || !value.endsWith("'")) {
                    this.getView().showTipNotification(ResManager.loadKDString("字符串类型的值需要加单引号。", "SelectEntityFieldsPlugin_1", "hrmp-hbp-formplugin"));
                    return false;
                }
                // More than two quotes in one piece is rejected, so "'a'b'", with three quotes,
                // fails.
                int quoteCount = 0;
                for (char chr : value.toCharArray()) {
                    if (chr == '\'') {
                        quoteCount++;
                    }
                }
                if (quoteCount > 2) {
                    this.getView().showTipNotification(ResManager.loadKDString("单引号不能重复多次。", "SelectEntityFieldsPlugin_7", "hrmp-hbp-formplugin"));
                    return false;
                }
            } else if (HRStringUtils.equals(otherFieldType, DataTypeEnum.LONG.getDataTypeKey()) ||
                    HRStringUtils.equals(otherFieldType, DataTypeEnum.BIGDECIMAL.getDataTypeKey()) ||
                    HRStringUtils.equals(otherFieldType, DataTypeEnum.INTEGER.getDataTypeKey())) {
                // Long, BigDecimal and Integer all share the same numeric pattern, with no range
                // check.
                if (!numberPattern.matcher(value).find()) {
                    this.getView().showTipNotification(ResManager.loadKDString("请输入数字以填充数值类型的值。", "SelectEntityFieldsPlugin_4", "hrmp-hbp-formplugin"));
                    return false;
                }
            } else if (HRStringUtils.equals(otherFieldType, DataTypeEnum.DATETIME.getDataTypeKey())) {
                if (!JoinExprUtil.isDateExpr(value)) {
                    this.getView().showTipNotification(ResManager.loadKDString("日期类型的值需要按{ts'1995-10-01 00:00:00'}格式输入。", "SelectEntityFieldsPlugin_5", "hrmp-hbp-formplugin"));
                    return false;
                }
            } else if (HRStringUtils.equals(otherFieldType, DataTypeEnum.BOOLEAN.getDataTypeKey())) {
                // Boolean values must be written with their quotes, exactly "'1'" or "'0'".
                if (!value.equals("'1'") && !value.equals("'0'")) {
                    this.getView().showTipNotification(ResManager.loadKDString("布尔类型的值必须是'1'或'0'。", "SelectEntityFieldsPlugin_6", "hrmp-hbp-formplugin"));
                    return false;
                }
            }
        }
        // Types not listed above are accepted without checks; the first failing piece stops the
        // loop after its tip.
        return true;
    }

    private boolean validateFieldType(BeforeDoOperationEventArgs args, String thisFieldType, String otherFieldType) {
        // An empty otherFieldType means the other side sets no constraint, so any field type
        // passes.
        if (HRStringUtils.isEmpty(otherFieldType)) {
            return true;
        }
        // Types must match as exact strings; on a mismatch the operation is cancelled and a tip is
        // shown.
        if (!HRStringUtils.equals(thisFieldType, otherFieldType)) {
            args.setCancel(true);
            this.getView().showTipNotification(ResManager.loadKDString("仅支持同类型字段关联，请更改。", "SelectEntityFieldsPlugin_3", "hrmp-hbp-formplugin"));
            return false;
        }
        return true;
    }

    /**
     * 获取字段数据
     *
     * @param fieldBo 数据实体
     * @return Map<String, Object>
     */
    private Map<String, Object> getFieldData(SelectFieldTreeNode fieldBo){
        // The map becomes the tree node's data, goes through the JSON round trip in the page
        // cache, and is finally sent whole to the parent. isField is what separates fields from
        // entity nodes.
        Map<String, Object> fieldMap = Maps.newHashMapWithExpectedSize(16);
        fieldMap.put("name", fieldBo.getName());
        fieldMap.put("longName", fieldBo.getLongName());
        fieldMap.put("number", fieldBo.getNumber());
        fieldMap.put("entityAlias", fieldBo.getEntityAlias());
        fieldMap.put("fieldAlias", fieldBo.getFieldAlias());
        fieldMap.put("valueType", fieldBo.getValueType());
        fieldMap.put("complexType",fieldBo.getComplexType());
        fieldMap.put("isField",fieldBo.getField());
        return fieldMap;
    }
}
