/* Stand-in of the host platform (low-code business platform API): the members this project calls, plain and in memory. */
package kd.bos.entity;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.BillStatusProp;

/** The entity type of a bill, which may have a bill status field. */
public class BillEntityType extends MainEntityType {
    public BillEntityType(String name) {
        super(name);
    }

    /** The key of the bill status field, null where there is none. */
    public String getBillStatus() {
        for (IDataEntityProperty property : getProperties()) {
            if (property instanceof BillStatusProp) {
                return property.getName();
            }
        }
        return null;
    }

    /** The key of the bill number field ("billno" where declared). */
    public String getBillNo() {
        return getProperties().containsKey("billno") ? "billno" : null;
    }
}
