/* Stand-in of the host platform (low-code business platform API): the members this project calls, plain and in memory. */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/** The bill status field (A saved, B submitted, C audited), with its default value. */
public class BillStatusProp extends DynamicProperty {
    private Object defValue = "A";

    public BillStatusProp(String name) {
        super(name);
    }

    public Object getDefValue() {
        return defValue;
    }

    public void setDefValue(Object defValue) {
        this.defValue = defValue;
    }
}
