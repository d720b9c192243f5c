/*
 * Edits a job setting whose jobaction entry rows each carry inparam and outparam sub-entries,
 * keeping those sub-entries and their default values in step with the chosen system capability.
 * Choosing a syscapability on a jobaction row copies that capability's input and output parameter
 * rows into the row's sub-entries, and clearing it empties them. Clicking an input parameter's
 * defaultname field opens a modal picker chosen by the parameter's type. The close callback writes
 * the picked value and its display text back, using an action id that encodes the type, the
 * inparam row and the jobaction row. On load, display names for stored default values are rebuilt
 * from entity metadata or a database lookup, and before closing the change flags of two inparam
 * fields are reset.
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
import kd.bos.dataentity.entity.DataEntityState;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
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
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.TextEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;

/**
 * Row indexes passed between the click handler, the picker methods and closedCallBack are always
 * an inparam row followed by its jobaction row, in that order.
 */
public class JobSettingEdit extends HRDataBaseEdit {

    /**
     * Registers this plugin for clicks on the defaultname text control, which is what routes those
     * clicks into click below.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        TextEdit defaultNameText = this.getView().getControl("defaultname");
        defaultNameText.addClickListener(this);
    }

    /**
     * 操作参数需要根据元数据显示名称定位
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        BillShowParameter baseShowParameter = (BillShowParameter)this.getView().getFormShowParameter();
        Object boId = baseShowParameter.getCustomParam("boid");
        // Display names are rebuilt only when the form shows a record with a primary key or was
        // opened with a boid custom parameter; otherwise nothing is filled.
        if (Objects.nonNull(baseShowParameter.getPkId()) || Objects.nonNull(boId)) {
            DynamicObjectCollection opEntries = this.getModel().getEntryEntity("jobaction");
            for (DynamicObject op : opEntries) {
                DynamicObjectCollection inParams = op.getDynamicObjectCollection("inparam");
                for (DynamicObject inParam : inParams) {
                    setLocateFieldName(inParam);
                }
            }
            // Filling inobjectpropertyname and defaultname above changes the model, so the dirty
            // flag is reset to keep a freshly loaded record from looking edited.
            getModel().setDataChanged(false);
        }
    }

    /**
     * 操作入参字段设置显示字段
     */
    private void setLocateFieldName(DynamicObject inParam) {
        // Works on one inparam row: reads its type, referenced business object and stored default
        // value, and writes the display fields inobjectpropertyname and defaultname.
        String inParamType = inParam.getString("inparamtype");
        DynamicObject bizObject = inParam.getDynamicObject("inparambizobject");
        String defaultValue = inParam.getString("defaultvalue");
        // 默认值为空且非枚举类型时 不处理
        if (HRStringUtils.isNotEmpty(defaultValue) || "enum".equals(inParamType)) {
            if ("enum".equals(inParamType)) {
                if (Objects.nonNull(bizObject)) {
                    String property = inParam.getString("inobjectproperty");
                    // Resolves the enum property on the referenced entity's metadata by the stored
                    // property key; if the key is not on the entity, nothing is written.
                    MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(bizObject.getString("number"));
                    DynamicProperty entityTypeProperty = mainEntityType.getProperty(property);
                    if (Objects.nonNull(entityTypeProperty)) {
                        inParam.set("inobjectpropertyname",entityTypeProperty.getDisplayName().getLocaleValue());
                        // 根据枚举项的值 获取默认枚举值名称
                        if (HRStringUtils.isNotEmpty(defaultValue) && entityTypeProperty instanceof ComboProp) {
                            ComboProp comboProp = (ComboProp)entityTypeProperty;
                            // The stored default value is looked up among the combo items and the
                            // result becomes the shown default name.
                            inParam.set("defaultname",comboProp.getItemByName(defaultValue));
                        }
                    }
                }
            } else if ("bizObject".equals(inParamType)) {
                if (Objects.nonNull(bizObject)) {
                    // Only base-data entities with a name property can supply a display name;
                    // other entities leave defaultname untouched.
                    MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(bizObject.getString("number"));
                    if (mainEntityType instanceof BasedataEntityType) {
                        BasedataEntityType basedataEntityType = (BasedataEntityType)mainEntityType;
                        String nameProperty = basedataEntityType.getNameProperty();
                        if (HRStringUtils.isNotEmpty(nameProperty)) {
                            ISimpleProperty primaryKey = basedataEntityType.getPrimaryKey();
                            HRBaseServiceHelper helper = new HRBaseServiceHelper(basedataEntityType.getName());
                            // The stored default is text, so it is converted to Long when the
                            // entity's primary key is a long field; a non-numeric text makes
                            // Long.valueOf throw NumberFormatException. Example: default "1024"
                            // with a LongProp key queries id 1024L.
                            Object pkId = defaultValue;
                            if (primaryKey instanceof LongProp) {
                                pkId = Long.valueOf(defaultValue);
                            }
                            // Loads only the name property of that record; if no row matches,
                            // defaultname stays as it was.
                            DynamicObject dbDy = helper.queryOriginalOne(nameProperty, pkId);
                            if (Objects.nonNull(dbDy)) {
                                inParam.set("defaultname",dbDy.getString(nameProperty));
                            }
                        }
                    }
                }
            } else {
                // For string, date, number, boolean or any other non-enum, non-bizObject type, the
                // stored value is shown as is.
                inParam.set("defaultname", defaultValue);
            }
        }
    }

