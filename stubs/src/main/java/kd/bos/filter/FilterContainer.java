/* Stand-in of the host platform (low-code business platform API): the members this project calls, plain and in memory. */
package kd.bos.filter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;
import kd.bos.orm.query.QFilter;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectListener;

/** A list's filter panel: it tells its listeners before it opens a field's selection list. */
public class FilterContainer extends Control {
    private final Context context = new Context();
    private final List<BeforeFilterF7SelectListener> listeners = new ArrayList<>();

    private kd.bos.dataentity.entity.LocaleString title;

    public void setTitle(kd.bos.dataentity.entity.LocaleString title) {
        this.title = title;
    }

    public kd.bos.dataentity.entity.LocaleString getTitle() {
        return title;
    }

    public FilterContainer(String key) {
        super(key);
    }

    public void addBeforeF7SelectListener(BeforeFilterF7SelectListener listener) {
        listeners.add(listener);
    }

    public void fireBeforeF7Select(BeforeFilterF7SelectEvent event) {
        listeners.forEach(listener -> listener.beforeF7Select(event));
    }

    /** What the client sent with the list's query: the filters of the chosen scheme. */
    public Context getContext() {
        return context;
    }

    public static class Context {
        private final ClientQueryFilterParameter clientQueryFilterParameter = new ClientQueryFilterParameter();

        public ClientQueryFilterParameter getClientQueryFilterParameter() {
            return clientQueryFilterParameter;
        }
    }

    public static class ClientQueryFilterParameter {
        private final List<QFilter> qFilters = new ArrayList<>();

        public List<QFilter> getQFilters() {
            return qFilters;
        }
    }
}
