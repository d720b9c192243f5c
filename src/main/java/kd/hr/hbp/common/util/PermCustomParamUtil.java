/*
 * Puts structure project ids on the form's show parameter, under one key per permission property.
 */
package kd.hr.hbp.common.util;

import java.util.List;

import kd.bos.form.IFormView;

/**
 * 数据权限的自定义参数：页面上传给权限服务的结构项目等参数
 */
public class PermCustomParamUtil {

    /** 权限属性对应的结构项目参数前缀，与权限服务读取的入参键一致 */
    public static final String STRUCT_PROJECT_PROP_PREFIX = "hr_dataperm_structprojectid_prop_";

    private PermCustomParamUtil() {
    }

    /**
     * 为权限属性设置按哪些结构项目控制权限
     */
    public static void setStructProjectParam(IFormView view, String propKey, List<Long> structProjectIds) {
        // The key is the prefix plus the property key, so propKey "org" gives
        // "hr_dataperm_structprojectid_prop_org"; a second call for the same property replaces the
        // first.
        view.getFormShowParameter().setCustomParam(STRUCT_PROJECT_PROP_PREFIX + propKey, structProjectIds);
    }
}
