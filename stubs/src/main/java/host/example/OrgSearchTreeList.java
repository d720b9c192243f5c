/* Part of the example start: a customer's plug-in of an admin-org tree list that turns the custom tree search on. */
package host.example;

import kd.hr.hbp.formplugin.web.HRAdminOrgSearchTreeList;

public class OrgSearchTreeList extends HRAdminOrgSearchTreeList {
    @Override
    protected boolean isCustomTreeSearch() {
        return true;
    }
}
