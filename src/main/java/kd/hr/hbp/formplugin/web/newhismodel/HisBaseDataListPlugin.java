package kd.hr.hbp.formplugin.web.newhismodel;

import kd.bos.form.plugin.bdctrl.BaseDataListPlugin;

/**
 * 业务基础数据列表插件,参考标准插件即可
 * @deprecated 仅做参考
 * 改用BaseDataListPlugin就可以
 */
@Deprecated
public class HisBaseDataListPlugin extends BaseDataListPlugin {
}
