/* Stand-in of the host platform (low-code business platform API): the members this project calls, plain and in memory. */
package kd.bos.dataentity.entity;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.EntryProp;

/** A data record of an entity type: values by property name. */
public class DynamicObject extends DataEntityBase {
    private final DynamicObjectType type;
    /** Values by field name; the platform matches names ignoring case. */
    private final Map<String, Object> values = new java.util.TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    private final DataEntityState dataEntityState;

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
        this.dataEntityState = new DataEntityState(type);
    }

    /** The fields changed since the record was loaded or made, and whether it came from the store. */
    public DataEntityState getDataEntityState() {
        return dataEntityState;
    }

    /** A record of that key; the type stays as declared (its primary key is "id"). */
    public DynamicObject(DynamicObjectType type, Object pkValue) {
        this(type);
        values.put("id", pkValue);
    }

    @Override
    public Object getPkValue() {
        return get("id");
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public int getInt(String propertyName) {
        return (int) getLong(propertyName);
    }

    public BigDecimal getBigDecimal(String propertyName) {
        Object value = get(propertyName);
        return value == null ? null : new BigDecimal(value.toString());
    }

    /** The rows of an entry field, made empty on first use. */
    public DynamicObjectCollection getDynamicObjectCollection(kd.bos.dataentity.metadata.IDataEntityProperty property) {
        return getDynamicObjectCollection(property.getName());
    }

    public DynamicObjectCollection getDynamicObjectCollection(String propertyName) {
        Object rows = get(propertyName);
        if (rows == null) {
            EntryProp entry = (EntryProp) type.getProperty(propertyName);
            rows = new DynamicObjectCollection(entry.getDynamicCollectionItemPropertyType(), this);
            values.put(propertyName, rows);
        }
        return (DynamicObjectCollection) rows;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public Object get(kd.bos.dataentity.metadata.IDataEntityProperty property) {
        return get(property.getName());
    }

    public Object get(String propertyName) {
        if (!values.containsKey(propertyName) && propertyName.contains(".")) {
            Object record = get(propertyName.substring(0, propertyName.indexOf('.')));
            return record instanceof DynamicObject ? ((DynamicObject) record).get(propertyName.substring(propertyName.indexOf('.') + 1)) : null;
        }
        return values.get(propertyName);
    }

    /** Sets the value; a name the type does not declare becomes a simple property of it. */
    public void set(String propertyName, Object value) {
        if (type.findProperty(propertyName) == null) {
            type.addProperty(new kd.bos.dataentity.metadata.dynamicobject.DynamicProperty(propertyName));
        }
        values.put(propertyName, value);
        dataEntityState.changed(propertyName);
    }

    /** A record gives its id; null stays null; a dotted path such as "bizobject.number" walks through records (a query
     *  result's field of that name is read as it is). */
    public String getString(String propertyName) {
        Object value = get(propertyName);
        value = value instanceof DynamicObject ? ((DynamicObject) value).get("id") : value;
        return value == null ? null : String.valueOf(value);
    }

    public DynamicObject getDynamicObject(kd.bos.dataentity.metadata.IDataEntityProperty property) {
        return getDynamicObject(property.getName());
    }

    public String getString(kd.bos.dataentity.metadata.IDataEntityProperty property) {
        return getString(property.getName());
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

    /** Whether the record's type has that property. */
    public boolean containsProperty(String propertyName) {
        return getDynamicObjectType().getProperties().containsKey(propertyName);
    }

    public void set(IDataEntityProperty property, Object value) {
        set(property.getName(), value);
    }
}
