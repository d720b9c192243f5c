package kd.hr.hbp.formplugin.web;

import kd.bos.list.plugin.AbstractListPlugin;
import kd.sdk.annotation.SdkPlugin;

/**
 * HR单据模板列表插件
 * <p>
 * 
 */
@SdkPlugin(name = "HR单据模板列表插件")
public class HRCoreBaseBillList extends AbstractListPlugin {

}
