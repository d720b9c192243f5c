/* Stand-in of the host platform (low-code business platform API): the members this project calls, plain and in memory. */
package kd.bos.form.plugin.bdctrl;

import java.util.Map;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.bill.OperationStatus;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;

/**
 * The base data control strategy of an org: which fields of an entity the org shares and may update, from the rows
 * of bd_ctrlstrtgyfield (entity, org, field, share, update).
 */
public class BdCtrlStrtgyUtils {
    public static void getShareInfoFromBdCtrlStrtgy(String entity, Long orgId, Map<String, Boolean> mapShare, Map<String, Boolean> mapUpdate) {
        for (DynamicObject row : Store.current().query("bd_ctrlstrtgyfield", new QFilter[] {new QFilter("entity", "=", entity), new QFilter("org", "=", orgId)})) {
            mapShare.put(row.getString("field"), row.getBoolean("share"));
            mapUpdate.put(row.getString("field"), row.getBoolean("update"));
        }
    }

    /** Fields the org may not update are locked on the form. */
    public static void setVisibleByBdCtrlStrtgy(String entity, Long orgId, IFormView view, OperationStatus status) {
        for (DynamicObject row : Store.current().query("bd_ctrlstrtgyfield", new QFilter[] {new QFilter("entity", "=", entity), new QFilter("org", "=", orgId)})) {
            if (!row.getBoolean("update")) {
                view.setEnable(Boolean.FALSE, row.getString("field"));
            }
        }
    }
}
