/*
 * Drives a dialog that edits one join between an entity and a join entity: the join type, chosen
 * by clicking one of three panels, and an entry of conditions, each comparing a left field with
 * either another field or a literal value. The relation arrives as JSON in the "relation" custom
 * parameter, and beforeBindData parses it, marks the saved join type and rebuilds the entry rows,
 * looking up display names for fields, base data records and combo items. Clicking a left or right
 * cell opens a modal field picker, and closedCallBack writes the picker's result into the current
 * row, using the page cache to remember which cell was clicked. Each row keeps hidden companions
 * (alias, value type, owner alias, base data ids, enum ids) beside the visible text, and
 * propertyChanged clears them when that text is cleared. On the "ok" operation the rows are
 * validated, turned back into condition objects and returned to the parent as JSON.
 */
package kd.hr.hbp.formplugin.web.labelandreport;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.ComboProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.TextEdit;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.service.complexobj.util.MainEntityTypeUtil;
import kd.hr.hbp.business.service.labelandreport.AnalyseObjectUtil;
import kd.hr.hbp.business.service.labelandreport.SelectEntityFieldUtil;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.model.complexobj.SelectFieldTreeNode;
import kd.hr.hbp.common.model.complexobj.labelandreport.EntityRelationCommonBo;
import kd.hr.hbp.common.model.complexobj.labelandreport.JoinConditionBo;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.CloseCheckFormPlugin;

/**
 * 设置实体关系form插件
 */
public class SetEntityRelationPlugin extends CloseCheckFormPlugin {

    /**
     * Key of the condition entry; every row-level setValue and getEntryEntity call in this class
     * addresses this entry.
     */
    private static final String ENTRY = "relationconditions";
    /**
     * Keys of the three clickable panels that stand for the join types; their border style shows
     * which one is chosen.
     */
    private static final String LEFT_JOIN_FLEX = "leftjoinflex";
    private static final String INNER_JOIN_FLEX = "innerjoinflex";
    private static final String RIGHT_JOIN_FLEX = "rightjoinflex";
    /**
     * Form id of the modal field picker opened from click.
     */
    private static final String PAGE_SELECT_ENTITY_FIELDS = "hbp_selectentityfields";
    /**
     * Hidden per-row companions of the visible left and right text. The visible text is only a
     * display name, so these hold what gets saved: aliases, value types and the chosen ids.
     */
    private static final String LEFT_VAL_TYPE = "leftvaluetype";
    private static final String LEFT_ALIAS = "leftalias";
    private static final String RIGHT_TYPE = "righttype";
    private static final String RIGHT_VAL_TYPE = "rightvaluetype";
    private static final String RIGHT_ALIAS = "rightalias";
    private static final String RIGHT_BASE_DATA_ID = "rightbasedataid";
    private static final String RIGHT_ENUM_ID = "rightenumid";
    /**
     * Used both as the keys of the visible left and right entry fields and as the tokens accepted
     * in the hideJoinType parameter.
     */
    private static final String LEFT = "left";
    private static final String INNER = "inner";
    private static final String RIGHT = "right";
    /**
     * Alias of the entity, main or join, that owns the chosen field; it is set from the picker's
     * "entityAlias" or from getFieldNode's "main"/"sub" result.
     */
    private static final String RIGHT_PARENT_ALIAS = "rightparentalias";
    private static final String LEFT_PARENT_ALIAS = "leftparentalias";
    private static final String CONDITION = "condition";
    /**
     * Model field holding "LeftJoin", "RightJoin" or "InnerJoin", or "none" for an unknown panel
     * key; it is the join type written back on ok.
     */
    private static final String JOIN_TYPE = "jointype";

