/*
 * Removes the first query filter on the "status" property before the list applies its filters, so
 * the list is not limited by status; all other filters stay as they are.
 */
package kd.hr.hbp.formplugin.web.md;

import java.util.List;

import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;

/**
 * 默认的状态过滤处理
 *
 */
public class MDStatusFilterList extends AbstractListPlugin {

    @Override
    public void setFilter(SetFilterEvent setFilterEvent) {
        List<QFilter> qFilters = setFilterEvent.getQFilters();
        int rowI = 0;
        boolean isExist = false;
        //查找过滤条件中是否有status字段的过滤项
        if (qFilters != null && qFilters.size() > 0) {
            for (QFilter qFilter : qFilters) {
                if (qFilter != null && qFilter.getProperty().equals("status")) {
                    isExist = true;
                    break;
                } else {
                    // Null entries are counted too, so rowI stays equal to the list index of the
                    // status filter once the loop breaks.
                    rowI++;
                }
            }
        }
        if (isExist) {
            //如果有status过滤项，则删除集合中的对应过滤项。
            setFilterEvent.getQFilters().remove(rowI);
        }
    }

}
