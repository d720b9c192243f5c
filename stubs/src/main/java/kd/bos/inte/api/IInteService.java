/* Stand-in of the host platform (low-code business platform API): the members this project calls, plain and in memory. */
package kd.bos.inte.api;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;

/** Languages, formats and time zones of users: a bos_user row's timezone (an inte_timezone record with a number). */
public class IInteService {
    /** The user's time zone; one without gets the server's, as a record of its number. */
    public DynamicObject getUserTimezone(long userId) {
        DynamicObject user = Store.current().get("bos_user", userId);
        if (user != null && user.getDynamicObject("timezone") != null) {
            return user.getDynamicObject("timezone");
        }
        DynamicObject zone = new DynamicObject(Store.current().type("inte_timezone"));
        zone.set("number", java.util.TimeZone.getDefault().getID());
        return zone;
    }
}
