/* Stand-in of the host platform (low-code business platform API): the members this project calls, plain and in memory. */
package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

/** A query condition: property, compare operator and value; the store evaluates it on its rows. */
public class QFilter {
    private final String property;
    private final String cp;
    private final Object value;
    private final List<QFilter> ands = new ArrayList<>();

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

    /** Adds the condition to this one (both must hold) and returns this filter. */
    public QFilter and(QFilter filter) {
        ands.add(filter);
        return this;
    }

    public List<QFilter> getAnds() {
        return ands;
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    /** The filter as text (JSON), as a page cache keeps it. */
    public String toSerializedString() {
        return JSON.toJSONString(this);
    }

    public static QFilter fromSerializedString(String text) {
        JSONObject json = JSON.parseObject(text);
        QFilter filter = new QFilter(json.getString("property"), json.getString("CP"), json.get("value"));
        json.getJSONArray("ands").forEach(and -> filter.and(fromSerializedString(JSON.toJSONString(and))));
        return filter;
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder(property + " " + cp + " " + value);
        ands.forEach(and -> text.append(" and ").append(and));
        return text.toString();
    }
}
