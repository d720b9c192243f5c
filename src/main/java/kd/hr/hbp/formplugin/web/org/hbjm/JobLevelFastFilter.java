/*
 * Restricts job level base-data lookups to levels whose joblevelscm is the current version. When
 * the event comes from a common filter column, the condition is always added. Otherwise it is
 * added only if the list's own filter parameters do not already filter on joblevelscm as
 * joblevelscm, joblevelscm.id or joblevelscm_id.
 */
package kd.hr.hbp.formplugin.web.org.hbjm;

import java.util.List;

import kd.bos.base.AbstractBasedataController;
import kd.bos.filter.CommonBaseDataFilterColumn;
import kd.bos.form.field.events.BaseDataCustomControllerEvent;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRStringUtils;

public class JobLevelFastFilter extends AbstractBasedataController {
    @Override
    public void buildBaseDataCoreFilter(BaseDataCustomControllerEvent event) {
        super.buildBaseDataCoreFilter(event);
        Object source = event.getSource();
        List<QFilter> qFilters = event.getQfilters();
        // The condition compares iscurrentversion with the string "1".
        QFilter filter = new QFilter("joblevelscm.iscurrentversion", "=", "1");
        if (source instanceof CommonBaseDataFilterColumn) {
            qFilters.add(filter);
        } else {
            List<QFilter> filters = event.getListShowParameter().getListFilterParameter().getQFilters();
            boolean haveScmFilter = false;
            // One matching property among the list filters is enough. The loop keeps scanning
            // after a match but cannot clear the flag.
            for (QFilter qFilter : filters) {
                String prop = qFilter.getProperty();
                if (HRStringUtils.equals(prop, "joblevelscm") || HRStringUtils.equals(prop, "joblevelscm.id") || HRStringUtils.equals(prop, "joblevelscm_id")) {
                    haveScmFilter = true;
                }
            }
            if (!haveScmFilter) {
                qFilters.add(filter);
            }
        }
    }
}
