package kd.hr.hbp.formplugin.web;

import kd.bos.list.plugin.AbstractListPlugin;

/**
 * Hrdp打造的公共基础资料列表页面插件父类
 * <p>
 * 
 */
public class HRCoreBaseList extends AbstractListPlugin {

}
