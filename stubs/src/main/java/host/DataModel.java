/* Stand-in of the host platform: the data model of an open form, holding one record in memory. */
package host;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import java.util.Map;
import java.util.Objects;
import java.util.StringJoiner;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.MainEntityType;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.property.BillStatusProp;
import kd.bos.entity.property.TextProp;

public class DataModel extends kd.bos.mvc.bill.BillModel {
    private DynamicObject dataEntity;
    private final Store store;
    private final FormView view;
    private boolean initializing;
    private boolean dataChanged;
    private final java.util.List<String> removedRows = new java.util.ArrayList<>();

    public DataModel(DynamicObject dataEntity, Store store, FormView view) {
        this.dataEntity = dataEntity;
        this.store = store;
        this.view = view;
    }

    /** A new record: the bill status field takes its default, a text field (declared :text) is empty, a long field 0, an
     * entry its default rows; nothing counts as changed. */
    public void createNewData() {
        dataEntity = new DynamicObject(dataEntity.getDynamicObjectType());
        for (IDataEntityProperty property : dataEntity.getDynamicObjectType().getProperties()) {
            if (property instanceof BillStatusProp) {
                dataEntity.set(property.getName(), ((BillStatusProp) property).getDefValue());
            } else if (property instanceof TextProp) {
                dataEntity.set(property.getName(), "");
            } else if (property instanceof kd.bos.entity.property.LongProp) {
                dataEntity.set(property.getName(), 0L);
            } else if (property instanceof kd.bos.entity.property.EntryProp && ((kd.bos.entity.property.EntryProp) property).getDefaultRows() > 0) {
                batchCreateNewEntryRow(property.getName(), ((kd.bos.entity.property.EntryProp) property).getDefaultRows());
            } else if (property instanceof DynamicProperty && ((DynamicProperty) property).getDefaultValue() != null) {
                dataEntity.set(property.getName(), ((DynamicProperty) property).getDefaultValue());
            }
        }
        dataEntity.getDataEntityState().setDirty(false);
        dataChanged = false;
        removedRows.clear();
    }

    /** A copy of the stored record, entries included, unchanged and marked as coming from the store. */
    public void load(DynamicObject stored) {
        dataEntity = copy(stored);
        dataChanged = false;
        removedRows.clear();
    }

    /** A copy of a stored record (as a load gives it): its key, its values, copies of its entries' rows, a base data
     *  field the referred record as it is stored now. */
    public static DynamicObject copy(DynamicObject stored) {
        DynamicObject row = new DynamicObject(stored.getDynamicObjectType(), stored.getPkValue());
        for (IDataEntityProperty property : stored.getDynamicObjectType().getProperties()) {
            Object value = stored.get(property.getName());
            if (value instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = row.getDynamicObjectCollection(property.getName());
                ((DynamicObjectCollection) value).forEach(entryRow -> rows.add(copy(entryRow)));
            } else if (value != null) {
                Object now = value instanceof DynamicObject && property instanceof kd.bos.entity.property.BasedataProp
                        ? Store.current().reference(property, ((DynamicObject) value).getPkValue()) : null;
                row.set(property.getName(), now != null ? now : value);
            }
        }
        row.getDataEntityState().setDirty(false);
        row.getDataEntityState().setFromDatabase(true);
        return row;
    }

    @Override
    public Object getValue(String propertyName) {
        return dataEntity.get(propertyName);
    }

    /** A base data field given a key loads that record; an unknown key leaves the field empty. */
    @Override
    public void setValue(String propertyName, Object value) {
        setValue(dataEntity.getDynamicObjectType().getProperty(propertyName), dataEntity, value);
    }

