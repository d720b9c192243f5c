package kd.hr.hbp.formplugin.web;

import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 自定义表单模型HR插件业务插件基类
 * 通用功能处理
 */
public class HRDynamicFormBasePlugin extends AbstractFormPlugin {

}
