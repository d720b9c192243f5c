/* Stand-in of the host platform (low-code business platform API): the members this project calls, plain and in memory. */
package kd.bos.servicehelper.org;

import java.util.List;
import java.util.stream.Collectors;

import host.Store;
import kd.bos.orm.query.QFilter;

/** Orgs: the ids of the store's "bos_org" rows; the platform's root org unit has the fixed id 100000. */
public class OrgUnitServiceHelper {
    public static List<Long> getAllOrg(String viewType) {
        return Store.current().query("bos_org", (QFilter) null).stream().map(org -> org.getLong("id")).collect(Collectors.toList());
    }

    public static Long getRootOrgId() {
        return 100000L;
    }
}
