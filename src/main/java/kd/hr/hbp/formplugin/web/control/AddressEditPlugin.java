/*
 * Backs an address-entry dialog. Before binding, it retitles the two fields from optional
 * display-name parameters and pre-fills them from the caller's parameters. On confirm, it hands
 * both field values back to the parent view and closes. The keys addressad and fulladdress serve
 * as field keys, custom parameter names and return-map keys, so callers must use these same names.
 */
package kd.hr.hbp.formplugin.web.control;

import java.io.IOException;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.field.FieldEdit;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.util.HRJSONUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;

/**
 * 地址编辑动态表单的交互插件，确认后将地址数据返回父页面
 */
public class AddressEditPlugin extends HRDynamicFormBasePlugin {

  private static final Log logger = LogFactory.getLog(AddressEditPlugin.class);
  private static final String BTN_CONFIRM = "btnconfirm";
  private static final String FIELD_ADDRESSAD = "addressad";
  private static final String FIELD_FULLADDRESS = "fulladdress";

  //填写时显示自定义标签；
  private static final String DISPLAYNAME_ADDRESSAD = "displayname_addressad";
  private static final String DISPLAYNAME_FULLADDRESS = "displayname_fulladdress";


  @Override
  public void registerListener(EventObject eventObject) {
    super.registerListener(eventObject);
    this.addClickListeners(BTN_CONFIRM);
  }

  @Override
  public void beforeBindData(EventObject eventObject) {
    super.beforeBindData(eventObject);

    setFieldDisplayName();

    setDefaultValue();
  }

  /*
    设置默认值
   */
  private void setDefaultValue() {
    FormShowParameter formShowParameter = this.getView().getFormShowParameter();
    // Read before the guard, but written to the model only when a non-empty full-address map is
    // found.
    String addressADId = (String) formShowParameter.getCustomParam(FIELD_ADDRESSAD);
    if (formShowParameter.getCustomParam(FIELD_FULLADDRESS) == null) {
      return;
    }
    Map<String, String> fullAddressMap =null;
    try{
      // The full-address parameter is serialized to JSON and read back as a map of strings, which
      // LocaleString.fromMap turns into the field's multilingual value. Parse failures are only
      // logged and leave the map null.
      String fullAddressStr = HRJSONUtils.toString(formShowParameter.getCustomParam(FIELD_FULLADDRESS));
      fullAddressMap = HRJSONUtils.convertJSONObjectToMap(fullAddressStr);
    }catch (IOException e){
      logger.error(e);
    }catch (Exception e){
      logger.error(e);
    }

    // With no usable address, both fields keep their defaults, including addressad.
    if (fullAddressMap == null || fullAddressMap.size() == 0) {
      return;
    }

    this.getModel().setValue(FIELD_ADDRESSAD, addressADId);
    this.getModel().setValue(FIELD_FULLADDRESS, LocaleString.fromMap(fullAddressMap));
  }

  private void setFieldDisplayName() {
    FormShowParameter formShowParameter = this.getView().getFormShowParameter();
    String addressadDisplayname = (String) formShowParameter.getCustomParam(DISPLAYNAME_ADDRESSAD);
    String fulladdressDisplayname = (String) formShowParameter.getCustomParam(DISPLAYNAME_FULLADDRESS);

    FieldEdit  addressADEdit= this.getControl(FIELD_ADDRESSAD);
    // A null or empty display name keeps the field's designed caption.
    if (addressadDisplayname != null && !addressadDisplayname.isEmpty()) {
      addressADEdit.setCaption(new LocaleString(addressadDisplayname));
    }

    FieldEdit  fulladdressEdit= this.getControl(FIELD_FULLADDRESS);
    if (fulladdressDisplayname != null && !fulladdressDisplayname.isEmpty()) {
      fulladdressEdit.setCaption(new LocaleString(fulladdressDisplayname));
    }

  }



  @Override
  public void click(EventObject evt) {
    super.click(evt);

    Control source = (Control) evt.getSource();
    String key = source.getKey();
    // Only the confirm button is registered, so this is the one click handled here. Values are
    // returned exactly as read from the model, without validation.
    if (HRStringUtils.equals(key, BTN_CONFIRM)) {
      HashMap<String, Object> returnData = new HashMap<>();
      returnData.put(FIELD_ADDRESSAD, this.getModel().getValue(FIELD_ADDRESSAD));
      returnData.put(FIELD_FULLADDRESS, this.getModel().getValue(FIELD_FULLADDRESS));
      this.getView().returnDataToParent(returnData);
      this.getView().close();
    }
  }
}
