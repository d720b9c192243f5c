/*
 * Drives the edit form of a job setting whose "jobaction" entries each hold a nested "inparam"
 * entry of input parameters, keeping each parameter's stored "runvalue" and its readable
 * "displayvalue" in step. On load, beforeBindData turns every stored run value into a display
 * value: an enum caption, a basedata name, or the raw text. afterBindData then enables editing and
 * the save button only for existing records whose status is empty or run-failed. Clicking a
 * display value opens a modal picker chosen by the parameter type, tagged with an action id of the
 * form "type_row_parentRow". closedCallBack parses that id and writes the picked value back into
 * both fields of that exact row.
 */
package kd.hr.hbp.formplugin.web.flow;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.text.MessageFormat;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.TextEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.constants.flow.FlowJobStatusEnum;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;

/**
 * 作业设置--编辑插件
 */
public class JobSettingInsEdit extends HRDataBaseEdit {

    /**
     * Registers this plugin as click listener of the display-value text field, which is how
     * click() gets control to open the type-specific picker instead of plain typing.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        TextEdit runValueText = (TextEdit) getView().getControl("displayvalue");
        runValueText.addClickListener(this);
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        BillShowParameter baseShowParameter = (BillShowParameter) getView().getFormShowParameter();
        // Only a saved record (one with a primary key) has stored run values worth resolving; a
        // new record skips this loop entirely.
        if (Objects.nonNull(baseShowParameter.getPkId())) {
            DynamicObjectCollection opEntries = this.getModel().getEntryEntity("jobaction");
            for (DynamicObject op : opEntries) {
                DynamicObjectCollection inParams = op.getDynamicObjectCollection("inparam");
                for (DynamicObject inParam : inParams) {
                    setLocateFieldName(inParam);
                }
            }
            // The display values set just above are derived, not user edits, so the model is
            // marked unchanged again to avoid a spurious unsaved-changes state.
            this.getModel().setDataChanged(false);
        }
    }

    /**
     * Decides editability after data is bound. A new record, or one whose status is set but not
     * run-failed, keeps display values disabled and the save button hidden.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        BillShowParameter baseShowParameter = (BillShowParameter) getView().getFormShowParameter();
        // This is the row count of the "inparam" entry as the model currently exposes it, and the
        // loop below toggles only that many rows.
        int rowCount = this.getModel().getEntryRowCount("inparam");

        Boolean isEnable = Boolean.FALSE, btnIsVisible = Boolean.FALSE;
        if (Objects.nonNull(baseShowParameter.getPkId())) {
            String jobStatus = (String) this.getModel().getValue("jobstatus");
            // An empty status counts as never run, so it is editable just like a failed run; every
            // other status locks the parameters.
            if (HRStringUtils.isEmpty(jobStatus) || FlowJobStatusEnum.STATUS_RUN_FAIL.getStatus().equals(jobStatus)) {
                isEnable = Boolean.TRUE;
                btnIsVisible = Boolean.TRUE;
            }
        }

        for (int row = 0; row < rowCount; row++) {
            getView().setEnable(isEnable, row, "displayvalue");
        }
        getView().setVisible(btnIsVisible, "bar_save");
    }

    /**
     * Keeps the pair consistent when a user clears a display value by hand: the hidden run value
     * is cleared too, so a blank caption never hides an old stored value.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String fieldName = e.getProperty().getName();
        ChangeData[] changeSet = e.getChangeSet();
        if ("displayvalue".equals(fieldName)) {
            // Only the first change in the set is examined, so the row index comes from that
            // single change.
            ChangeData inDisplayValueChange = changeSet[0];
            int rowIndex = inDisplayValueChange.getRowIndex();
            // 显示值被清空时，同步清空运行值
            if (Objects.isNull(inDisplayValueChange.getNewValue())
                    || HRStringUtils.isEmpty(String.valueOf(inDisplayValueChange.getNewValue()))) {
                getModel().setValue("runvalue", null, rowIndex);
            }
        }
    }

    /**
     * Entry point for the display-value click registered in registerListener. Nothing opens in
     * view mode, and a parameter without a type gets an error naming the entry's caption, the
     * 1-based row and the type field.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        if (evt.getSource() instanceof TextEdit) {
            TextEdit source = (TextEdit) evt.getSource();
            String entryKey = source.getEntryKey();
            if (OperationStatus.VIEW.equals(getView().getFormShowParameter().getStatus())) {
                return;
            }

            // 运行值
            if ("inparam".equals(entryKey)) {
                // Both indices come from the currently focused rows: the parent action row and the
                // parameter row inside it. They are carried through the picker's action id so the
                // result lands on the same row later.
                int parentRowIndex = this.getModel().getEntryCurrentRowIndex("jobaction");
                int rowNum = this.getModel().getEntryCurrentRowIndex("inparam");
                String fieldKey = source.getKey();
                if (HRStringUtils.equals("displayvalue", fieldKey)) {
                    // The three-argument getValue reads the nested cell, meaning parameter row
                    // rowNum inside action row parentRowIndex.
                    String inParamType = (String) getModel().getValue("inparamtype", rowNum, parentRowIndex);
                    if (HRStringUtils.isEmpty(inParamType)) {
                        DynamicProperty typeProp = getModel().getDataEntityType().getProperty("inparamtype");
                        String inParamDisplayName = getInParamControlApDisplayName();
                        getView().showErrorNotification(
                                MessageFormat.format(ResManager.loadKDString("请先选择[{0}]" +
                                                "第[{1}]行[{2}]字段",
                                        "JobSettingInsEdit_0",
                                        "hrmp-hbp-formplugin", new Object[0]),
                                        inParamDisplayName, rowNum + 1,
                                        typeProp.getDisplayName().getLocaleValue()));
                        return;
                    }
                    openWindowByParamType(inParamType, rowNum, parentRowIndex);
                }
            }
        }
    }

    /**
     * Routes picker results by the type prefix embedded in the action id. For example, "date_1_0"
     * splits into ["date","1","0"], so the value is written to parameter row 1 under action row 0.
     * Matching uses contains, so the prefix only needs to appear somewhere in the id.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        if (HRStringUtils.isNotEmpty(actionId)) {
            if (actionId.contains("bizObject")) {
                String[] keys = actionId.split("_");
                Object returnData = closedCallBackEvent.getReturnData();
                if (returnData instanceof ListSelectedRowCollection) {
                    ListSelectedRowCollection selectedRows = (ListSelectedRowCollection) returnData;
                    // A list closed without a choice returns an empty collection, and then neither
                    // field is touched.
                    if (!selectedRows.isEmpty()) {
                        ListSelectedRow selectedRow = selectedRows.get(0);
                        // Only the first selected row is used since the list was opened
                        // single-select. Its primary key becomes the run value and its name
                        // becomes the caption.
                        getModel().setValue("runvalue", selectedRow.getPrimaryKeyValue(),
                                Integer.parseInt(keys[1]), Integer.parseInt(keys[2]));
                        getModel().setValue("displayvalue", selectedRow.getName(),
                                Integer.parseInt(keys[1]), Integer.parseInt(keys[2]));
                    }
                }
            } else if (actionId.contains("enum")) {
                String[] keys = actionId.split("_");
                Object returnData = closedCallBackEvent.getReturnData();
                // The tree picker returns a Map whose "selectValue" and "selectDisplayName" keys
                // carry the enum value and caption. These are the same keys
                // openDynamicObjPropertyEnumF7 passes in as the initial selection.
                if (returnData instanceof Map) {
                    Map selectNode = (Map) returnData;
                    getModel().setValue("runvalue", selectNode.get("selectValue"),
                            Integer.parseInt(keys[1]), Integer.parseInt(keys[2]));
                    getModel().setValue("displayvalue", selectNode.get("selectDisplayName"),
                            Integer.parseInt(keys[1]), Integer.parseInt(keys[2]));
                }
            } else if (actionId.contains("string") || actionId.contains("date") || actionId.contains("number") || actionId.contains("boolean")) {
                // Covers string, date, number and boolean, as well as unknown types, which
                // openWindowByParamType sends here under the "string" id. The popup returns one
                // value, which is stored both as run value and as caption.
                String[] keys = actionId.split("_");
                Object returnData = closedCallBackEvent.getReturnData();
                // A null result, as when the popup is cancelled, leaves the existing values in
                // place.
                if (Objects.nonNull(returnData)) {
                    getModel().setValue("runvalue", returnData, Integer.parseInt(keys[1]), Integer.parseInt(keys[2]));
                    getModel().setValue("displayvalue", returnData, Integer.parseInt(keys[1]), Integer.parseInt(keys[2]));
                }

            }
        }
    }

    /**
     * Fills "displayvalue" (and, for enums, "inobjectpropertyname") on one parameter row from its
     * stored run value. Rows with an empty run value are left untouched.
     */
    private void setLocateFieldName(DynamicObject inParam) {
        String inParamType = inParam.getString("inparamtype");
        DynamicObject bizObject = inParam.getDynamicObject("inparambizobject");
        String runValue = inParam.getString("runvalue");
        if (HRStringUtils.isNotEmpty(runValue)) {
            // For enums the bound business object's metadata is looked up by its "number". The
            // chosen property's localized display name is copied onto the row, and the combo item
            // matching the run value becomes the display value. If the property is missing or not
            // a combo, nothing is set.
            if ("enum".equals(inParamType)) {
                if (Objects.nonNull(bizObject)) {
                    String property = inParam.getString("inobjectproperty");
                    MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(bizObject.getString("number"));
                    DynamicProperty entityTypeProperty = mainEntityType.getProperty(property);

                    if (Objects.nonNull(entityTypeProperty)) {
                        inParam.set("inobjectpropertyname", entityTypeProperty.getDisplayName().getLocaleValue());
                        if (entityTypeProperty instanceof ComboProp) {
                            ComboProp comboProp = (ComboProp) entityTypeProperty;
                            inParam.set("displayvalue", comboProp.getItemByName(runValue));
                        }
                    }

                }
            } else if ("bizObject".equals(inParamType)) {
                // Only basedata entity types with a declared name property can be resolved to a
                // caption; any other bound object leaves the display value empty.
                if (Objects.nonNull(bizObject)) {
                    MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(bizObject.getString("number"));
                    if (mainEntityType instanceof BasedataEntityType) {
                        BasedataEntityType basedataEntityType = (BasedataEntityType) mainEntityType;
                        String nameProperty = basedataEntityType.getNameProperty();
                        if (HRStringUtils.isNotEmpty(nameProperty)) {
                            ISimpleProperty primaryKey = basedataEntityType.getPrimaryKey();
                            HRBaseServiceHelper helper = new HRBaseServiceHelper(basedataEntityType.getName());
                            Object pkId = runValue;
                            // Run values are stored as text, so a Long primary key needs
                            // conversion before querying. A non-numeric run value makes
                            // Long.valueOf throw here.
                            if (primaryKey instanceof LongProp) {
                                pkId = Long.valueOf(runValue);
                            }
                            // Reads just the name property of the referenced record. If the record
                            // no longer exists, the display value stays unset.
                            DynamicObject dbDy = helper.queryOriginalOne(nameProperty, pkId);
                            if (Objects.nonNull(dbDy)) {
                                inParam.set("displayvalue", dbDy.getString(nameProperty));
                            }
                        }
                    }
                }
            } else {
                // Plain types display exactly their stored run value.
                inParam.set("displayvalue", runValue);
            }

        }
    }

