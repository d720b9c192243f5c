/*
 * Holds three display switches for an administrative organization tree query, fixed at
 * construction and without setters.
 */
package kd.hr.hbp.common.model;

/**
 * 行政组织树查询参数：是否显示部门、停用组织、未启用组织
 */
public class AdminOrgQueryParamInfo {

    private final boolean showDept;
    private final boolean showDisable;
    private final boolean showUnUsing;

    /**
     * The arguments go in the order dept, disabled, unused; swapping two of the booleans still
     * compiles.
     */
    public AdminOrgQueryParamInfo(boolean showDept, boolean showDisable, boolean showUnUsing) {
        this.showDept = showDept;
        this.showDisable = showDisable;
        this.showUnUsing = showUnUsing;
    }

    public boolean isShowDept() {
        return showDept;
    }

    public boolean isShowDisable() {
        return showDisable;
    }

    public boolean isShowUnUsing() {
        return showUnUsing;
    }
}
