/* Stand-in of the host platform (low-code business platform API): the members this project calls, plain and in memory. */
package kd.bos.base;

import kd.bos.bill.BillShowParameter;

/** What a base data form is opened with. */
public class BaseShowParameter extends BillShowParameter {
}
