/*
 * Lists the template entity numbers used to choose page tab titles. The base-data list is taken
 * from the three EnumEntityTpl constants.
 */
package kd.hr.hbp.common.constants;

import kd.hr.hbp.common.constants.newhismodel.EnumEntityTpl;

public interface HRBaseConstants {
    /** 弹窗模板：继承它们的实体不改页签标题 */
    String[] templateDlg = {"hbp_dlgtpl"};

    /** 基础资料模板：继承它们的实体标题为“标题-名称” */
    String[] templateTpl = {EnumEntityTpl.COMMON_TPL.getNumber(), EnumEntityTpl.LINETIMESEQ_TPL.getNumber(),
        EnumEntityTpl.NONLINETIMESEQ_TPL.getNumber()};
}
