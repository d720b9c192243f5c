/*
 * The example's own application service that its jobs name as their system capability (app "example", found by the
 * service dispatch): it counts staff rows of the store and sends a report to a mail address.
 */
package host.service.example;

import java.util.Map;
import java.util.Objects;

import host.Store;

public class StaffReportService {

    /** The number of "hbp_staff" rows of that org (its id) in that status. */
    public Object count(Map<String, Object> params) {
        return Store.current().query("hbp_staff", (kd.bos.orm.query.QFilter) null).stream()
                .filter(row -> Objects.equals(String.valueOf(row.getString("org")), String.valueOf(params.get("org"))))
                .filter(row -> Objects.equals(row.getString("status"), params.get("status"))).count();
    }

    /** Sends the report; a report needs a mail address. */
    public Object send(Map<String, Object> params) {
        Object mail = params.get("mail");
        if (mail == null || String.valueOf(mail).isEmpty()) {
            throw new IllegalArgumentException("no mail address to send the report to");
        }
        return "sent to " + mail;
    }
}