    /**
     * Reacts to three fields; for syscapability and defaultname only the first entry of the change
     * set is read.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String fieldName = e.getProperty().getName();
        ChangeData[] changeSet = e.getChangeSet();
        if ("syscapability".equals(fieldName)) {
            // The row index of the change is the jobaction row, which is the parent row for both
            // sub-entries.
            DynamicObject newValue = (DynamicObject)changeSet[0].getNewValue();
            int parentRowIndex = changeSet[0].getRowIndex();
            if (Objects.nonNull(newValue)) {
                // 处理入参实体数据
                setInParamEntry(newValue, parentRowIndex);
                // 处理出参实体数据
                setOutParamEntry(newValue, parentRowIndex);
            } else {
                // 处理入参实体数据
                DynamicObjectCollection jobSettingInParams = (DynamicObjectCollection)this.getModel().getValue("inparam", parentRowIndex);
                // A cleared capability empties both sub-entries of that jobaction row, then both
                // grids are refreshed for that row.
                if (Objects.nonNull(jobSettingInParams)) {
                    jobSettingInParams.clear();
                }
                // 处理出参实体数据
                DynamicObjectCollection jobSettingOutParams = (DynamicObjectCollection)this.getModel().getValue("outparam", parentRowIndex);
                if (Objects.nonNull(jobSettingOutParams)) {
                    jobSettingOutParams.clear();
                }
                this.getView().updateView("inparam", parentRowIndex);
                this.getView().updateView("outparam", parentRowIndex);
            }
        } else if ("defaultname".equals(fieldName)) {
            ChangeData inDefaultNameChange = changeSet[0];
            int rowIndex = inDefaultNameChange.getRowIndex();
            // Clearing the shown default name, whether to null or to empty text, also clears the
            // stored defaultvalue of the same inparam row so no hidden value is left behind; a
            // non-empty new name leaves defaultvalue alone.
            if (Objects.isNull(inDefaultNameChange.getNewValue())
                    || HRStringUtils.isEmpty(String.valueOf(inDefaultNameChange.getNewValue()))) {
                this.getModel().setValue("defaultvalue", null, rowIndex);
            }
        } else if ("bizapp".equals(fieldName)) {
            // On a header business application change, bizcloud follows the selected app's
            // bizcloud id and is emptied when the app is cleared.
            DynamicObject bizApp = (DynamicObject)this.getModel().getValue(fieldName);
            if (Objects.nonNull(bizApp)) {
                this.getModel().setValue("bizcloud", bizApp.get("bizcloud.id"));
            } else {
                this.getModel().setValue("bizcloud",null);
            }
        }
    }

    // 关闭页面前重置入参字段的变更标记
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        // Loads the full data entity, then for every inparam row of every jobaction row clears the
        // business-change flag of inobjectproperty and defaultvalue only, keeping flags of other
        // fields. The reset is done before super.beforeClosed runs.
        DynamicObjectCollection jobActions = this.getModel().getDataEntity(true).getDynamicObjectCollection("jobaction");
        for (DynamicObject action : jobActions) {
            DynamicObjectCollection inParams = action.getDynamicObjectCollection("inparam");
            for (DynamicObject inParam : inParams) {
                DataEntityState dataEntityState = inParam.getDataEntityState();
                for (IDataEntityProperty iDataEntityProperty : dataEntityState.getBizChangedProperties()) {
                    String name = iDataEntityProperty.getName();
                    if (!"inobjectproperty".equals(name) && !"defaultvalue".equals(name)) {
                    } else {
                        dataEntityState.setBizChanged(iDataEntityProperty.getOrdinal(), false);
                    }
                }
            }
        }
        super.beforeClosed(e);
    }

    // 默认值字段点击事件处理
    @Override
    public void click(EventObject evt) {
        // Only text edits inside the inparam entry react, and nothing opens while the form is in
        // view status.
        super.click(evt);
        if (!(evt.getSource() instanceof TextEdit)) {
            return;
        }
        TextEdit source = (TextEdit)evt.getSource();
        String entryKey = source.getEntryKey();
        if (OperationStatus.VIEW.equals(getView().getFormShowParameter().getStatus())) {
            return;
        }
        // 入参的默认值
        if ("inparam".equals(entryKey)) {
            EntryGrid inParam = this.getView().getControl("inparam");
            // Needs a selected inparam row; only the first selected row is used, and the jobaction
            // row is the entry's current row.
            int[] selectRows = inParam.getSelectRows();
            if (selectRows == null || selectRows.length == 0) {
                return;
            }
            int parentRowIndex = getModel().getEntryCurrentRowIndex("jobaction");
            int rowNum = selectRows[0];
            String fieldKey = source.getKey();
            // 默认值
            if (HRStringUtils.equals("defaultname", fieldKey)) {
                // The picker depends on the parameter type, so a row without a type gets an error
                // naming the inparam grid, the 1-based row and the type field. Example: rowNum 0
                // is reported as row 1.
                String inParamType = (String)getModel().getValue("inparamtype", rowNum, parentRowIndex);
                if (HRStringUtils.isEmpty(inParamType)) {
                    DynamicProperty typeProp = getModel().getDataEntityType().getProperty("inparamtype");
                    String inParamDisplayName = getInParamControlApDisplayName();
                    this.getView().showErrorNotification(MessageFormat.format(
                            ResManager.loadKDString("请先选择[{0}]第[{1}]行[{2}]字段", "JobSettingEdit_0",
                                    "hrmp-hbp-formplugin", new Object[0]), inParamDisplayName, rowNum + 1,
                            typeProp.getDisplayName().getLocaleValue()));
                    return;
                }
                openWindowByParamType(inParamType, rowNum, parentRowIndex);
            }
        }
    }

    // 弹窗关闭回调
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // Action ids have the form type_row_parentRow, so keys[1] is the inparam row and keys[2]
        // the jobaction row; example bizObject_2_0 writes into inparam row 2 under jobaction row
        // 0. Branches test with contains in the order bizObject, enum, then base types, and an
        // empty id or unmatched type does nothing.
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        if (HRStringUtils.isNotEmpty(actionId)) {
            if (actionId.contains("bizObject")) {
                String[] keys = actionId.split("_");
                Object returnData = closedCallBackEvent.getReturnData();
                // A base-data pick writes the selected primary key as defaultvalue and the row's
                // name as defaultname; an empty selection or another return type changes nothing.
                if (returnData instanceof ListSelectedRowCollection) {
                    ListSelectedRowCollection selectedRows = (ListSelectedRowCollection)returnData;
                    if (!selectedRows.isEmpty()) {
                        ListSelectedRow selectedRow = selectedRows.get(0);
                        getModel().setValue("defaultvalue", selectedRow.getPrimaryKeyValue(), Integer.parseInt(keys[1]),
                                Integer.parseInt(keys[2]));
                        getModel().setValue("defaultname", selectedRow.getName(),  Integer.parseInt(keys[1]),
                                Integer.parseInt(keys[2]));
                    }
                }
            } else if (actionId.contains("enum")) {
                String[] keys = actionId.split("_");
                Object returnData = closedCallBackEvent.getReturnData();
                // The tree picker returns a map whose selectValue becomes the stored value and
                // whose selectDisplayName becomes the shown name.
                if (returnData instanceof Map) {
                    Map selectNode = (Map)returnData;
                    getModel().setValue("defaultvalue", selectNode.get("selectValue"), Integer.parseInt(keys[1]),
                            Integer.parseInt(keys[2]));
                    getModel().setValue("defaultname", selectNode.get("selectDisplayName"),  Integer.parseInt(keys[1]),
                            Integer.parseInt(keys[2]));
                }

            } else if (actionId.contains("string") || actionId.contains("date") || actionId.contains("number")
                || actionId.contains("boolean")) {
                String[] keys = actionId.split("_");
                Object returnData = closedCallBackEvent.getReturnData();
                // For plain types the returned value serves as both stored value and shown name; a
                // null return leaves the row unchanged.
                if (Objects.nonNull(returnData)) {
                    getModel().setValue("defaultvalue", returnData, Integer.parseInt(keys[1]), Integer.parseInt(keys[2]));
                    getModel().setValue("defaultname", returnData,  Integer.parseInt(keys[1]), Integer.parseInt(keys[2]));
                }
            }
        }
    }

    // 处理入参实体
    protected void setInParamEntry(DynamicObject sysDy, int parentRowNum) {
        // Replaces the inparam sub-entry of one jobaction row with copies of the capability's
        // input parameter rows, discarding existing rows and their default values. Each copy keeps
        // the source row id in sysinparamentryid, and enum rows also get the property display name
        // from entity metadata.
        DynamicObjectCollection inParams = sysDy.getDynamicObjectCollection("inparam");
        DynamicObjectCollection jobSettingInParams = (DynamicObjectCollection)this.getModel().getValue("inparam", parentRowNum);
        // The collection is cleared before copying, so reselecting a capability does not append
        // duplicates.
        jobSettingInParams.clear();
        for (DynamicObject inParam : inParams) {
            DynamicObject jobInParamDy = jobSettingInParams.addNew();
            String paramType = inParam.getString("inparamtype");
            DynamicObject bizObject = inParam.getDynamicObject("inparambizobject");
            jobInParamDy.set("inparamname", inParam.get("inparamname"));
            jobInParamDy.set("inparamtype", paramType);
            jobInParamDy.set("inparamdesc",inParam.get("inparamdesc"));
            jobInParamDy.set("inparambizobject",bizObject);
            jobInParamDy.set("inobjectproperty",inParam.get("inobjectproperty"));
            if ("enum".equals(paramType) && Objects.nonNull(bizObject)) {
                MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(bizObject.getString("number"));
                DynamicProperty property = mainEntityType.getProperty(inParam.getString("inobjectproperty"));
                if (Objects.nonNull(property)) {
                    jobInParamDy.set("inobjectpropertyname",property.getDisplayName().getLocaleValue());
                }
            }
            jobInParamDy.set("inismust",inParam.get("inismust"));
            jobInParamDy.set("sysinparamentryid",inParam.get("id"));
        }
        this.getModel().setValue("inparam",jobSettingInParams, parentRowNum);
        this.getView().updateView("inparam");
    }

    // 处理出参实体
    protected void setOutParamEntry(DynamicObject sysDy, int parentRowNum) {
        // Same replacement for output parameters: clears the row's outparam sub-entry, copies
        // name, description, type and business object, links each copy through sysoutparamentryid,
        // then sets it back on the model and refreshes the grid.
        DynamicObjectCollection outParams = sysDy.getDynamicObjectCollection("outparam");
        DynamicObjectCollection jobSettingOutParams = (DynamicObjectCollection)this.getModel().getValue("outparam", parentRowNum);
        jobSettingOutParams.clear();
        for (DynamicObject outParam : outParams) {
            DynamicObject jobOutParamDy = jobSettingOutParams.addNew();
            jobOutParamDy.set("outparamname", outParam.get("outparamname"));
            jobOutParamDy.set("outparamdesc",outParam.get("outparamdesc"));
            jobOutParamDy.set("outparamtype",outParam.get("outparamtype"));
            jobOutParamDy.set("outparambizobject",outParam.get("outparambizobject"));
            jobOutParamDy.set("sysoutparamentryid",outParam.get("id"));
        }
        this.getModel().setValue("outparam", jobSettingOutParams, parentRowNum);
        this.getView().updateView("outparam");
    }

    // 选取默认值 根据入参类型弹出动态表单
    private void openWindowByParamType(String paramType, int rowNum, int parentRowNum) {
        // Maps the parameter type to a picker; the type string also becomes the callback prefix,
        // which closedCallBack matches with contains.
        if ("bizObject".equals(paramType)) {
            openBaseDataF7(rowNum, parentRowNum);
        } else if ("string".equals(paramType)) {
            openDynamicPopupByBaseType(paramType, TextProp.class, rowNum, parentRowNum);
        } else if ("date".equals(paramType)) {
            openDynamicPopupByBaseType(paramType, DateProp.class, rowNum, parentRowNum);
        } else if ("number".equals(paramType)) {
            openDynamicPopupByBaseType(paramType, DecimalProp.class, rowNum, parentRowNum);
        } else if ("boolean".equals(paramType)) {
            // Boolean defaults use a combo control with two items whose names and values are true
            // and false, passed through the valueItemJsonArray custom parameter.
            Map<String, Object> otherParamsMap = Maps.newHashMapWithExpectedSize(1);
            JSONArray itemArray = new JSONArray();
            itemArray.add(getItemJsonObject("", "true", "true"));
            itemArray.add(getItemJsonObject("", "false", "false"));
            otherParamsMap.put("valueItemJsonArray", itemArray);
            openDynamicPopupByBaseType(paramType, ComboProp.class, rowNum, parentRowNum, otherParamsMap);
        } else if ("enum".equals(paramType)) {
            openDynamicObjPropertyEnumF7(rowNum, parentRowNum);
        } else {
            // Unknown parameter types fall back to a plain text popup, with the string type as the
            // callback prefix.
            openDynamicPopupByBaseType("string", TextProp.class, rowNum, parentRowNum);
        }
    }

    // 入参类型为实体 默认值F7弹出
    private void openBaseDataF7(int rowNum, int parentRowNum) {
        // A base-data default needs the row's business object first; without it, an error names
        // the inparam grid, the 1-based row and the business object field.
        DynamicObject bizObject = (DynamicObject)this.getModel().getValue("inparambizobject", rowNum, parentRowNum);
        if (Objects.isNull(bizObject)) {
            DynamicProperty bizObjProp = getModel().getDataEntityType().getProperty("inparambizobject");
            String inParamDisplayName = getInParamControlApDisplayName();
            this.getView().showErrorNotification(MessageFormat.format(ResManager.loadKDString("请先选择[{0}]第[{1}]行[{2}]字段",
                    "JobSettingEdit_0", "hrmp-hbp-formplugin", new Object[0]), inParamDisplayName, rowNum + 1,
                bizObjProp.getDisplayName().getLocaleValue()));
            return;
        }
        Object oldId = this.getModel().getValue("defaultvalue", rowNum, parentRowNum);
        String metaNumber = bizObject.getString("number");
        // The list opens as a modal single-select lookup on the business object's number, calling
        // back with bizObject_row_parentRow.
        ListShowParameter listShowParameter = new ListShowParameter();
        listShowParameter.setBillFormId(metaNumber);
        listShowParameter.setCloseCallBack(new CloseCallBack(this, "bizObject_" + rowNum + "_" + parentRowNum));
        listShowParameter.setLookUp(true);
        listShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        listShowParameter.setF7Style(0);
        // 回显已选中的值
        if (Objects.nonNull(oldId) && HRStringUtils.isNotEmpty(String.valueOf(oldId))) {
            // The stored id is text, so it becomes a Long for long primary keys before being
            // passed as the preselected row; a non-numeric value would throw
            // NumberFormatException.
            MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(metaNumber);
            ISimpleProperty primaryKey = dataEntityType.getPrimaryKey();
            if (primaryKey instanceof LongProp) {
                oldId = Long.valueOf(String.valueOf(oldId));
            }
            listShowParameter.setSelectedRows(new Object[]{oldId});
        }
        StyleCss css = new StyleCss();
        css.setWidth("960px");
        css.setHeight("580px");
        listShowParameter.setMultiSelect(false);
        // The F7 list form comes from the entity's list form config; for an entity without one, an
        // error names the entity and no list opens.
        FormConfig listFormConfig = FormMetadataCache.getListFormConfig(metaNumber);
        if (Objects.nonNull(listFormConfig)) {
            listShowParameter.setFormId(listFormConfig.getF7ListFormId());
            listShowParameter.getOpenStyle().setInlineStyleCss(css);
            this.getView().showForm(listShowParameter);
        } else {
            this.getView().showErrorNotification(MessageFormat.format(ResManager.loadKDString("元数据[{0}]未绑定列表数据请检查",
                    "JobSettingEdit_1", "hrmp-hbp-formplugin", new Object[0]), bizObject.getString("name")));
        }
    }

    /**
     * Overload without extra custom parameters, used for the string, date and number types and for
     * the fallback.
     */
    private void openDynamicPopupByBaseType(String typeKey, Class<? extends FieldProp> clazz, int rowNum,
        int parentRowNum) {
        openDynamicPopupByBaseType(typeKey, clazz, rowNum, parentRowNum, null);
    }

