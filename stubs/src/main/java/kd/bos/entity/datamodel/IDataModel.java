/* Stand-in of the host platform (low-code business platform API): the members this project calls, plain and in memory. */
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.MainEntityType;

/** The data of an open form: one record whose field values the form shows and edits. */
public interface IDataModel {
    Object getValue(String propertyName);

    /** The value of an entry field in that row. */
    default Object getValue(String propertyName, int rowIndex) {
        for (java.util.Map.Entry<String, kd.bos.entity.EntityType> entry : getDataEntityType().getAllEntities().entrySet()) {
            if (entry.getValue() != getDataEntityType() && entry.getValue().getProperties().get(propertyName) != null) {
                return getEntryEntity(entry.getKey()).get(rowIndex).get(propertyName);
            }
        }
        return getValue(propertyName);
    }

    /** A row of an entry inside an entry: that row of the parent entry's row of that index. */
    default DynamicObject getEntryRowEntity(String entryKey, int rowIndex, int parentRowIndex) {
        for (java.util.Map.Entry<String, kd.bos.entity.EntityType> parent : getDataEntityType().getAllEntities().entrySet()) {
            if (parent.getValue() != getDataEntityType() && parent.getValue().findProperty(entryKey) != null) {
                return getEntryEntity(parent.getKey()).get(parentRowIndex).getDynamicObjectCollection(entryKey).get(rowIndex);
            }
        }
        return getEntryRowEntity(entryKey, rowIndex);
    }

    /** The entry (of an entry's rows) that holds the field. */
    private String entryOf(String propertyName) {
        return getDataEntityType().getAllEntities().entrySet().stream()
                .filter(entry -> entry.getValue() != getDataEntityType() && entry.getValue().findProperty(propertyName) != null)
                .map(java.util.Map.Entry::getKey).findFirst().orElse(null);
    }

    /** The value of a field of an entry inside an entry, in that row of the parent's row. */
    default Object getValue(String propertyName, int rowIndex, int parentRowIndex) {
        return getEntryRowEntity(entryOf(propertyName), rowIndex, parentRowIndex).get(propertyName);
    }

    default void setValue(String propertyName, Object value, int rowIndex, int parentRowIndex) {
        setValue(getProperty(propertyName), getEntryRowEntity(entryOf(propertyName), rowIndex, parentRowIndex), value);
    }

    /** Stores the value and raises propertyChanged on the form's plug-ins when it changed. */
    void setValue(String propertyName, Object value);

    DynamicObject getDataEntity();

    default DynamicObject getEntryRowEntity(String entryKey, int rowIndex) {
        return getEntryEntity(entryKey).get(rowIndex);
    }

    DynamicObject getDataEntity(boolean includeEntryData);

    MainEntityType getDataEntityType();

    /** The declared property of that name; null where the entity has none. */
    kd.bos.dataentity.metadata.IDataEntityProperty getProperty(String propertyName);

    /** Stores the value on that record (the main one or an entry row) and raises propertyChanged. */
    void setValue(kd.bos.dataentity.metadata.IDataEntityProperty property, DynamicObject dataEntity, Object value);

    /** Sets a field of an entry's row. */
    void setValue(String propertyName, Object value, int rowIndex);

    /** Between beginInit and endInit values are set without raising propertyChanged. */
    void beginInit();

    void endInit();

    void updateCache();

    kd.bos.dataentity.entity.DynamicObjectCollection getEntryEntity(String entryKey);

    int getEntryRowCount(String entryKey);

    int getEntryCurrentRowIndex(String entryKey);

    int[] batchCreateNewEntryRow(String entryKey, int rowCount);

    void deleteEntryRow(String entryKey, int rowIndex);

    void deleteEntryRows(String entryKey, int[] rowIndexes);

    /** The records of those keys of the type, found in the store or the host's entity cache. */
    java.util.Map<Object, DynamicObject> loadReferenceDataBatch(kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType type, Object[] pks);

    void deleteEntryData(String entryKey);

    /** Adds a row to the entry; returns its index. */
    int createNewEntryRow(String entryKey);

    boolean getDataChanged();

    void setDataChanged(boolean changed);

    /** A text naming the changed fields. */
    String getChangeDesc();

    /** Removes the entry rows in which no field has a value. */
    void clearNoDataRow();
}
