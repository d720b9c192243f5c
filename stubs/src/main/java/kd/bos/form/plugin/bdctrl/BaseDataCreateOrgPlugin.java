/* Stand-in of the host platform (low-code business platform API): the members this project calls, plain and in memory. */
package kd.bos.form.plugin.bdctrl;

import kd.bos.base.AbstractBasePlugIn;

/** The platform's plug-in that fills a base data record's creating organization. */
public class BaseDataCreateOrgPlugin extends AbstractBasePlugIn {
}
