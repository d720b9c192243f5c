/* Stand-in of the host platform (low-code business platform API): the members this project calls, plain and in memory. */
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

/** A key ("FieldName", "Compare", "Value") and its values. */
public class FilterKeyValue {
    private final String key;
    private final List<Object> value;

    public FilterKeyValue(String key, List<Object> value) {
        this.key = key;
        this.value = new ArrayList<>(value);
    }

    public String getKey() {
        return key;
    }

    public List<Object> getValue() {
        return value;
    }
}
