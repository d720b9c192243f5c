/* Stand-in of the host platform (low-code business platform API): the members this project calls, plain and in memory. */
package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/** A query condition: property, compare operator and value; the store evaluates it on its rows. */
public class QFilter {
    private String property;
    private final String cp;
    private final Object value;
    /** Conditions joined to this one in place, each with "and" or "or". */
    private final List<Object[]> nests = new ArrayList<>();

    /** A condition comparing the property with another field of the row (isExpressValue), e.g. id = masterid. */
    public QFilter(String property, String cp, String field, boolean isExpressValue) {
        this(property, cp, isExpressValue ? new Field(field) : field);
    }

    /** Another field of the row, as a condition's value. */
    public static class Field {
        private final String name;

        public Field(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    /** The property's text contains the value. */
    public static QFilter like(String property, String value) {
        return new QFilter(property, "like", "%" + value + "%");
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

    /** The value as given. */
    public Object getOriginValue() {
        return value;
    }

    /** Whether the value is another field of the row. */
    public boolean isExpressValue() {
        return value instanceof Field;
    }

    /** Joins the condition to this one in place (a null one is ignored) and returns this. */
    public QFilter and(QFilter filter) {
        if (filter != null) {
            nests.add(new Object[] {"and", filter});
        }
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        if (filter != null) {
            nests.add(new Object[] {"or", filter});
        }
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    /** The joined conditions as pairs of "and"/"or" and the condition. */
    public List<Object[]> getNests() {
        return nests;
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    /** The filter as text (JSON), as a page cache keeps it. */
    public String toSerializedString() {
        JSONObject json = new JSONObject();
        json.put("property", property);
        json.put("cp", cp);
        json.put("value", value);
        JSONArray joined = new JSONArray();
        nests.forEach(nest -> joined.add(new Object[] {nest[0], JSON.parseObject(((QFilter) nest[1]).toSerializedString())}));
        json.put("nests", joined);
        return json.toJSONString();
    }

    /**
     * A condition written as text, "property cp value" (a quoted value is text, a whole number a Long), such as
     * "status = 'C'"; "?" takes the next parameter.
     */
    public static QFilter of(String condition, Object... params) {
        java.util.regex.Matcher parts = java.util.regex.Pattern.compile("\\s*(\\S+)\\s*(!=|<>|>=|<=|=|>|<|(?i:not in|in|like))\\s*(.*?)\\s*").matcher(condition);
        if (!parts.matches()) {
            throw new IllegalArgumentException("not a condition: " + condition);
        }
        String value = parts.group(3);
        Object given = "?".equals(value) ? params[0] : value.matches("'.*'") ? value.substring(1, value.length() - 1)
                : value.matches("-?\\d{1,18}") ? (Object) Long.valueOf(value) : value;
        return new QFilter(parts.group(1), parts.group(2), given);
    }

    public static QFilter fromSerializedString(String text) {
        JSONObject json = JSON.parseObject(text);
        QFilter filter = new QFilter(json.getString("property"), json.getString("cp"), json.get("value"));
        for (Object nest : json.getJSONArray("nests")) {
            QFilter joined = fromSerializedString(((JSONArray) nest).getJSONObject(1).toJSONString());
            if ("or".equals(((JSONArray) nest).getString(0))) {
                filter.or(joined);
            } else {
                filter.and(joined);
            }
        }
        return filter;
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder(property + " " + cp + " " + (value instanceof Object[] ? java.util.Arrays.toString((Object[]) value) : value));
        nests.forEach(nest -> text.append(" ").append(nest[0]).append(" (").append(nest[1]).append(")"));
        return text.toString();
    }

    /** Renames the filtered property in place. */
    public void __setProperty(String property) {
        this.property = property;
    }

    /** The joined conditions, each with its "and"/"or". */
    public List<QFilterNest> getNests(boolean recursive) {
        List<QFilterNest> result = new ArrayList<>();
        nests.forEach(nest -> result.add(new QFilterNest((String) nest[0], (QFilter) nest[1])));
        return result;
    }

    /** A condition joined to another with "and" or "or". */
    public static class QFilterNest {
        private final String op;
        private final QFilter filter;

        public QFilterNest(String op, QFilter filter) {
            this.op = op;
            this.filter = filter;
        }

        public String getOp() {
            return op;
        }

        public boolean isAnd() {
            return "and".equals(op);
        }

        public QFilter getFilter() {
            return filter;
        }
    }
}
