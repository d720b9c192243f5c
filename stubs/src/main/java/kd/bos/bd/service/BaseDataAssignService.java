/* Stand-in of the host platform (low-code business platform API): the members this project calls, plain and in memory. */
package kd.bos.bd.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

/**
 * The assignment of base data to orgs. The stand-in reads the store's "bd_personalized" rows (entity, dataid, org) and
 * the orgs' names from "bos_org".
 */
public class BaseDataAssignService {
    private final String entityNumber;

    public BaseDataAssignService(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    /** The orgs other than useOrgId holding a personalized copy of the record. */
    public List<Long> getOrgPersonaliedList(DynamicObject data, Long useOrgId) {
        List<Long> orgs = new ArrayList<>();
        for (DynamicObject row : Store.current().query("bd_personalized", new QFilter[] {new QFilter("entity", "=", entityNumber),
            new QFilter("dataid", "=", data.getPkValue())})) {
            if (row.getLong("org") != useOrgId) {
                orgs.add(row.getLong("org"));
            }
        }
        return orgs;
    }

    /** The orgs' names by their id (as text). */
    public Map<String, String> getOrgNameByOrgId(List<Long> orgIds) {
        Map<String, String> names = new HashMap<>();
        for (Long orgId : orgIds) {
            DynamicObject org = Store.current().get("bos_org", orgId);
            names.put(String.valueOf(orgId), org == null ? null : org.getString("name"));
        }
        return names;
    }
}
