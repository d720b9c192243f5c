/*
 * Defines two template types, each carrying a code equal to its constant name and returned by
 * getTemplateType.
 */
package kd.hr.hbp.common.enums;

/**
 * 导出模板类型（引入/引出模板的 templatetype）
 */
public enum HRExportTemplateType {

    /** 引入模板 */
    IMPT("IMPT"),
    /** 引出模板 */
    EXPT("EXPT");

    private final String templateType;

    HRExportTemplateType(String templateType) {
        this.templateType = templateType;
    }

    public String getTemplateType() {
        return templateType;
    }
}
