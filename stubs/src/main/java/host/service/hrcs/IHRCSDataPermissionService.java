/* Stand-in of the host platform (low-code business platform API): the members this project calls, plain and in memory. */
package host.service.hrcs;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.FieldControlRuleDto;
import kd.bos.permission.api.FieldControlRules;

/**
 * Stand-in of the HR data permission service (app hrcs): the base data a user may pick for a field, from the
 * rule rows of hrcs_bdpropperm (user, entity, field, basedataids as "1,2"); a user's data rule on an entity, from
 * the rows of hrcs_datarule (user, entity, field, cp, value), joined with and.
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

    /** The user's data rule on the entity; null where none. */
    public QFilter getDataRule(Long userId, String appId, String entity, String permItem, Map<String, Object> params) {
        QFilter rule = null;
        for (DynamicObject row : Store.current().query("hrcs_datarule",
                new QFilter[] {new QFilter("user", "=", userId), new QFilter("entity", "=", entity)})) {
            QFilter next = new QFilter(row.getString("field"), row.getString("cp"), row.get("value"));
            rule = rule == null ? next : rule.and(next);
        }
        return rule;
    }

    /** The user's field rules on the entity, from hrcs_fieldrule rows (user, entity, org, cannotread as "a,b"). */
    public FieldControlRules getFieldControlRules(Long userId, String appId, String entity, Map<String, Object> params) {
        FieldControlRules rules = new FieldControlRules();
        for (DynamicObject row : Store.current().query("hrcs_fieldrule",
                new QFilter[] {new QFilter("user", "=", userId), new QFilter("entity", "=", entity)})) {
            FieldControlRuleDto rule = new FieldControlRuleDto(row.getLong("org"), false, new java.util.ArrayList<>());
            rule.getCanNotReadFields().addAll(java.util.Arrays.asList(row.getString("cannotread").split(",")));
            rules.getFieldControlRuleDtos().add(rule);
        }
        return rules;
    }
}
