/*
 * Stand-in of the HR permission application's (hrcs) data permission service: a user's data rule on an entity, from
 * the store's "hrcs_datarule" rows (user, entity, field, cp, value), joined with and; none: no rule.
 */
package host.service.hrcs;

import java.util.Map;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class IHRCSDataPermissionService {

    public QFilter getDataRule(Long userId, String appId, String entity, String permItem, Map<String, Object> params) {
        QFilter rule = null;
        for (DynamicObject row : Store.current().query("hrcs_datarule",
                new QFilter[] {new QFilter("user", "=", userId), new QFilter("entity", "=", entity)})) {
            QFilter next = new QFilter(row.getString("field"), row.getString("cp"), row.get("value"));
            rule = rule == null ? next : rule.and(next);
        }
        return rule;
    }
}