    @Override
    public void setValue(IDataEntityProperty property, DynamicObject row, Object value) {
        value = store.reference(property, value);
        Object oldValue = row.get(property.getName());
        if (Objects.equals(oldValue, value)) {
            return;
        }
        row.set(property.getName(), value);
        if (!initializing) {
            dataChanged = true;
            int rowIndex = row == dataEntity ? 0 : getDataEntityType().getAllEntities().keySet().stream()
                    .filter(entry -> !entry.equals(getDataEntityType().getName()))
                    .mapToInt(entry -> getEntryEntity(entry).indexOf(row)).max().orElse(-1);
            view.propertyChanged(property, new ChangeData(rowIndex, row, oldValue, value));
        }
    }

    @Override
    public void setValue(String propertyName, Object value, int rowIndex) {
        for (Map.Entry<String, kd.bos.entity.EntityType> entry : getDataEntityType().getAllEntities().entrySet()) {
            if (entry.getValue() != getDataEntityType() && entry.getValue().getProperties().get(propertyName) != null) {
                setValue(entry.getValue().getProperty(propertyName), getEntryEntity(entry.getKey()).get(rowIndex), value);
                return;
            }
        }
        setValue(propertyName, value);
    }

    @Override
    public DynamicObject getDataEntity(boolean includeEntryData) {
        return dataEntity;
    }

    @Override
    public IDataEntityProperty getProperty(String propertyName) {
        IDataEntityProperty property = dataEntity.getDynamicObjectType().getProperties().get(propertyName);
        for (kd.bos.entity.EntityType entry : getDataEntityType().getAllEntities().values()) {
            property = property != null ? property : entry.getProperties().get(propertyName);
        }
        return property;
    }

    @Override
    public void beginInit() {
        initializing = true;
    }

    @Override
    public void endInit() {
        initializing = false;
    }

    @Override
    public void updateCache() {
    }

    @Override
    public int getEntryRowCount(String entryKey) {
        return getEntryEntity(entryKey).size();
    }

    /** The row focused in the entry's grid (the first where the form has no grid or none is focused). */
    @Override
    public int getEntryCurrentRowIndex(String entryKey) {
        kd.bos.form.control.Control grid = view.getControl(entryKey);
        return grid instanceof kd.bos.form.control.AbstractGrid && ((kd.bos.form.control.AbstractGrid) grid).getFocusRow() >= 0
                ? ((kd.bos.form.control.AbstractGrid) grid).getFocusRow() : 0;
    }

    @Override
    public int[] batchCreateNewEntryRow(String entryKey, int rowCount) {
        kd.bos.dataentity.entity.DynamicObjectCollection rows = getEntryEntity(entryKey);
        int[] indexes = new int[rowCount];
        for (int i = 0; i < rowCount; i++) {
            indexes[i] = rows.size();
            rows.add(new DynamicObject(rows.getDynamicObjectType()));
        }
        return indexes;
    }

    /** Removes the row; outside beginInit/endInit the data has changed and its entity state has removed items. */
    @Override
    public void deleteEntryRow(String entryKey, int rowIndex) {
        getEntryEntity(entryKey).remove(rowIndex);
        if (!initializing) {
            dataChanged = true;
            dataEntity.getDataEntityState().setRemovedItems(true);
            removedRows.add(getDataEntityType().getAllEntities().get(entryKey).getDisplayName().getLocaleValue() + " row " + (rowIndex + 1) + " removed");
        }
    }

    @Override
    public void deleteEntryRows(String entryKey, int[] rowIndexes) {
        for (int i = rowIndexes.length - 1; i >= 0; i--) {
            deleteEntryRow(entryKey, rowIndexes[i]);
        }
    }

    @Override
    public java.util.Map<Object, DynamicObject> loadReferenceDataBatch(kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType type, Object[] pks) {
        java.util.Map<Object, DynamicObject> found = new java.util.HashMap<>();
        for (Object pk : pks) {
            DynamicObject row = store.get(type.getName(), pk);
            if (row != null) {
                found.put(pk, row);
            }
        }
        return found;
    }

