/*
 * Stand-in of the HR person information app's (hrpi) credentials service, reached through the service dispatch: it
 * reads the person's credentials record ("hrpi_credentials") from the store.
 */
package host.service.hrpi;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.common.model.CredentialsInfo;

public class IHRPICredentialsService {

    /** The credentials record of that key as a card shows it: person, number, country, expiry, other info. */
    public CredentialsInfo getCredentialsInfo(Long pk) {
        DynamicObject row = Store.current().get("hrpi_credentials", pk);
        CredentialsInfo info = new CredentialsInfo();
        info.setPersonName(row.getString("person"));
        info.setCredentialsNo(row.getString("number"));
        info.setCountryCode(row.getString("country"));
        info.setExpirationDate(row.getDate("expirationdate"));
        info.setIsnofixedterm(row.getBoolean("isnofixedterm"));
        info.setOtherInfo(row.getString("otherinfo"));
        return info;
    }
}
