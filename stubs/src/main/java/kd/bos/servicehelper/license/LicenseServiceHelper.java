/* Stand-in of the host platform (low-code business platform API): the members this project calls, plain and in memory. */
package kd.bos.servicehelper.license;

/** The licence service. The stand-in has no licence server and holds no key: it refuses every check. */
public class LicenseServiceHelper {
    private LicenseServiceHelper() {
    }

    public static LicenseCheckResult checkLicense(String entityNumber) {
        return new LicenseCheckResult(false, "licence server unavailable, " + entityNumber + " is not licensed");
    }
}