    /**
     * Opens the hbp_dynamic_popup modal with the current defaultvalue, a localized label and the
     * field property class as controlType, then copies any extra parameters over. Its callback id
     * typeKey_row_parentRow sends the result to closedCallBack's base-type branch.
     */
    private void openDynamicPopupByBaseType(String typeKey, Class<? extends FieldProp> clazz, int rowNum,
        int parentRowNum, Map<String, Object> otherParamsMap) {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("hbp_dynamic_popup");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCustomParam("formName", "");
        Object oldValue = this.getModel().getValue("defaultvalue", rowNum, parentRowNum);
        formShowParameter.setCustomParam("value", oldValue);
        formShowParameter.setCustomParam("fieldDisplayName",
            ResManager.loadKDString("默认值", "JobSettingEdit_2", "hrmp-hbp-formplugin", new Object[0]));
        formShowParameter.setCustomParam("controlType", clazz);
        if (Objects.nonNull(otherParamsMap)) {
            for (Map.Entry<String, Object> entry : otherParamsMap.entrySet()) {
                formShowParameter.setCustomParam(entry.getKey(), entry.getValue());
            }
        }
        formShowParameter.setCloseCallBack(new CloseCallBack(this, typeKey + "_" + rowNum + "_" + parentRowNum));
        this.getView().showForm(formShowParameter);
    }

