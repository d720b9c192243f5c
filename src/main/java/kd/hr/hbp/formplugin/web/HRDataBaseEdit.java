/*
 * Base form plugin for HR base data. It exposes the view and model through public wrappers and
 * adds shortcuts for reading and writing model fields, toggling control visibility and switching
 * required input on base data fields. Each method hands the call straight to getView, getModel or
 * the given field editor, and no state is kept.
 */
package kd.hr.hbp.formplugin.web;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.field.BasedataEdit;
import kd.sdk.annotation.SdkPlugin;

/**
 * 该类作为HR基础资料表单插件的基类
 *
 * <p>1.基础资料的表单插件应当继承该类
 *
 * <p>2.该类提供获取view和model，模型数据的set、get方法
 *
 * <p>3.该类还封装了一些简单的view快捷操作，如控件的隐藏，展示，强制输入等
 */
@SdkPlugin(name = "HR基础资料表单插件基类")
public class HRDataBaseEdit extends AbstractBasePlugIn {

  /** 获取view 方法 */
  public IFormView obtainView() {
    return getView();
  }

  /** 获取模型 方法 */
  public IDataModel obtainModel() {
    return getModel();
  }

  /** 获取 模型属性值 方法 */
  public Object getModelVal(String propName) {
    return getModel().getValue(propName);
  }

  /**
   * 设置 模型属性值 方法
   */
  public void setModelVal(String propName,Object value) {
    getModel().setValue(propName,value);
  }

  /**
   * 清空 模型属性值 方法
   */
  public void setModelNullVal(String propName) {
    // Writes null, unlike setModelEmptyVal, which writes an empty string.
    getModel().setValue(propName,null);
  }
  /** 清空 模型属性值 方法为 空字符串*/
  public void setModelEmptyVal(String propName) {
    getModel().setValue(propName,"");
  }

  /** 隐藏控件 */
  public void hide(String ctlKey) {
    // setVisible takes an array of keys, so the single key is wrapped in a one-element array.
    getView().setVisible(false,new String[]{ctlKey});
  }
  /** 显示控件 */
  public void show(String ctlKey) {
    getView().setVisible(true,new String[]{ctlKey});
  }
  /** 设置字段必填 */
  public void setMustInput(BasedataEdit basedataEdit) {
    basedataEdit.setMustInput(true);
  }
  /** 设置字段非必填 */
  public void setNotMustInput(BasedataEdit basedataEdit) {
    basedataEdit.setMustInput(false);
  }
  /** 获取 模型属性值 String 类型 */
  public String getModelValStr(String propName) { return (String)getModel().getValue(propName); }

  @Override
  public <T extends Control> T getControl(String controlKey) {
    return super.getControl(controlKey);
  }
}
