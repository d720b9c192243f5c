package kd.hr.hbp.formplugin.web;

import kd.bos.list.plugin.AbstractListPlugin;

/**
 * 自定义列表HR插件业务插件基类
 * 通用功能处理
 */
public class HRDynamicListBasePlugin extends AbstractListPlugin {

}
