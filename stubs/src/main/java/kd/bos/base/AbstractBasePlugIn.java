/* Stand-in of the host platform (low-code business platform API): the members this project calls, plain and in memory. */
package kd.bos.base;

import kd.bos.bill.AbstractBillPlugIn;

/** A plug-in of a base data form. */
public class AbstractBasePlugIn extends AbstractBillPlugIn {
}