    /**
     * Maps the parameter type to its picker. Every picker later closes into closedCallBack with an
     * action id starting with the type key used here.
     */
    private void openWindowByParamType(String paramType, int rowNum, int parentRowNum) {
        if ("bizObject".equals(paramType)) {
            openBaseDataF7(rowNum, parentRowNum);
        } else if ("string".equals(paramType)) {
            openDynamicPopupByBaseType(paramType, TextProp.class, rowNum, parentRowNum);
        } else if ("date".equals(paramType)) {
            openDynamicPopupByBaseType(paramType, DateProp.class, rowNum, parentRowNum);
        } else if ("number".equals(paramType)) {
            openDynamicPopupByBaseType(paramType, DecimalProp.class, rowNum, parentRowNum);
        } else if ("boolean".equals(paramType)) {
            // Boolean is offered as a two-item combo, "true" and "false" with no image, passed to
            // the popup under "valueItemJsonArray".
            Map<String, Object> otherParamsMap = Maps.newHashMapWithExpectedSize(1);
            JSONArray itemArray = new JSONArray();
            itemArray.add(getItemJsonObject("", "true", "true"));
            itemArray.add(getItemJsonObject("", "false", "false"));
            otherParamsMap.put("valueItemJsonArray", itemArray);
            openDynamicPopupByBaseType(paramType, ComboProp.class, rowNum, parentRowNum, otherParamsMap);
        } else if ("enum".equals(paramType)) {
            openDynamicObjPropertyEnumF7(rowNum, parentRowNum);
        } else {
            // Any unrecognized type falls back to a text popup under the "string" key, so
            // closedCallBack still handles its result.
            openDynamicPopupByBaseType("string", TextProp.class, rowNum, parentRowNum);
        }
    }

