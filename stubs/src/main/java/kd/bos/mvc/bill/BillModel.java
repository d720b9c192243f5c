/* Stand-in of the host platform (low-code business platform API): the members this project calls, plain and in memory. */
package kd.bos.mvc.bill;

import kd.bos.entity.datamodel.IDataModel;

/** The data model of a bill form. */
public abstract class BillModel implements IDataModel {
    public Object getPKValue() {
        return getDataEntity().getPkValue();
    }
}
