/* Stand-in of the host platform (low-code business platform API): the members this project calls, plain and in memory. */
package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** A query condition: property, compare operator and value; the store evaluates it on its rows. */
public class QFilter {
    private final String property;
    private final String cp;
    private final Object value;
    /** Conditions joined to this one, in order, each with "and" or "or". */
    private final List<Map.Entry<String, QFilter>> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    /** Joins a condition that a row must also meet; returns this filter. */
    public QFilter and(QFilter filter) {
        nests.add(Map.entry("and", filter));
        return this;
    }

    /** Joins a condition that a row may meet instead; returns this filter. */
    public QFilter or(QFilter filter) {
        nests.add(Map.entry("or", filter));
        return this;
    }

    public List<Map.Entry<String, QFilter>> getNests() {
        return nests;
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder(property + " " + cp + " " + value);
        nests.forEach(nest -> text.append(" ").append(nest.getKey()).append(" (").append(nest.getValue()).append(")"));
        return text.toString();
    }
}