    /**
     * Hides the panels named in the comma-separated hideJoinType parameter, then restores the
     * saved join type and condition rows. For example "left,right" hides both outer-join panels
     * and leaves only inner; unrecognised tokens are ignored.
     */
    @ExcludeFromJacocoGeneratedReport
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        String hideJoinType = (String) this.getView().getFormShowParameter().getCustomParam("hideJoinType");
        if (HRStringUtils.isNotEmpty(hideJoinType)) {
            String[] hideJoinTypes = hideJoinType.split(",");
            for (String joinType : hideJoinTypes) {
                if (HRStringUtils.equals(joinType, LEFT)) {
                    this.getView().setVisible(Boolean.FALSE, new String[]{LEFT_JOIN_FLEX});
                } else if (HRStringUtils.equals(joinType, INNER)) {
                    this.getView().setVisible(Boolean.FALSE, new String[]{INNER_JOIN_FLEX});
                } else if (HRStringUtils.equals(joinType, RIGHT)) {
                    this.getView().setVisible(Boolean.FALSE, new String[]{RIGHT_JOIN_FLEX});
                }
            }
        }
        // 设置样式
        String joinType = "";
        // The relation is null when the "relation" parameter is empty; joinType then stays "" and
        // the else branch below picks the default.
        EntityRelationCommonBo entityRelationBo = this.getEntityRelationBo();
        if (entityRelationBo != null) {
            joinType = entityRelationBo.getJoinType();
        }
        this.getModel().setValue(JOIN_TYPE, joinType);
        if (HRStringUtils.equals(joinType, "LeftJoin")) {
            this.setChooseStyle(LEFT_JOIN_FLEX);
        } else if (HRStringUtils.equals(joinType, "RightJoin")) {
            this.setChooseStyle(RIGHT_JOIN_FLEX);
        } else if (HRStringUtils.equals(joinType, "InnerJoin")) {
            this.setChooseStyle(INNER_JOIN_FLEX);
        } else {
            // An empty or unrecognised join type falls back to left join, both in the border style
            // and in the model value, so a new relation starts as LeftJoin.
            this.setChooseStyle(LEFT_JOIN_FLEX);
            this.getModel().setValue(JOIN_TYPE, "LeftJoin");
        }
        setEntryData(entityRelationBo);
        // Sets the entry's column resize mode to "preset" through control metadata.
        Map<String, Object> map = Maps.newHashMapWithExpectedSize(2);
        map.put("columnResizeMode", "preset");
        this.getView().updateControlMetadata(ENTRY, map);
        // Resets the change flag so the values written while loading are not reported by the model
        // as user edits.
        this.getModel().setDataChanged(false);
    }

    /**
     * 设置分录里的数据
     */
    private void setEntryData(EntityRelationCommonBo entityRelationBo) {
        // Does nothing for a missing relation or an empty condition list, leaving the entry as it
        // is.
        if (entityRelationBo != null && entityRelationBo.getConditions().size() > 0) {
            // 创建条件分录行
            List<JoinConditionBo> conditions = entityRelationBo.getConditions();
            // Creates one row fewer than there are conditions, and rows are then filled from index
            // 0 upward, so this relies on the entry already holding one row.
            int createRows = conditions.size() - 1;
            if (createRows > 0) {
                this.getModel().batchCreateNewEntryRow(ENTRY, createRows);
            }
            // The entity counts as the main one when no mainEntityAlias was passed or it equals
            // the relation's own alias; click uses the same test to send entityType "main". The
            // join entity is always passed false.
            String mainEntityAlias = (String) this.getView().getFormShowParameter().getCustomParam("mainEntityAlias");
            SelectFieldTreeNode entityNode =
                    SelectEntityFieldUtil.getEntityFields(entityRelationBo.getEntityNumber(),
                            entityRelationBo.getEntityAlias(), (mainEntityAlias == null || mainEntityAlias.equals(entityRelationBo.getEntityAlias())));
            SelectFieldTreeNode joinEntityNode =
                    SelectEntityFieldUtil.getEntityFields(entityRelationBo.getJoinEntityNumber(),
                            entityRelationBo.getJoinEntityAlias(), false);
            // A single helper instance is shared by all rows in setRightValue.
            MainEntityTypeUtil mainEntityTypeUtil = new MainEntityTypeUtil();
            int rowIndex = 0;
            for (JoinConditionBo conditionBo : conditions) {
                // Needs a fresh builder for each row, because getFieldNode appends "main" or
                // "sub"; a reused builder would read "mainsub" and fail the equality checks below.
                StringBuilder parentType = new StringBuilder();
                // 设置左值
                SelectFieldTreeNode leftNode = getFieldNode(conditionBo.getLeftProp(), entityNode, joinEntityNode, parentType);
                // A condition whose left field is no longer found is skipped without advancing
                // rowIndex, so later conditions move up and trailing rows stay empty; getFieldNode
                // has already shown a tip.
                if (leftNode == null) {
                    continue;
                }
                if (HRStringUtils.equals(parentType.toString(), "main")) {
                    this.getModel().setValue(LEFT_PARENT_ALIAS, entityRelationBo.getEntityAlias(), rowIndex);
                } else {
                    this.getModel().setValue(LEFT_PARENT_ALIAS, entityRelationBo.getJoinEntityAlias(), rowIndex);
                }
                // The display text is the node's long name, " | ", then its alias; for example,
                // long name Dept and alias org give "Dept | org".
                String leftDisplayName = leftNode.getLongName() + " | " + leftNode.getFieldAlias();
                // LEFT is written before CONDITION, RIGHT_TYPE and RIGHT. A left change clears a
                // value-type right cell in propertyChanged, so writing LEFT after those fields
                // would wipe the restored right value.
                this.getModel().setValue(LEFT, leftDisplayName, rowIndex);
                this.getModel().setValue(LEFT_ALIAS, conditionBo.getLeftProp(), rowIndex);
                this.getModel().setValue(LEFT_VAL_TYPE, leftNode.getValueType(), rowIndex);
                // 设置比较符
                this.getModel().setValue(CONDITION, conditionBo.getCompareType(), rowIndex);
                // 设置右值
                String rightType = conditionBo.getRightPropType();
                this.getModel().setValue(RIGHT_TYPE, rightType, rowIndex);
                // The right side is either another field, resolved like the left one, or a literal
                // value whose display depends on the left field's type.
                if (HRStringUtils.equals(rightType, "field")) {
                    setRightField(conditionBo, entityRelationBo, entityNode, joinEntityNode, rowIndex);
                } else {
                    setRightValue(conditionBo, parentType.toString(), entityRelationBo, mainEntityTypeUtil, rowIndex);
                }
                rowIndex++;
            }
        }
    }

    /**
     * Resolves the right field in either entity tree, fills its display text, value type and
     * alias, and records which entity owns it; it returns without writing anything when the field
     * is not found.
     */
    private void setRightField(JoinConditionBo conditionBo, EntityRelationCommonBo entityRelationBo,
                               SelectFieldTreeNode entityNode, SelectFieldTreeNode joinEntityNode,
                               int rowIndex) {
        // Needs a fresh builder for the same reason as in setEntryData, since getFieldNode appends
        // to it.
        StringBuilder parentType = new StringBuilder();
        SelectFieldTreeNode rightNode = getFieldNode(conditionBo.getRightProp(), entityNode, joinEntityNode, parentType);
        if (rightNode == null) {
            return;
        }
        String rightDisplayName = rightNode.getLongName() + " | " + rightNode.getFieldAlias();
        this.getModel().setValue(RIGHT, rightDisplayName, rowIndex);
        this.getModel().setValue(RIGHT_VAL_TYPE, rightNode.getValueType(), rowIndex);
        this.getModel().setValue(RIGHT_ALIAS, conditionBo.getRightProp(), rowIndex);
        if (HRStringUtils.equals(parentType.toString(), "main")) {
            this.getModel().setValue(RIGHT_PARENT_ALIAS, entityRelationBo.getEntityAlias(), rowIndex);
        } else {
            this.getModel().setValue(RIGHT_PARENT_ALIAS, entityRelationBo.getJoinEntityAlias(), rowIndex);
        }
    }

    /**
     * Shows a literal right value. The entity that owns the left field, taken from parentType,
     * decides which entity number the left alias is parsed against. Left aliases ending in ".id"
     * are base data references: the stored value is a comma-separated id list, shown as record
     * names and kept as ids. Combo fields map stored values to item names, and any other type
     * shows the stored value as it is.
     */
    private void setRightValue(JoinConditionBo conditionBo, String parentType,
                               EntityRelationCommonBo entityRelationBo,
                               MainEntityTypeUtil mainEntityTypeUtil, int rowIndex) {
        String entityNum;
        if (HRStringUtils.equals(parentType, "main")) {
            entityNum = entityRelationBo.getEntityNumber();
        } else {
            entityNum = entityRelationBo.getJoinEntityNumber();
        }
        if (conditionBo.getLeftProp().endsWith(".id")) {
            Map<String, String> baseDataMap =
                    AnalyseObjectUtil.parseFieldAliasGetBaseDataNumAndPkType(entityNum,
                            conditionBo.getLeftProp(), mainEntityTypeUtil);
            this.getModel().setValue(RIGHT,
                    queryBaseDataName(conditionBo.getRightPropVal(), baseDataMap.get("baseDataNum"),
                            baseDataMap.get("pkType")), rowIndex);
            // The raw id list is kept beside the names, because beforeDoOperation saves this
            // field, not the displayed names, for ".id" left aliases.
            this.getModel().setValue(RIGHT_BASE_DATA_ID, conditionBo.getRightPropVal(), rowIndex);
        } else {
            IDataEntityProperty property =
                    AnalyseObjectUtil.parseFieldAliasGetProperty(entityNum,
                            conditionBo.getLeftProp(), mainEntityTypeUtil);
            if (property instanceof ComboProp) {
                // 如果是枚举类型，获取枚举Id,枚举名字
                String rightPropVal = conditionBo.getRightPropVal();
                List<String> rightValues = Lists.newArrayListWithCapacity(10);
                // Each non-empty comma-separated piece loses its first and last character before
                // matching against item values; a piece of five characters keeps its middle three.
                rightValues.addAll(Arrays.stream(rightPropVal.split(",")).filter(HRStringUtils::isNotEmpty)
                        .map(val -> val.substring(1, val.length() - 1)).collect(Collectors.toList()));
                List<ValueMapItem> comboItems = ((ComboProp) property).getComboItems();
                StringBuilder nameSb = new StringBuilder();
                // Names are appended in the order of the stored values, and values without a
                // matching combo item are skipped.
                for (String rightValue : rightValues) {
                    Optional<ValueMapItem> itemOp = comboItems.stream().filter(
                            item -> HRStringUtils.equals(item.getValue(), rightValue)).findAny();
                    itemOp.ifPresent(valueMapItem -> nameSb.append(valueMapItem.getName().getLocaleValue()).append(","));
                }
                // When no value matches an item, RIGHT and RIGHT_ENUM_ID stay unset for this row.
                // The raw stored string, not the stripped values, goes into RIGHT_ENUM_ID, which
                // beforeDoOperation saves back unchanged.
                if (nameSb.length() > 0) {
                    // Drops the trailing comma; for example, "A,B," becomes "A,B".
                    this.getModel().setValue(RIGHT, nameSb.substring(0, nameSb.length() - 1), rowIndex);
                    this.getModel().setValue(RIGHT_ENUM_ID, rightPropVal, rowIndex);
                }
            } else {
                this.getModel().setValue(RIGHT, conditionBo.getRightPropVal(), rowIndex);
            }
        }
    }

    /**
     * 根据基础资料id获取基础资料名称
     */
    private String queryBaseDataName(String baseDataId, String baseDataNum, String baseDataPkType) {
        // Takes a comma-separated id string, queries id and name from the given base data entity
        // and returns the names joined with commas. Empty input returns "" without running a
        // query.
        if (HRStringUtils.isEmpty(baseDataId)) {
            return "";
        }
        StringBuilder baseDataName = new StringBuilder();
        List<String> ids = Arrays.stream(baseDataId.split(",")).collect(Collectors.toList());
        QFilter qFilter = new QFilter("id", "in", ids);
        // For "long" keys the ids are parsed to Long so the filter matches numeric ids, and other
        // key types use the strings as given. With "long", a non-numeric id throws
        // NumberFormatException.
        if (HRStringUtils.equals(baseDataPkType, "long")) {
            List<Long> longIds = ids.stream().map(Long::parseLong).collect(Collectors.toList());
            qFilter = new QFilter("id", "in", longIds);
        }
        HRBaseServiceHelper helper = new HRBaseServiceHelper(baseDataNum);
        DynamicObjectCollection dys = helper.queryOriginalCollection("id, name", new QFilter[]{qFilter});
        // Results are keyed by the id read back as a string, so they can be matched against the
        // input strings whatever the key type.
        Map<String, String> idToName = dys.stream()
                .collect(Collectors.toMap(dy -> dy.getString("id"), dy -> dy.getString("name")));
        // Iterating the input ids rather than the results keeps the caller's order: ids "3,1" with
        // names C and A give "C,A". Ids with no record are left out, and a repeated id repeats its
        // name.
        for (String id : ids) {
            String name = idToName.get(id);
            if (name != null) {
                baseDataName.append(name).append(",");
            }
        }
        if (baseDataName.length() > 0) {
            return baseDataName.substring(0, baseDataName.length() - 1);
        }
        return baseDataName.toString();
    }

    /**
     * Finds a field node by alias, searching the entity tree first and the join entity tree only
     * when the first search finds nothing. It appends "main" or "sub" to parentType to tell the
     * caller which tree matched, so callers must pass an empty builder. When neither tree has the
     * alias, it shows a tip naming the alias and returns null; with several matches, the first one
     * found is used.
     */
    @ExcludeFromJacocoGeneratedReport
    private SelectFieldTreeNode getFieldNode(String fieldAlias, SelectFieldTreeNode entityNode, SelectFieldTreeNode joinEntityNode, StringBuilder parentType) {
        List<SelectFieldTreeNode> result = Lists.newArrayListWithCapacity(10);
        SelectEntityFieldUtil.findNode(fieldAlias, entityNode, result);
        if (result.isEmpty()) {
            parentType.append("sub");
            SelectEntityFieldUtil.findNode(fieldAlias, joinEntityNode, result);
        } else {
            parentType.append("main");
        }
        if (result.isEmpty()) {
            this.getView().showTipNotification(
                    String.format(ResManager.loadKDString("条件数据中包含基础资料属性（%s）旧数据，请移除后重新保存。",
                            "SetEntityRelationPlugin_3", "hrmp-hbp-formplugin"), fieldAlias));
            return null;
        }
        return result.get(0);
    }

    /**
     * Registers for clicks on the three join panels and on the left and right entry fields; click
     * tells them apart by source type, Container versus TextEdit.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        Container leftFlex = this.getControl(LEFT_JOIN_FLEX);
        leftFlex.addClickListener(this);
        Container innerFlex = this.getControl(INNER_JOIN_FLEX);
        innerFlex.addClickListener(this);
        Container rightFlex = this.getControl(RIGHT_JOIN_FLEX);
        rightFlex.addClickListener(this);
        TextEdit entityEdit = this.getControl(LEFT);
        entityEdit.addClickListener(this);
        TextEdit joinEntityEdit = this.getControl(RIGHT);
        joinEntityEdit.addClickListener(this);
    }

    /**
     * Keeps the hidden companions in step with the visible cells. Only the first entry of the
     * change set is read, so the row handling treats each event as one changed cell.
     */
    @ExcludeFromJacocoGeneratedReport
    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        if (HRStringUtils.equals(args.getProperty().getName(), LEFT)) {
            ChangeData[] changeSet = args.getChangeSet();
            String newValue = (String) changeSet[0].getNewValue();
            int rowIndex = changeSet[0].getRowIndex();
            // Clearing the left cell also clears its alias, value type and owner alias.
            if (HRStringUtils.isEmpty(newValue)) {
                this.getModel().setValue(LEFT_ALIAS, null, rowIndex);
                this.getModel().setValue(LEFT_VAL_TYPE, null, rowIndex);
                this.getModel().setValue(LEFT_PARENT_ALIAS, null, rowIndex);
            }
            // Any left change, cleared or not, empties a literal right value, since that value was
            // picked against the previous left field's base data or combo items.
            String rightType = (String) this.getModel().getValue(RIGHT_TYPE, rowIndex);
            if (HRStringUtils.equals("value", rightType)) {
                this.getModel().setValue(RIGHT, null, rowIndex);
            }
        } else if (HRStringUtils.equals(args.getProperty().getName(), CONDITION)) {
            // A new comparison operator also empties a literal right value; the picker receives
            // the operator as its "condition" parameter.
            int rowIndex = args.getChangeSet()[0].getRowIndex();
            String rightType = (String) this.getModel().getValue(RIGHT_TYPE, rowIndex);
            if (HRStringUtils.equals("value", rightType)) {
                this.getModel().setValue(RIGHT, null, rowIndex);
            }
        } else if (HRStringUtils.equals(args.getProperty().getName(), RIGHT)) {
            ChangeData[] changeSet = args.getChangeSet();
            String newValue = (String) changeSet[0].getNewValue();
            // Clearing the right cell resets every right companion, including the right type, so
            // the row keeps no stale field or value reference.
            if (HRStringUtils.isEmpty(newValue)) {
                int rowIndex = changeSet[0].getRowIndex();
                this.getModel().setValue(RIGHT_ALIAS, null, rowIndex);
                this.getModel().setValue(RIGHT_VAL_TYPE, null, rowIndex);
                this.getModel().setValue(RIGHT_TYPE, null, rowIndex);
                this.getModel().setValue(RIGHT_PARENT_ALIAS, null, rowIndex);
                this.getModel().setValue(RIGHT_BASE_DATA_ID, null, rowIndex);
                this.getModel().setValue(RIGHT_ENUM_ID, null, rowIndex);
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // Container sources are the join panels and choose a join type; TextEdit sources are the
        // left and right cells and open the picker.
        if (evt.getSource() instanceof Container) {
            // In view status a panel click changes nothing.
            if (this.getView().getFormShowParameter().getStatus() == OperationStatus.VIEW) {
                return;
            }
            String key = ((Container) evt.getSource()).getKey();
            // Stays "none" only for a container key that is not one of the three panels.
            String joinType = "none";
            // The clicked panel is highlighted and the other two are reset, so exactly one of the
            // three panels shows the chosen border.
            this.setChooseStyle(key);
            if (HRStringUtils.equals(key, LEFT_JOIN_FLEX)) {
                joinType = "LeftJoin";
                this.setUnChooseStyle(RIGHT_JOIN_FLEX);
                this.setUnChooseStyle(INNER_JOIN_FLEX);
            } else if (HRStringUtils.equals(key, RIGHT_JOIN_FLEX)) {
                joinType = "RightJoin";
                this.setUnChooseStyle(LEFT_JOIN_FLEX);
                this.setUnChooseStyle(INNER_JOIN_FLEX);
            } else if (HRStringUtils.equals(key, INNER_JOIN_FLEX)) {
                joinType = "InnerJoin";
                this.setUnChooseStyle(LEFT_JOIN_FLEX);
                this.setUnChooseStyle(RIGHT_JOIN_FLEX);
            }
            this.getModel().setValue(JOIN_TYPE, joinType);
        } else if (evt.getSource() instanceof TextEdit) {
            String key = ((TextEdit) evt.getSource()).getKey();
            // The picker's close callback carries no field key, so the clicked key ("left" or
            // "right") is kept in the page cache for closedCallBack. closedCallBack reads the
            // current row index again rather than receiving it.
            this.getPageCache().put("entryFieldKey", key);
            int index = this.getModel().getEntryCurrentRowIndex(ENTRY);
            // 弹出字段选择面板
            FormShowParameter parameter = new FormShowParameter();
            parameter.setFormId(PAGE_SELECT_ENTITY_FIELDS);
            EntityRelationCommonBo entityRelationBo = this.getEntityRelationBo();
            // Without a relation there is nothing to pick from, so no picker opens.
            if (entityRelationBo == null) {
                return;
            }
            DynamicObject currentRow = (DynamicObject) this.getModel().getEntryEntity(ENTRY).get(index);
            String otherFieldType;
            String otherParentAlias;
            String leftOrRight;
            // The picker gets the value type and owner alias of the opposite side; the right side
            // additionally sends its right type, the operator and its current text.
            if (HRStringUtils.equals(key, LEFT)) {
                otherFieldType = currentRow.getString(RIGHT_VAL_TYPE);
                otherParentAlias = currentRow.getString(RIGHT_PARENT_ALIAS);
                leftOrRight = "left";
            } else {
                otherFieldType = currentRow.getString(LEFT_VAL_TYPE);
                parameter.setCustomParam("rightType", currentRow.getString(RIGHT_TYPE));
                otherParentAlias = currentRow.getString(LEFT_PARENT_ALIAS);
                String leftAlias = currentRow.getString(LEFT_ALIAS);
                parameter.setCustomParam(CONDITION, currentRow.getString(CONDITION));
                parameter.setCustomParam("rightVal", currentRow.getString(RIGHT));
                String entityNum;
                // The left field's owner alias decides whether its alias is parsed against the
                // main entity number or the join entity number, as in setRightValue.
                if (HRStringUtils.equals(entityRelationBo.getEntityAlias(), otherParentAlias)) {
                    entityNum = entityRelationBo.getEntityNumber();
                } else {
                    entityNum = entityRelationBo.getJoinEntityNumber();
                }
                // A base data left field sends the base data number; a combo left field sends its
                // serialized items. Before the left field is chosen, the picker opens without them.
                if (HRStringUtils.isNotEmpty(leftAlias) && leftAlias.endsWith(".id")) {
                    parameter.setCustomParam("rightBaseDataId", currentRow.getString(RIGHT_BASE_DATA_ID));
                    String baseDataNum =
                            AnalyseObjectUtil.parseFieldAliasGetBaseDataNum(entityNum,
                                    leftAlias, new MainEntityTypeUtil());
                    parameter.setCustomParam("baseDataNum", baseDataNum);
                } else if (HRStringUtils.isNotEmpty(leftAlias)) {
                    IDataEntityProperty property =
                            AnalyseObjectUtil.parseFieldAliasGetProperty(entityNum, leftAlias
                                    , new MainEntityTypeUtil());
                    if (property instanceof ComboProp) {
                        List<ValueMapItem> comboItems = ((ComboProp) property).getComboItems();
                        parameter.setCustomParam("comboItems", SerializationUtils.toJsonString(comboItems));
                        parameter.setCustomParam("enums", currentRow.getString(RIGHT_ENUM_ID));
                    }
                }
                leftOrRight = "right";
            }
            parameter.setCustomParam("entityNum", entityRelationBo.getEntityNumber());
            parameter.setCustomParam("entityAlias", entityRelationBo.getEntityAlias());
            String mainEntityAlias = (String) this.getView().getFormShowParameter().getCustomParam("mainEntityAlias");
            // Uses the same test as setEntryData: "sub" only when a mainEntityAlias was given and
            // differs from the relation's alias. The join entity is always sent as "sub".
            parameter.setCustomParam("entityType", mainEntityAlias != null && !mainEntityAlias.equals(entityRelationBo.getEntityAlias()) ? "sub" : "main");
            parameter.setCustomParam("joinEntityNum", entityRelationBo.getJoinEntityNumber());
            parameter.setCustomParam("joinEntityAlias", entityRelationBo.getJoinEntityAlias());
            parameter.setCustomParam("joinEntityType", "sub");
            parameter.setCustomParam("otherParentAlias", otherParentAlias);
            parameter.setCustomParam("otherFieldType", otherFieldType);
            parameter.setCustomParam("leftOrRight", leftOrRight);
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            // "selectFields" is the action id that closedCallBack matches on.
            parameter.setCloseCallBack(new CloseCallBack(this, "selectFields"));
            this.getView().showForm(parameter);
        }
    }

    /**
     * Handles only the "ok" operation: it validates the rows, rebuilds the condition list from the
     * entry, and hands the serialized relation back to the parent.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate op = (AbstractOperate) args.getSource();
        String operateKey = op.getOperateKey();
        if (HRStringUtils.equals(operateKey, "ok")) {
            for (DynamicObject row : this.getModel().getEntryEntity(ENTRY)) {
                String left = row.getString(LEFT);
                String right = row.getString(RIGHT);
                if (HRStringUtils.isEmpty(left) || HRStringUtils.isEmpty(right)) {
                    return;
                }
            }
            // A failed validation cancels the operation, so the dialog stays open with the tip
            // shown.
            if (!this.validateData()) {
                args.setCancel(true);
                return;
            }
            // Starts from the incoming relation so its entity numbers and aliases carry over, and
            // only the join type and conditions are replaced; without an incoming relation a new,
            // empty one is used.
            EntityRelationCommonBo entityRelationBo = this.getEntityRelationBo();
            if (entityRelationBo == null) {
                entityRelationBo = new EntityRelationCommonBo();
            }
            String joinType = (String) this.getModel().getValue(JOIN_TYPE);
            entityRelationBo.setJoinType(joinType);
            List<JoinConditionBo> conditions = Lists.newArrayListWithCapacity(10);
            DynamicObjectCollection conditionEntry = this.getModel().getEntryEntity(ENTRY);
            for (DynamicObject conditionDy : conditionEntry) {
                JoinConditionBo row = new JoinConditionBo();
                row.setLeftDisplayName(conditionDy.getString(LEFT));
                String leftAlias = conditionDy.getString(LEFT_ALIAS);
                row.setLeftProp(leftAlias);
                String condition = conditionDy.getString(CONDITION);
                row.setCompareType(condition);
                String rightType = conditionDy.getString(RIGHT_TYPE);
                row.setRightPropType(rightType);
                row.setRightDisplayName(conditionDy.getString(RIGHT));
                // Mirrors setEntryData: field rows save the right alias; value rows save the base
                // data ids when the left alias ends in ".id", otherwise the enum ids when present,
                // otherwise the visible text.
                if (HRStringUtils.equals(rightType, "field")) {
                    row.setRightProp(conditionDy.getString(RIGHT_ALIAS));
                } else {
                    if (leftAlias.endsWith(".id")) {
                        row.setRightPropVal(conditionDy.getString(RIGHT_BASE_DATA_ID));
                    } else if (HRStringUtils.isNotEmpty(conditionDy.getString(RIGHT_ENUM_ID))) {
                        row.setRightPropVal(conditionDy.getString(RIGHT_ENUM_ID));
                    } else {
                        row.setRightPropVal(conditionDy.getString(RIGHT));
                    }
                }
                conditions.add(row);
            }
            entityRelationBo.setConditions(conditions);
            // The JSON goes to the parent and is also written back to "relation", so later
            // getEntityRelationBo calls in this view see the saved state.
            String boStr = SerializationUtils.toJsonString(entityRelationBo);
            this.getView().returnDataToParent(boStr);
            this.getView().getFormShowParameter().setCustomParam("relation", boStr);
            // Set only after a successful ok; the flag is inherited from CloseCheckFormPlugin.
            closeConfirmStatus = true;
        }
    }

    /**
     * Writes the picker's returned map (displayName, valueType, fieldAlias, entityAlias,
     * baseDataIds, enums, rightType) into the current entry row, on the side remembered in the
     * page cache. A null return, as from a picker closed without choosing, changes nothing.
     */
    @ExcludeFromJacocoGeneratedReport
    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        if (HRStringUtils.equals(evt.getActionId(), "selectFields")) {
            Object returnData = evt.getReturnData();
            if (returnData != null) {
                Map<String, Object> returnDataMap = (Map<String, Object>) returnData;
                int currentRow = this.getModel().getEntryCurrentRowIndex(ENTRY);
                String entryFieldKey = (String) this.getPageCache().get("entryFieldKey");
                if (HRStringUtils.equals(entryFieldKey, "left")) {
                    // Writing LEFT reaches propertyChanged, which empties a literal right value
                    // already on this row.
                    this.getModel().setValue(entryFieldKey, returnDataMap.get("displayName"), currentRow);
                    this.getModel().setValue(LEFT_VAL_TYPE, returnDataMap.get("valueType"), currentRow);
                    this.getModel().setValue(LEFT_ALIAS, returnDataMap.get("fieldAlias"), currentRow);
                    this.getModel().setValue(LEFT_PARENT_ALIAS, returnDataMap.get("entityAlias"), currentRow);
                } else {
                    // The right text is written first; when it is empty, propertyChanged clears
                    // the right companions, and the lines after it then set what the picker
                    // returned, ending with RIGHT_TYPE.
                    this.getModel().setValue(RIGHT, returnDataMap.get("displayName"), currentRow);
                    // Ids and enums are written on every right pick, so a pick of another kind
                    // replaces earlier ones with whatever the map holds, possibly null.
                    this.getModel().setValue(RIGHT_BASE_DATA_ID, returnDataMap.get("baseDataIds"), currentRow);
                    this.getModel().setValue(RIGHT_ENUM_ID, returnDataMap.get("enums"), currentRow);
                    String rightType = (String) returnDataMap.get("rightType");
                    if (HRStringUtils.equals(rightType, "field")) {
                        this.getModel().setValue(RIGHT_VAL_TYPE, returnDataMap.get("valueType"), currentRow);
                        this.getModel().setValue(RIGHT_ALIAS, returnDataMap.get("fieldAlias"), currentRow);
                        this.getModel().setValue(RIGHT_PARENT_ALIAS, returnDataMap.get("entityAlias"), currentRow);
                    } else {
                        // A value pick has no owning entity, so the owner alias from an earlier
                        // field pick is cleared.
                        this.getModel().setValue(RIGHT_PARENT_ALIAS, null, currentRow);
                    }
                    this.getModel().setValue(RIGHT_TYPE, rightType, currentRow);
                }
            }
        }
    }

    /**
     * Checks the entry in order and stops at the first failure, showing a tip and returning false.
     * The entry must not be empty, at least one row must compare field = field, and no
     * field-to-field row may use "in", "not in" or "!=". For example, rows "a = b (field)" and "c
     * in 1,2 (value)" pass, while a single row "a != b (field)" already fails the second check.
     */
    private boolean validateData() {
        DynamicObjectCollection conditionEntry = this.getModel().getEntryEntity(ENTRY);
        // 必录校验
        if (conditionEntry.isEmpty()) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("请配置关联条件。", "SetEntityRelationPlugin_1",
                            "hrmp-hbp-formplugin"));
            return false;
        }
        boolean noneMatchFieldEqualField =
                conditionEntry.stream().noneMatch(
                        cdt -> HRStringUtils.equals(cdt.getString(CONDITION), "=") && HRStringUtils.equals("field", cdt.getString(RIGHT_TYPE)));
        if (noneMatchFieldEqualField) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("关联条件中，必须有字段等于字段。",
                            "SetEntityRelationPlugin_2",
                            "hrmp-hbp-formplugin"));
            return false;
        }
        boolean hasFieldInOrNotIn = conditionEntry.stream().
                anyMatch(cdt -> (HRStringUtils.equals(cdt.getString(CONDITION), "in")
                        || HRStringUtils.equals(cdt.getString(CONDITION), "not in")
                ) && HRStringUtils.equals("field", cdt.getString(RIGHT_TYPE)));
        if (hasFieldInOrNotIn) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("字段与字段之间不能使用在...中或不在...中的条件。",
                            "SetEntityRelationPlugin_4",
                            "hrmp-hbp-formplugin"));
            return false;
        }
        // 字段与字段之间不能使用不等于条件
        boolean hasFieldNotEqualField = conditionEntry.stream().
                anyMatch(cdt -> HRStringUtils.equals(cdt.getString(CONDITION), "!=")
                        && HRStringUtils.equals("field", cdt.getString(RIGHT_TYPE)));
        if (hasFieldNotEqualField) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("字段与字段之间不能使用不等于条件。",
                            "SetEntityRelationPlugin_5",
                            "hrmp-hbp-formplugin"));
            return false;
        }
        return true;
    }

    /**
     * Parses the "relation" parameter on every call, so each caller gets its own object; returns
     * null when the parameter is empty.
     */
    private EntityRelationCommonBo getEntityRelationBo() {
        String relationStr = (String) this.getView().getFormShowParameter().getCustomParam("relation");
        EntityRelationCommonBo entityRelationBo = null;
        if (HRStringUtils.isNotEmpty(relationStr)) {
            entityRelationBo = SerializationUtils.fromJsonString(relationStr, EntityRelationCommonBo.class);
        }
        return entityRelationBo;
    }

    /**
     * 样式变更
     * 设置无效的边框样式
     */
    private void setUnChooseStyle(String flexNum) {
        // Builds the nested metadata map s, then b, then four keys that each hold a 1px solid
        // light grey border value, and applies it to the given panel to show it as not chosen.
        Map<String, Object> map = Maps.newHashMapWithExpectedSize(1);
        Map<String, Object> s = Maps.newHashMapWithExpectedSize(1);
        Map<String, Object> b = Maps.newHashMapWithExpectedSize(4);
        b.put("r", "1px_solid_#e5e5e5");
        b.put("l", "1px_solid_#e5e5e5");
        b.put("t", "1px_solid_#e5e5e5");
        b.put("b", "1px_solid_#e5e5e5");
        s.put("b", b);
        map.put("s", s);
        this.getView().updateControlMetadata(flexNum, map);
    }


    /**
     * 设置有效的边框样式
     */
    private void setChooseStyle(String flexNum) {
        // Uses the same map structure as setUnChooseStyle but with the theme colour, marking the
        // given panel as the chosen join type.
        Map<String, Object> map = Maps.newHashMapWithExpectedSize(1);
        Map<String, Object> s = Maps.newHashMapWithExpectedSize(1);
        Map<String, Object> b = Maps.newHashMapWithExpectedSize(4);
        String color = "themeColor";
        b.put("r", "1px_solid_" + color);
        b.put("l", "1px_solid_" + color);
        b.put("t", "1px_solid_" + color);
        b.put("b", "1px_solid_" + color);
        s.put("b", b);
        map.put("s", s);
        this.getView().updateControlMetadata(flexNum, map);
    }

    /**
     * Adds the hidden left and right companion fields, which are filled in code rather than typed
     * by the user, to the list returned by the parent and returns that list.
     */
    @ExcludeFromJacocoGeneratedReport
    @Override
    protected List<String> getUnCheckFields() {
        List<String> unCheckFields = super.getUnCheckFields();
        unCheckFields.add(LEFT_ALIAS);
        unCheckFields.add(LEFT_VAL_TYPE);
        unCheckFields.add(RIGHT_TYPE);
        unCheckFields.add(RIGHT_ALIAS);
        unCheckFields.add(RIGHT_VAL_TYPE);
        return unCheckFields;
    }

}
