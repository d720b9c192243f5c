/* Stand-in of the host platform (low-code business platform API): the members this project calls, plain and in memory. */
package kd.bos.coderule.api;

import kd.bos.dataentity.entity.DynamicObject;

/** The code rules: the next number of an entity's record, its number upper-cased then the count of its records so far plus one. */
public interface ICodeRuleService {
    default String getNumber(String entityNumber, DynamicObject data, String orgId) {
        int next = host.Store.current().query(entityNumber, (kd.bos.orm.query.QFilter) null).size() + 1;
        return entityNumber.toUpperCase() + String.format("%05d", next);
    }
}
