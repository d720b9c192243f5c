/* Stand-in of the host platform (low-code business platform API): the members this project calls, plain and in memory. */
package kd.bos.mvc.bill;

/** The data model of a bill form (the host's one model of every form is one). */
public abstract class BillModel extends kd.bos.entity.datamodel.AbstractFormDataModel {
    public Object getPKValue() {
        return getDataEntity().getPkValue();
    }
}