    /**
     * Opens the bound business object's list as a modal, single-select lookup. It first requires
     * that a business object has been chosen on the row.
     */
    private void openBaseDataF7(int rowNum, int parentRowNum) {
        DynamicObject bizObject = (DynamicObject) getModel().getValue("inparambizobject", rowNum, parentRowNum);
        if (Objects.isNull(bizObject)) {
            DynamicProperty bizObjProp = getModel().getDataEntityType().getProperty("inparambizobject");
            String inParamDisplayName = getInParamControlApDisplayName();
            getView().showErrorNotification(
                    MessageFormat.format(ResManager.loadKDString("请先选择[{0}]第[{1}]行[{2}]字段",
                            "JobSettingInsEdit_0",
                            "hrmp-hbp-formplugin", new Object[0]),
                            inParamDisplayName, rowNum + 1, bizObjProp.getDisplayName().getLocaleValue()));
            return;
        }
        // The current run value is used to preselect the matching row in the list when the lookup
        // opens.
        Object oldId = getModel().getValue("runvalue", rowNum, parentRowNum);
        String metaNumber = bizObject.getString("number");
        ListShowParameter listShowParameter = new ListShowParameter();
        listShowParameter.setBillFormId(metaNumber);
        listShowParameter.setCloseCallBack(new CloseCallBack(this, "bizObject" + "_" + rowNum + "_" + parentRowNum));
        listShowParameter.setLookUp(true);
        listShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        listShowParameter.setF7Style(0);

        if (Objects.nonNull(oldId) && HRStringUtils.isNotEmpty(String.valueOf(oldId))) {
            MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(metaNumber);
            ISimpleProperty primaryKey = dataEntityType.getPrimaryKey();
            // A Long primary key needs the stored string converted, otherwise the preselection
            // would compare text against numeric keys.
            if (primaryKey instanceof LongProp) {
                oldId = Long.valueOf(String.valueOf(oldId));
            }
            listShowParameter.setSelectedRows(new Object[]{oldId});
        }

        StyleCss css = new StyleCss();
        css.setWidth("960px");
        css.setHeight("580px");
        listShowParameter.setMultiSelect(false);
        // The lookup opens only if the object has a list form configuration, whose F7 list form
        // becomes the form id. Otherwise an error naming the object is shown and nothing opens.
        FormConfig listFormConfig = FormMetadataCache.getListFormConfig(metaNumber);
        if (Objects.nonNull(listFormConfig)) {
            listShowParameter.setFormId(listFormConfig.getF7ListFormId());
            listShowParameter.getOpenStyle().setInlineStyleCss(css);
            getView().showForm(listShowParameter);
        } else {
            getView().showErrorNotification(
                    MessageFormat.format(ResManager.loadKDString("元数据[{0}]未绑定列表数据请检查",
                            "JobSettingInsEdit_1", "hrmp-hbp-formplugin", new Object[0]),
                            bizObject.getString("name")));
        }
    }


