/*
 * Answers whether the formula page should behave as read-only, checking the show parameter status
 * before the page cache flag.
 */
package kd.hr.hbp.business.service.formula.helper;

import kd.bos.bill.OperationStatus;
import kd.bos.form.IFormView;

/**
 * 公式页面状态
 */
public class FormulaViewServiceHelper {

    private FormulaViewServiceHelper() {
    }

    /** 以查看状态打开，或提交后页面缓存 pageStatus 为 view */
    public static boolean isViewStatus(IFormView view) {
        return OperationStatus.VIEW == view.getFormShowParameter().getStatus()
            || "view".equals(view.getPageCache().get("pageStatus"));
    }
}
