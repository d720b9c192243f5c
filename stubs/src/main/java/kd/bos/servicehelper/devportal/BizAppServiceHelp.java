/* Stand-in of the host platform (low-code business platform API): the members this project calls, plain and in memory. */
package kd.bos.servicehelper.devportal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** Business applications: the app of a form, from the form metadata rows (bos_formmeta: number, bizappid). */
public class BizAppServiceHelp {
    public static String getAppIdByFormNum(String formNumber) {
        DynamicObject form = QueryServiceHelper.queryOne("bos_formmeta", "bizappid", new QFilter[]{new QFilter("number", "=", formNumber)});
        return form == null ? null : form.getString("bizappid");
    }
}
