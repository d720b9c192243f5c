/* Stand-in of the host platform (low-code business platform API): the members this project calls, plain and in memory. */
package kd.bos.dataentity.entity;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/** A data record of an entity type: values by property name. */
public class DynamicObject {
    private final DynamicObjectType type;
    private final Map<String, Object> values = new HashMap<>();
    private final DataEntityState dataEntityState;

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
        this.dataEntityState = new DataEntityState(type);
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    /** The fields changed since the record was loaded or made, and whether it came from the store. */
    public DataEntityState getDataEntityState() {
        return dataEntityState;
    }

    /** The rows of an entry; an entry never set is empty. */
    public DynamicObjectCollection getDynamicObjectCollection(String propertyName) {
        return (DynamicObjectCollection) values.computeIfAbsent(propertyName, k -> new DynamicObjectCollection());
    }

    public int getInt(String propertyName) {
        return (int) getLong(propertyName);
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public Object get(String propertyName) {
        return values.get(propertyName);
    }

    public void set(String propertyName, Object value) {
        type.getProperty(propertyName);
        values.put(propertyName, value);
        dataEntityState.changed(propertyName);
    }

    /** A record gives its id; null stays null. */
    public String getString(String propertyName) {
        Object value = get(propertyName);
        value = value instanceof DynamicObject ? ((DynamicObject) value).get("id") : value;
        return value == null ? null : String.valueOf(value);
    }

    /** true, "true" and "1" are true. */
    public boolean getBoolean(String propertyName) {
        Object value = get(propertyName);
        return Boolean.TRUE.equals(value) || "true".equals(value) || "1".equals(value);
    }

    /** A number, a numeric text or a record's id; 0 for none. */
    public long getLong(String propertyName) {
        Object value = get(propertyName);
        value = value instanceof DynamicObject ? ((DynamicObject) value).get("id") : value;
        return value == null ? 0L : value instanceof Number ? ((Number) value).longValue() : Long.parseLong(value.toString());
    }

    public DynamicObject getDynamicObject(String propertyName) {
        return (DynamicObject) get(propertyName);
    }

    /** A plain text value is read as the text of the current language. */
    public ILocaleString getLocaleString(String propertyName) {
        Object value = get(propertyName);
        return value instanceof String ? new LocaleString((String) value) : (ILocaleString) value;
    }

    public Date getDate(String propertyName) {
        return (Date) get(propertyName);
    }
}
