/*
 * Shows a popup holding one input field whose type is picked at runtime from the custom parameters
 * of the FormShowParameter, and sends the entered value back to the parent view. getFieldVo
 * resolves the control type once and caches a matching property, metadata field and edit control,
 * which getEntityType, loadCustomControlMetas, beforeBindData and onGetControl all reuse under the
 * single key insertcontrol. createNewData seeds the field from the passed-in value, and on OK the
 * model value is converted by getInsertValue and returned before the popup closes.
 */
package kd.hr.hbp.formplugin.web.flow;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.text.ParseException;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.TextProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.DateTimeEdit;
import kd.bos.form.field.DecimalEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.IntegerEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.metadata.entity.commonfield.ComboField;
import kd.bos.metadata.entity.commonfield.ComboItem;
import kd.bos.metadata.entity.commonfield.DateField;
import kd.bos.metadata.entity.commonfield.DateTimeField;
import kd.bos.metadata.entity.commonfield.DecimalField;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.entity.commonfield.IntegerField;
import kd.bos.metadata.entity.commonfield.TextField;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.FieldAp;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;

/**
 * 动态弹窗
 * 根据控件类型，展示控件，返回参数给前端
 *
 */
public class DynamicPopupEdit extends HRDataBaseEdit {

    /**
     * Key of the existing container that receives the generated field, both in the client metadata
     * and at bind time.
     */
    private static final String FIELD_CONTENT_PANEL = "contentpanel";
    /**
     * Key of the throwaway flex panel built around the field each time one is needed.
     */
    private static final String FIELD_DY_FLEX_PANEL = "dyflexpanel";
    /**
     * Shared key of the dynamic property, field metadata, field appearance and edit control; all
     * of them must use it so the model value, layout and control line up.
     */
    private static final String FIELD_INSERT_CONTROL = "insertcontrol";
    /**
     * Custom parameter keys a caller sets on the FormShowParameter; CUSTOM_CONTROL_TYPE holds a
     * FieldProp class or its fully qualified name.
     */
    public static final String CUSTOM_INSERT_VALUE = "value";
    public static final String CUSTOM_CONTROL_TYPE = "controlType";
    public static final String CUSTOM_FORM_NAME = "formName";
    public static final String CUSTOM_FIELD_DISPLAY_NAME = "fieldDisplayName";
    public static final String CUSTOM_COMBO_CONTROL_VALUE_ITEM_JSON_ARRAY = "valueItemJsonArray";
    public static final String CUSTOM_COMBO_ITEM_IMAGE = "itemImage";
    public static final String CUSTOM_COMBO_ITEM_NAME = "itemName";
    public static final String CUSTOM_COMBO_ITEM_VALUE = "itemValue";

    /**
     * Form number of the popup form this plugin serves.
     */
    public static final String META_NUMBER_HBP_DYNAMIC_POPUP = "hbp_dynamic_popup";

    private static final String BTN_OK = "btnok";
    private static final String BTN_CANCEL = "btncancel";

