/* Stand-in of the host platform (low-code business platform API): the members this project calls, plain and in memory. */
package host.service.hrcs;

import java.util.List;
import java.util.stream.Collectors;

import host.Store;
import kd.bos.orm.query.QFilter;

/**
 * Stand-in of the HR data permission service (app hrcs): the base data a user may pick for a field, from the
 * rule rows of hrcs_bdpropperm (user, entity, field, basedataids as "1,2").
 */
public class IHRCSDataPermissionService {
    /** The filter "id in (the rule's ids)", or null where no rule of the user covers the field. */
    public QFilter getDataRuleForBdProp(Long userId, String appId, String entityNumber, String fieldKey, String permItemId, Object extra) {
        List<Long> ids = Store.current().query("hrcs_bdpropperm", new QFilter[]{new QFilter("user", "=", userId),
                new QFilter("entity", "=", entityNumber), new QFilter("field", "=", fieldKey)}).stream()
                .flatMap(rule -> java.util.Arrays.stream(rule.getString("basedataids").split(",")))
                .map(id -> Long.valueOf(id.trim())).collect(Collectors.toList());
        return ids.isEmpty() ? null : new QFilter("id", "in", ids);
    }
}
