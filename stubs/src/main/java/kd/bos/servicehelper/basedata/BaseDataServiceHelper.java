/* Stand-in of the host platform (low-code business platform API): the members this project calls, plain and in memory. */
package kd.bos.servicehelper.basedata;

import host.Store;
import kd.bos.orm.query.QFilter;

/** Base data under organisation control: the entities with a row in "bos_basedatactrl" ("entity" its number). */
public class BaseDataServiceHelper {
    /** The field holding the id of the master record that a base data's versions share. */
    public static String getMasterIdPropName(String entity) {
        return "masterid";
    }

    public static Boolean checkBaseDataCtrl(String entity) {
        return !Store.current().query("bos_basedatactrl", new QFilter[] {new QFilter("entity", "=", entity)}).isEmpty();
    }
}