    @Override
    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    /** An entry's rows; those of an entry inside an entry's rows: the ones of its parent's current row. */
    @Override
    public DynamicObjectCollection getEntryEntity(String entryName) {
        for (Map.Entry<String, kd.bos.entity.EntityType> parent : getDataEntityType().getAllEntities().entrySet()) {
            if (parent.getValue() != getDataEntityType() && parent.getValue().findProperty(entryName) != null) {
                DynamicObjectCollection parentRows = getEntryEntity(parent.getKey());
                return parentRows.isEmpty() ? new DynamicObjectCollection(getDataEntityType().getAllEntities().get(entryName), null)
                        : parentRows.get(getEntryCurrentRowIndex(parent.getKey())).getDynamicObjectCollection(entryName);
            }
        }
        return dataEntity.getDynamicObjectCollection(entryName);
    }

    /** The form's record gets another type (one a plug-in gave), with no values yet. */
    void setEntityType(MainEntityType type) {
        dataEntity = new DynamicObject(type);
    }

    /** The new record a plug-in made. */
    void setDataEntity(DynamicObject dataEntity) {
        this.dataEntity = dataEntity;
    }

    /** Stores the record (saving it); the form goes on with a copy that is unchanged and comes from the store. */
    void save() {
        store.put(dataEntity);
        load(dataEntity);
    }

    @Override
    public MainEntityType getDataEntityType() {
        return (MainEntityType) dataEntity.getDynamicObjectType();
    }

    @Override
    public void deleteEntryData(String entryKey) {
        getEntryEntity(entryKey).clear();
    }

    /** Adds a row to the entry, marked as added on the form; returns its index. */
    @Override
    public int createNewEntryRow(String entryKey) {
        DynamicObject row = getEntryEntity(entryKey).addNew();
        row.getDataEntityState().setPushChanged(true);
        dataChanged = true;
        view.afterAddRow(entryKey, getEntryEntity(entryKey).size() - 1);
        return getEntryEntity(entryKey).size() - 1;
    }

    @Override
    public boolean getDataChanged() {
        return dataChanged;
    }

    @Override
    public void setDataChanged(boolean changed) {
        dataChanged = changed;
    }

    /** The display names of the changed header fields; then each entry's changed rows with their changed fields, its
     * added rows and its removed rows (numbered as the user saw them). */
    @Override
    public String getChangeDesc() {
        StringJoiner desc = new StringJoiner("; ");
        String header = changedFields(dataEntity);
        if (!header.isEmpty()) {
            desc.add(header);
        }
        getDataEntityType().getAllEntities().forEach((key, entry) -> {
            DynamicObjectCollection rows = entry == getDataEntityType() ? null : getEntryEntity(key);
            for (int i = 0; rows != null && i < rows.size(); i++) {
                String row = entry.getDisplayName().getLocaleValue() + " row " + (i + 1);
                if (rows.get(i).getDataEntityState().isPushChanged()) {
                    desc.add(row + " added");
                } else if (!changedFields(rows.get(i)).isEmpty()) {
                    desc.add(row + ": " + changedFields(rows.get(i)));
                }
            }
        });
        removedRows.forEach(desc::add);
        return desc.toString();
    }

    private static String changedFields(DynamicObject row) {
        StringJoiner fields = new StringJoiner(", ");
        row.getDataEntityState().getBizChangedProperties().forEach(property -> fields.add(property.getDisplayName().getLocaleValue()));
        return fields.toString();
    }

    @Override
    public void clearNoDataRow() {
        for (IDataEntityProperty property : dataEntity.getDynamicObjectType().getProperties()) {
            if (dataEntity.get(property.getName()) instanceof DynamicObjectCollection) {
                ((DynamicObjectCollection) dataEntity.get(property.getName())).removeIf(row -> row.getDynamicObjectType()
                    .getProperties().stream().allMatch(field -> row.get(field.getName()) == null || "".equals(row.get(field.getName()))));
            }
        }
    }
}
