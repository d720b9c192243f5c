/* Stand-in of the host platform (low-code business platform API): the members this project calls, plain and in memory. */
package kd.bos.bill;

/** The status a bill opens in. */
public enum BillOperationStatus {
    ADDNEW, EDIT, VIEW, AUDIT
}
