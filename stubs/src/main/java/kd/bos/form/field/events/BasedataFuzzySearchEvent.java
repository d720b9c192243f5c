/* Stand-in of the host platform (low-code business platform API): the members this project calls, plain and in memory. */
package kd.bos.form.field.events;

import java.util.EventObject;
import java.util.List;

/** The rows a base data drop-down is about to show; listeners may replace them. */
public class BasedataFuzzySearchEvent extends EventObject {
    private List<Object> queryData;

    public BasedataFuzzySearchEvent(Object source, List<Object> queryData) {
        super(source);
        this.queryData = queryData;
    }

    public List<Object> getQueryData() {
        return queryData;
    }

    public void setQueryData(List<Object> queryData) {
        this.queryData = queryData;
    }
}
