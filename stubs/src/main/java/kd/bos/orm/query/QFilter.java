/* Stand-in of the host platform (low-code business platform API): the members this project calls, plain and in memory. */
package kd.bos.orm.query;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** A query condition: property, compare operator and value; the store evaluates it on its rows. */
public class QFilter {
    private final String property;
    private final String cp;
    private final Object value;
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

    public QFilter and(QFilter filter) {
        nests.add(new AbstractMap.SimpleEntry<>("and", filter));
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        nests.add(new AbstractMap.SimpleEntry<>("or", filter));
        return this;
    }

    /** The filters joined to this one by and/or, in order. */
    public List<Map.Entry<String, QFilter>> getNests() {
        return nests;
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder(property + " " + cp + " " + value);
        nests.forEach(next -> text.append(' ').append(next.getKey()).append(" (").append(next.getValue()).append(')'));
        return text.toString();
    }
}
