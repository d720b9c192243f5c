/*
 * Runs before a page opens. It resolves the entity number, asks the license service about it, and
 * when there is no license sets a cancel message carrying the service's message and cancels the
 * open.
 */
package kd.hr.hbp.bussiness.cert;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.list.ListShowParameter;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.servicehelper.license.LicenseCheckResult;

/**
 * 证书（许可）校验：打开页面前向许可服务校验页面所属实体的许可，无许可时取消打开并提示。
 */
public class HRCertCheckServiceHelper {

    private HRCertCheckServiceHelper() {
    }

    public static void check(FormShowParameter showParameter, PreOpenFormEventArgs args) {
        // A list page is checked against the bill form id it lists, and any other page against its
        // own form id.
        String entityNumber = showParameter instanceof ListShowParameter
            ? ((ListShowParameter) showParameter).getBillFormId() : showParameter.getFormId();
        LicenseCheckResult result = LicenseServiceHelper.checkLicense(entityNumber);
        if (!result.getHasLicense()) {
            // The localized text is loaded by resource key, and its %s is filled with the message
            // returned by the license check.
            args.setCancelMessage(String.format(ResManager.loadKDString("没有有效的许可证书，无法打开页面：%s",
                "HRCertCheckServiceHelper_0", "hrmp-hbp-business"), result.getMsg()));
            args.setCancel(true);
        }
    }
}
