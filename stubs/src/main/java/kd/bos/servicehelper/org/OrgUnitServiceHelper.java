/* Stand-in of the host platform (low-code business platform API): the members this project calls, plain and in memory. */
package kd.bos.servicehelper.org;

/** The platform's org units. */
public class OrgUnitServiceHelper {
    /** The platform's root org unit has the fixed id 100000. */
    public static Long getRootOrgId() {
        return 100000L;
    }
}
