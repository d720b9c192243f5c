/* Stand-in of the host platform (low-code business platform API): the members this project calls, plain and in memory. */
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** ORM helpers: an administrative division's id by its full name (bd_admindivision: fullname, names joined by '_'). */
public class ORMUtil {
    public static Object getAdminDivisionByName(String fullName) {
        DynamicObject division = QueryServiceHelper.queryOne("bd_admindivision", "id", new QFilter[]{new QFilter("fullname", "=", fullName)});
        return division == null ? null : division.getPkValue();
    }
}
