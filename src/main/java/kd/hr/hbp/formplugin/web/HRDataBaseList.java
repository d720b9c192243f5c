package kd.hr.hbp.formplugin.web;

import kd.bos.list.plugin.AbstractListPlugin;
import kd.sdk.annotation.SdkPlugin;

/**
 * 列表插件基类，HR的列表插件需要继承此类
 */
@SdkPlugin(name = "HR基础资料模板列表插件")
public class HRDataBaseList extends AbstractListPlugin {

}
