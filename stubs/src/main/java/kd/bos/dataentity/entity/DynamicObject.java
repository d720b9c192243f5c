/* Stand-in of the host platform (low-code business platform API): the members this project calls, plain and in memory. */
package kd.bos.dataentity.entity;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/** A data record of an entity type: values by property name, and its state. */
public class DynamicObject {
    private final DynamicObjectType type;
    private final Map<String, Object> values = new HashMap<>();
    private final DataEntityState dataEntityState;

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
        this.dataEntityState = new DataEntityState(type);
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DataEntityState getDataEntityState() {
        return dataEntityState;
    }

    public Object get(String propertyName) {
        return values.get(propertyName);
    }

    public void set(String propertyName, Object value) {
        type.getProperty(propertyName);
        values.put(propertyName, value);
        dataEntityState.changed(propertyName);
    }

    public DynamicObject getDynamicObject(String propertyName) {
        return (DynamicObject) get(propertyName);
    }

    /** The rows of an entry; an entry never set is empty. */
    public DynamicObjectCollection getDynamicObjectCollection(String propertyName) {
        return (DynamicObjectCollection) values.computeIfAbsent(propertyName, k -> new DynamicObjectCollection());
    }

    /** A plain text value is read as the text of the current language. */
    public ILocaleString getLocaleString(String propertyName) {
        Object value = get(propertyName);
        return value instanceof String ? new LocaleString((String) value) : (ILocaleString) value;
    }

    public String getString(String propertyName) {
        Object value = get(propertyName);
        return value == null ? null : value.toString();
    }

    public boolean getBoolean(String propertyName) {
        Object value = get(propertyName);
        return value instanceof Boolean ? (Boolean) value : "1".equals(String.valueOf(value)) || "true".equals(String.valueOf(value));
    }

    public int getInt(String propertyName) {
        Object value = get(propertyName);
        return value == null ? 0 : value instanceof Number ? ((Number) value).intValue() : Integer.parseInt(value.toString());
    }

    public long getLong(String propertyName) {
        Object value = get(propertyName);
        return value == null ? 0L : value instanceof Number ? ((Number) value).longValue() : Long.parseLong(value.toString());
    }
}