    // 按控件类型懒加载的控件属性
    private FieldVo fieldVo;

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(BTN_OK, BTN_CANCEL);
    }

    @Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs metasArgs) {
        super.loadCustomControlMetas(metasArgs);

        FlexPanelAp flexPanelAp = getFlexPanelAp();
        FieldAp fieldAp = getFieldAp((FormShowParameter) metasArgs.getSource());
        flexPanelAp.getItems().add(fieldAp);

        List<Map<String, Object>> items = metasArgs.getItems();
        Map<String, Object> mapEntry = new HashMap<>();
        mapEntry.put("id", FIELD_CONTENT_PANEL);
        mapEntry.put("items", flexPanelAp.createControl().get("items"));
        items.add(mapEntry);
    }

    @Override
    public void getEntityType(GetEntityTypeEventArgs e) {
        final MainEntityType oldMainType = e.getOriginalEntityType();
        MainEntityType newMainType = null;
        try {
            newMainType = (MainEntityType) oldMainType.clone();
        } catch (final CloneNotSupportedException exp) {
            throw new KDException(exp,
                    new ErrorCode("LoadCustomControlMetasSample", exp.getMessage()), new Object[0]);
        }
        // 注册动态属性
        this.registerDynamicProps(newMainType);
        e.setNewEntityType(newMainType);
    }

    @Override
    public void onGetControl(OnGetControlArgs e) {
        if (HRStringUtils.equals(FIELD_INSERT_CONTROL, e.getKey())) {
            @SuppressWarnings("deprecation")
            FieldEdit fieldEdit = this.getFieldVo(this.getView().getFormShowParameter()).getFieldEdit();
            fieldEdit.setKey(FIELD_INSERT_CONTROL);
            // 设置 fieldEdit 的 view
            fieldEdit.setView(this.getView());
            e.setControl(fieldEdit);
        }
    }

    @Override
    public void createNewData(BizDataEventArgs e) {
        DynamicObject dataEntity = new DynamicObject(this.getModel().getDataEntityType());
        // 设置值
        Object oldValue = this.getView().getFormShowParameter().getCustomParam(CUSTOM_INSERT_VALUE);
        // 弹窗标题
        String formName = (String) this.getView().getFormShowParameter().getCustomParam(CUSTOM_FORM_NAME);
        Object convertValue = this.getInsertValue(oldValue);
        dataEntity.set(FIELD_INSERT_CONTROL, convertValue);
        e.setDataEntity(dataEntity);
        // 设置弹窗标题
        if (Objects.nonNull(formName)) {
            this.getView().setFormTitle(new LocaleString(formName));
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // 设置控件标题
        FlexPanelAp flexPanelAp = getFlexPanelAp();
        FieldAp fieldAp = getFieldAp(this.getView().getFormShowParameter());
        flexPanelAp.getItems().add(fieldAp);
        // 将动态控件加入容器并建立控件索引
        Container myFldPanel = (Container) this.getView().getControl(FIELD_CONTENT_PANEL);
        myFldPanel.getItems().addAll(((Container) flexPanelAp.buildRuntimeControl()).getItems());
        this.getView().createControlIndex(myFldPanel.getItems());
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control ctlSource = (Control) evt.getSource();
        if (BTN_OK.equalsIgnoreCase(ctlSource.getKey())) {
            // 确定，返回的值
            Object controlValue = this.getModel().getValue(FIELD_INSERT_CONTROL);
            Object insertValue = this.getInsertValue(controlValue);
            if (Objects.nonNull(insertValue)) {
                this.getView().returnDataToParent(insertValue);
            } else {
                this.getView().returnDataToParent(null);
            }
            this.getView().close();
        } else if (BTN_CANCEL.equalsIgnoreCase(ctlSource.getKey())) {
            // 取消，关闭窗口
            this.getView().close();
        }
    }

    /**
     * Returns a new empty panel on each call, so layout and bind time never share panel state.
     */
    private FlexPanelAp getFlexPanelAp() {
        FlexPanelAp flexPanelAp = new FlexPanelAp();
        flexPanelAp.setKey(FIELD_DY_FLEX_PANEL);
        return flexPanelAp;
    }

    /**
     * Builds the appearance for the generated field, titled by the fieldDisplayName parameter.
     * Update events are switched on so value changes reach the server. The Field comes from the
     * cached FieldVo, so repeat calls reset the id and key on the same instance.
     */
    private FieldAp getFieldAp(FormShowParameter showParameter) {
        String fieldDisplayName = (String) showParameter.getCustomParam(CUSTOM_FIELD_DISPLAY_NAME);
        FieldAp fieldAp = new FieldAp();
        fieldAp.setId(FIELD_INSERT_CONTROL);
        fieldAp.setKey(FIELD_INSERT_CONTROL);
        fieldAp.setName(new LocaleString(fieldDisplayName));
        fieldAp.setFireUpdEvt(true);
        // 设置值类型
        Field<? extends DynamicProperty> field = this.getFieldVo(showParameter).getField();
        field.setId(FIELD_INSERT_CONTROL);
        field.setKey(FIELD_INSERT_CONTROL);
        fieldAp.setField(field);
        return fieldAp;
    }

    /**
     * Registers the field property as a non-persisted simple property named insertcontrol, with
     * the display name from the custom parameters.
     */
    private void registerDynamicProps(MainEntityType newMainType) {
        String fieldDisplayName = (String) this.getView().getFormShowParameter().getCustomParam(CUSTOM_FIELD_DISPLAY_NAME);
        final FieldProp fieldProp = this.getFieldVo(this.getView().getFormShowParameter()).getFieldProp();
        fieldProp.setName(FIELD_INSERT_CONTROL);
        fieldProp.setDisplayName(new LocaleString(fieldDisplayName));
        // 临时字段
        fieldProp.setDbIgnore(true);
        // alias为空时,数据包会作为一个临时字段
        fieldProp.setAlias("");
        newMainType.registerSimpleProperty(fieldProp);
    }

    /**
     * 获取自定义控件类型
     * @param obj 自定义控件类型key
     * @return 自定义控件类型
     */
    private Class<? extends FieldProp> getCustomControlClass(Object obj) {
        Class<? extends FieldProp> clazz = null;
        if (obj instanceof Class) {
            clazz = (Class) obj;
        } else if (obj instanceof String) {
            try {
                clazz = (Class<? extends FieldProp>) Class.forName(String.valueOf(obj));
            } catch (ClassNotFoundException e) {
                throw new KDBizException(String.format(Locale.ROOT, "can't find class %1$s", obj));
            }
        }
        return clazz;
    }

    /**
     * Resolves the control type on first use and keeps it for this plugin instance; a missing or
     * unusable control type raises a KDBizException. Later calls return the cache and ignore their
     * parameter.
     */
    private FieldVo getFieldVo(FormShowParameter formShowParameter) {
        if (Objects.isNull(fieldVo)) {
            Object value = formShowParameter.getCustomParam(CUSTOM_CONTROL_TYPE);
            Class<? extends FieldProp> clazz = this.getCustomControlClass(value);
            if (Objects.isNull(clazz)) {
                throw new KDBizException(String.format(Locale.ROOT, "can't find class %1$s", value));
            } else {
                fieldVo = getFieldVoClassType(clazz, formShowParameter);
                return fieldVo;
            }
        } else {
            return fieldVo;
        }
    }

    /**
     * Each check is true when clazz is the named class or one of its supertypes, so the first
     * match wins. For example, passing FieldProp.class matches the first test and yields a
     * date-time control. Any class that matches none of the checks falls back to text.
     */
    private FieldVo getFieldVoClassType(Class<? extends FieldProp> clazz, FormShowParameter formShowParameter) {
        FieldVo fieldVo;
        if (clazz.isAssignableFrom(DateTimeProp.class)) {
            fieldVo = new FieldVo(new DateTimeProp(), new DateTimeField(), new DateTimeEdit());
        } else if (clazz.isAssignableFrom(DateProp.class)) {
            fieldVo = new FieldVo(new DateProp(), new DateField(), new DateEdit());
        } else if (clazz.isAssignableFrom(DecimalProp.class)) {
            DecimalProp prop = new DecimalProp();
            DecimalField field = new DecimalField();
            // Makes a zero value show as 0 rather than being hidden.
            prop.setZeroShow(true);
            fieldVo = new FieldVo(prop, field, new DecimalEdit());
        } else if (clazz.isAssignableFrom(IntegerProp.class)) {
            fieldVo = new FieldVo(new IntegerProp(), new IntegerField(), new IntegerEdit());
        } else if (clazz.isAssignableFrom(ComboProp.class)) {
            // 获取属性
            JSONArray valueItemJsonArray = (JSONArray) formShowParameter.getCustomParam(CUSTOM_COMBO_CONTROL_VALUE_ITEM_JSON_ARRAY);
            ComboProp comboProp = new ComboProp();
            ComboField comboField = new ComboField();
            ComboEdit comboEdit = new ComboEdit();
            if (Objects.nonNull(valueItemJsonArray)) {
                List<ValueMapItem> propItems = Lists.newArrayListWithExpectedSize(valueItemJsonArray.size());
                List<ComboItem> fieldItems = Lists.newArrayListWithExpectedSize(valueItemJsonArray.size());
                for (int index = 0; index < valueItemJsonArray.size(); index++) {
                    JSONObject itemJson = valueItemJsonArray.getJSONObject(index);
                    LocaleString name = new LocaleString(itemJson.getString(CUSTOM_COMBO_ITEM_NAME));
                    String image = itemJson.getString(CUSTOM_COMBO_ITEM_IMAGE);
                    String value = itemJson.getString(CUSTOM_COMBO_ITEM_VALUE);
                    propItems.add(new ValueMapItem(image, value, name));
                    fieldItems.add(new ComboItem(index, name, value, image));
                }
                comboProp.setComboItems(propItems);
                comboField.setItems(fieldItems);
            }
            fieldVo = new FieldVo(comboProp, comboField, comboEdit);
        } else {
            // 默认是文本类型
            fieldVo = new FieldVo(new TextProp(), new TextField(), new TextEdit());
        }
        return fieldVo;
    }

    /**
     * 按控件类型转换要插入的值，没有值时返回 null
     * @param controlValue 值
     * @return 要插入的值
     */
    private Object getInsertValue(Object controlValue) {
        // The control type is resolved again from the custom parameters rather than from the
        // cache.
        Object controlTypeClassObj = this.getView().getFormShowParameter().getCustomParam(CUSTOM_CONTROL_TYPE);
        Class<? extends FieldProp> clazz = this.getCustomControlClass(controlTypeClassObj);
        Object insertValue = null;
        if (Objects.nonNull(controlValue) && Objects.nonNull(clazz)) {
            // Converts in both directions: a Date from the model becomes formatted text to return,
            // while non-empty text passed in is parsed into a Date for the field. Empty text
            // leaves the result null, and unparseable text throws a KDBizException.
            if (clazz.isAssignableFrom(DateProp.class)) {
                try {
                    if (controlValue instanceof Date) {
                        insertValue = HRDateTimeUtils.formatDate((Date) controlValue);
                    } else if (HRStringUtils.isNotEmpty(String.valueOf(controlValue))) {
                        insertValue = HRDateTimeUtils.parseDate(String.valueOf(controlValue));
                    }
                } catch (ParseException e) {
                    throw new KDBizException(String.format(Locale.ROOT, "%1$s can't parse to date", controlValue));
                }
            } else if (clazz.isAssignableFrom(DecimalProp.class)) {
                // 去掉末尾的零
                if (controlValue instanceof BigDecimal) {
                    // For example, 12.500 becomes "12.5" and 100.00 becomes "100", because
                    // toPlainString avoids the 1E+2 form that stripTrailingZeros produces.
                    insertValue = ((BigDecimal) controlValue).stripTrailingZeros().toPlainString();
                } else {
                    insertValue = String.valueOf(controlValue);
                }
            } else {
                // All other types, integer and combo included, are returned as their
                // String.valueOf text.
                insertValue = String.valueOf(controlValue);
            }
        }
        return insertValue;
    }
}
