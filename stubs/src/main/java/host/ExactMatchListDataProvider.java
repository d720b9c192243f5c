/*
 * Part of the example start: the data provider a base data list names in its metadata when exact matching is on
 * (an HR application's list turns the flag on this way); the script's "provider" command gives it to a list.
 */
package host;

import kd.hr.hbp.formplugin.web.HRExactMatchBasedataListDataProvider;

public class ExactMatchListDataProvider extends HRExactMatchBasedataListDataProvider {
    public ExactMatchListDataProvider() {
        isExactMatchBasedata = true;
    }
}
