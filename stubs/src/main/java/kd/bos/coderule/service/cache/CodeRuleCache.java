/* Stand-in of the host platform (low-code business platform API): the members this project calls, plain and in memory. */
package kd.bos.coderule.service.cache;

import java.util.ArrayList;
import java.util.List;

import host.Store;
import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.orm.query.QFilter;

/** The code rules of an entity: the rows of "bos_coderule" whose "entity" is its number. */
public class CodeRuleCache {
    public static List<CodeRuleInfo> getAllCodeRuleByEntity(String entity) {
        List<CodeRuleInfo> rules = new ArrayList<>();
        Store.current().query("bos_coderule", new QFilter[] {new QFilter("entity", "=", entity)})
            .forEach(row -> rules.add(new CodeRuleInfo(entity)));
        return rules;
    }
}