    /**
     * Convenience overload for types with no extra popup parameters.
     */
    private void openDynamicPopupByBaseType(String typeKey, Class<? extends FieldProp> clazz, int rowNum, int parentRowNum) {
        openDynamicPopupByBaseType(typeKey, clazz, rowNum, parentRowNum, null);
    }

    /**
     * Opens the shared "hbp_dynamic_popup" form, which receives the field class as "controlType"
     * and the current run value as its starting "value". Entries in otherParamsMap are added as
     * further custom parameters after the standard ones.
     */
    private void openDynamicPopupByBaseType(String typeKey, Class<? extends FieldProp> clazz, int rowNum, int parentRowNum,
                                            Map<String, Object> otherParamsMap) {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("hbp_dynamic_popup");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCustomParam("formName", "");
        Object oldValue = getModel().getValue("runvalue", rowNum, parentRowNum);
        formShowParameter.setCustomParam("value", oldValue);
        formShowParameter.setCustomParam("fieldDisplayName", ResManager.loadKDString("默认值",
                "JobSettingInsEdit_2", "hrmp-hbp-formplugin", new Object[0]));
        // The class itself (for example TextProp or DateProp) is handed over, and the popup uses
        // it to build its input control.
        formShowParameter.setCustomParam("controlType", clazz);
        if (Objects.nonNull(otherParamsMap)) {
            for (Map.Entry<String, Object> entry : otherParamsMap.entrySet()) {
                formShowParameter.setCustomParam(entry.getKey(), entry.getValue());
            }
        }
        // The action id encodes type, parameter row and action row, for example "number_0_2".
        // closedCallBack depends on this exact underscore layout.
        formShowParameter.setCloseCallBack(new CloseCallBack(this, typeKey + "_" + rowNum + "_" + parentRowNum));
        getView().showForm(formShowParameter);
    }

