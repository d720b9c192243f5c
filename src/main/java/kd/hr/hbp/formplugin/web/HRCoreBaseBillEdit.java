package kd.hr.hbp.formplugin.web;

import kd.bos.bill.AbstractBillPlugIn;
import kd.sdk.annotation.SdkPlugin;

/**
 * HR单据模板表单插件
 * <p>
 * 
 */
@SdkPlugin(name = "HR单据模板表单插件")
public class HRCoreBaseBillEdit extends AbstractBillPlugIn {

}
