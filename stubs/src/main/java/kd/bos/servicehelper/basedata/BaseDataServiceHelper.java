/* Stand-in of the host platform (low-code business platform API): the members this project calls, plain and in memory. */
package kd.bos.servicehelper.basedata;

import host.Store;
import kd.bos.orm.query.QFilter;

/** Base data control: an entity is controlled by org where a "bd_bdctrlstrgy" row names it ("entity"). */
public class BaseDataServiceHelper {
    /** The field holding the id of the master record that a base data's versions share. */
    public static String getMasterIdPropName(String entity) {
        return "masterid";
    }

    public static Boolean checkBaseDataCtrl(String entityNumber) {
        return !Store.current().query("bd_bdctrlstrgy", new QFilter[]{new QFilter("entity", "=", entityNumber)}).isEmpty();
    }

    /**
     * The base data of a controlled entity that the org may use: under the assignment strategy ("5"), those the
     * entity's use-org table (its table + "_u": fdataid, fuseorgid) assigns to the org.
     */
    public static QFilter getBaseDataFilter(String entityNumber, Long useOrgId) {
        String useOrgTable = kd.bos.entity.EntityMetadataCache.getDataEntityType(entityNumber).getAlias() + "_u";
        return new QFilter("ctrlstrategy", "=", "5")
                .and(new QFilter("id", "in", "select fdataid from " + useOrgTable + " where fuseorgid = " + useOrgId.longValue()));
    }
}