    /**
     * Opens a tree picker listing the options of an enum property on the bound business object.
     * The row must already have a business object and a property, and that property must be a
     * combo field; each missing condition produces its own error and nothing opens.
     */
    private void openDynamicObjPropertyEnumF7(int rowNum, int parentRowNum) {
        DynamicObject bizObject = (DynamicObject) getModel().getValue("inparambizobject", rowNum, parentRowNum);
        String inParamDisplayName = getInParamControlApDisplayName();
        if (Objects.isNull(bizObject)) {
            DynamicProperty bizObjProp = getModel().getDataEntityType().getProperty("inparambizobject");
            getView().showErrorNotification(
                    MessageFormat.format(ResManager.loadKDString("请先选择[{0}]" +
                            "第[{1}]行[{2}]字段", "JobSettingInsEdit_0", "hrmp-hbp-formplugin", new Object[0]),
                            inParamDisplayName, rowNum + 1, bizObjProp.getDisplayName().getLocaleValue()));
            return;
        }
        String propertyNumber = (String) getModel().getValue("inobjectproperty", rowNum, parentRowNum);
        DynamicProperty propertyNumberNameProp = getModel().getDataEntityType().getProperty("inobjectpropertyname");
        if (HRStringUtils.isEmpty(propertyNumber)) {
            getView().showErrorNotification(
                    MessageFormat.format(ResManager.loadKDString("请先选择[{0}]" +
                                    "第[{1}]行[{2}]字段", "JobSettingInsEdit_0",
                            "hrmp-hbp-formplugin", new Object[0]),
                            inParamDisplayName, rowNum + 1, propertyNumberNameProp.getDisplayName().getLocaleValue()));
            return;
        }
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(bizObject.getString("number"));
        DynamicProperty property = mainEntityType.getProperty(propertyNumber);
        // A property that does not exist in the metadata is also rejected here, since a null value
        // is not a ComboProp.
        if (!(property instanceof ComboProp)) {
            getView().showErrorNotification(
                    MessageFormat.format(ResManager.loadKDString("[{0}]第[{1}]行[{2}]字段[{3}]在" +
                                    "元数据[{4}]中的字段类型不是枚举类型字段", "JobSettingInsEdit_3",
                            "hrmp-hbp-formplugin", new Object[0]),
                            inParamDisplayName, rowNum + 1, propertyNumberNameProp.getDisplayName().getLocaleValue(),
                            getModel().getValue("inobjectpropertyname", rowNum, parentRowNum),
                            bizObject.getString("name")));
            return;
        }
        ComboProp comboProp = (ComboProp) property;
        // Builds a two-level tree: a root whose id is the property name, and one child per combo
        // item whose parent is that same name, with the item value as id and the localized item
        // name as text.
        TreeNode rootNode = new TreeNode("", comboProp.getName(), comboProp.getDisplayName().getLocaleValue());
        List<ValueMapItem> comboItems = comboProp.getComboItems();
        for (ValueMapItem item : comboItems) {
            rootNode.addChild(new TreeNode(comboProp.getName(), item.getValue(), item.getName().getLocaleValue()));
        }

        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("hbp_treefield_f7");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        // The tree is passed to "hbp_treefield_f7" as a JSON string, together with the current
        // value and caption as the initial selection.
        formShowParameter.setCustomParam("treeNodes", SerializationUtils.toJsonString(rootNode));
        Object oldValue = getModel().getValue("runvalue", rowNum, parentRowNum);
        formShowParameter.setCustomParam("selectValue", oldValue);
        formShowParameter.setCustomParam("formTitle", bizObject.getString("name"));
        formShowParameter.setCustomParam("selectDisplayName", getModel().getValue("displayvalue", rowNum, parentRowNum));
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "enum" + "_" + rowNum + "_" + parentRowNum));
        getView().showForm(formShowParameter);
    }

    /**
     * Builds one combo item in the JSON shape expected under "valueItemJsonArray": image, name and
     * value.
     */
    private JSONObject getItemJsonObject(String image, String name, String value) {
        JSONObject itemJson = new JSONObject();
        itemJson.put("itemImage", image);
        itemJson.put("itemName", name);
        itemJson.put("itemValue", value);
        return itemJson;
    }

    /**
     * Looks up the localized caption of the control keyed "inparamap" in this form's runtime
     * metadata, for use in error messages. It returns an empty string when no such control exists.
     */
    private String getInParamControlApDisplayName() {
        String inParamDisplayName = "";
        // The metadata is read fresh on every call, by resolving the form id from the view's
        // entity number.
        FormMetadata formMetadata = (FormMetadata) MetadataDao.readRuntimeMeta(
                MetadataDao.getIdByNumber(getView().getEntityId(), MetaCategory.Form),
                MetaCategory.Form);
        // The first control with a matching key wins, and the search runs over the form's items
        // list.
        Optional<ControlAp<?>> inParamControlApOp = formMetadata.getItems().stream().filter(
                controlAp -> "inparamap".equals(controlAp.getKey())).findFirst();
        if (inParamControlApOp.isPresent()) {
            inParamDisplayName = inParamControlApOp.get().getName().getLocaleValue();
        }
        return inParamDisplayName;
    }
}