    // 打开枚举选项
    private void openDynamicObjPropertyEnumF7(int rowNum, int parentRowNum) {
        // Enum defaults need a business object and a property key on the row, and that property
        // must be a combo field on the entity; each failed check shows an error with the 1-based
        // row and returns.
        DynamicObject bizObject = (DynamicObject)this.getModel().getValue("inparambizobject", rowNum, parentRowNum);
        String inParamDisplayName = getInParamControlApDisplayName();
        if (Objects.isNull(bizObject)) {
            DynamicProperty bizObjProp = getModel().getDataEntityType().getProperty("inparambizobject");
            this.getView().showErrorNotification(MessageFormat.format(ResManager.loadKDString("请先选择[{0}]第[{1}]行[{2}]字段",
                    "JobSettingEdit_0", "hrmp-hbp-formplugin", new Object[0]), inParamDisplayName, rowNum + 1,
                bizObjProp.getDisplayName().getLocaleValue()));
            return;
        }
        String propertyNumber = (String)getModel().getValue("inobjectproperty", rowNum, parentRowNum);
        DynamicProperty propertyNumberNameProp = getModel().getDataEntityType().getProperty("inobjectpropertyname");
        if (HRStringUtils.isEmpty(propertyNumber)) {
            this.getView().showErrorNotification(MessageFormat.format(ResManager.loadKDString("请先选择[{0}]第[{1}]行[{2}]字段",
                    "JobSettingEdit_0", "hrmp-hbp-formplugin", new Object[0]), inParamDisplayName, rowNum + 1,
                propertyNumberNameProp.getDisplayName().getLocaleValue()));
            return;
        }
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(bizObject.getString("number"));
        DynamicProperty property = mainEntityType.getProperty(propertyNumber);
        if (!(property instanceof ComboProp)) {
            this.getView().showErrorNotification(MessageFormat.format(
                    ResManager.loadKDString("[{0}]第[{1}]行[{2}]字段[{3}]在元数据[{4}]中的字段类型不是枚举类型字段",
                            "JobSettingEdit_3", "hrmp-hbp-formplugin", new Object[0]), inParamDisplayName, rowNum + 1,
                propertyNumberNameProp.getDisplayName().getLocaleValue(),
                getModel().getValue("inobjectpropertyname", rowNum, parentRowNum), bizObject.getString("name")));
            return;
        }
        ComboProp comboProp = (ComboProp)property;
        // Builds a root node from the combo property's name and display name, plus one child per
        // combo item built from the property name, the item value and the item's localized name.
        // Example: a combo with items A and B yields a root with two children.
        TreeNode rootNode = new TreeNode("", comboProp.getName(), comboProp.getDisplayName().getLocaleValue());
        List<ValueMapItem> comboItems = comboProp.getComboItems();
        for (ValueMapItem item : comboItems) {
            rootNode.addChild(new TreeNode(comboProp.getName(), item.getValue(), item.getName().getLocaleValue()));
        }
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("hbp_treefield_f7");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        // The tree is sent as JSON together with the current value and name for preselection; the
        // callback id enum_row_parentRow routes the result to closedCallBack's enum branch.
        formShowParameter.setCustomParam("treeNodes", SerializationUtils.toJsonString(rootNode));
        Object oldValue = this.getModel().getValue("defaultvalue", rowNum, parentRowNum);
        formShowParameter.setCustomParam("selectValue", oldValue);
        formShowParameter.setCustomParam("formTitle", bizObject.getString("name"));
        formShowParameter.setCustomParam("selectDisplayName", getModel().getValue("defaultname", rowNum, parentRowNum));
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "enum" + "_" + rowNum + "_" + parentRowNum));
        this.getView().showForm(formShowParameter);
    }

    /**
     * Builds one combo item JSON object with itemImage, itemName and itemValue keys, as used for
     * the boolean choices.
     */
    private JSONObject getItemJsonObject(String image, String name, String value) {
        JSONObject itemJson = new JSONObject();
        itemJson.put("itemImage", image);
        itemJson.put("itemName", name);
        itemJson.put("itemValue", value);
        return itemJson;
    }

    /**
     * Reads this form's runtime metadata and returns the localized name of the control keyed
     * inparamap, used as the grid label in error messages; it returns an empty string when no such
     * control exists.
     */
    private String getInParamControlApDisplayName() {
        String inParamDisplayName = "";
        FormMetadata formMetadata = (FormMetadata)MetadataDao.readRuntimeMeta(
                MetadataDao.getIdByNumber(this.getView().getEntityId(), MetaCategory.Form), MetaCategory.Form);
        Optional<ControlAp<?>> inParamControlApOp = formMetadata.getItems().stream()
                .filter(controlAp -> "inparamap".equals(controlAp.getKey())).findFirst();
        if (inParamControlApOp.isPresent()) {
            inParamDisplayName = inParamControlApOp.get().getName().getLocaleValue();
        }
        return inParamDisplayName;
    }
}
