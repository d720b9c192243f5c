/* Stand-in of the host platform: the data model of an open form, holding one record in memory. */
package host;

import java.util.Map;
import java.util.Objects;
import java.util.StringJoiner;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.property.BillStatusProp;

public class DataModel implements IDataModel {
    private DynamicObject dataEntity;
    private final Store store;
    private final FormView view;
    private boolean dataChanged;

    public DataModel(DynamicObject dataEntity, Store store, FormView view) {
        this.dataEntity = dataEntity;
        this.store = store;
        this.view = view;
    }

    /** A new record: the bill status field takes its default; nothing counts as changed. */
    void createNewData() {
        dataEntity = new DynamicObject(dataEntity.getDynamicObjectType());
        for (IDataEntityProperty property : dataEntity.getDynamicObjectType().getProperties()) {
            if (property instanceof BillStatusProp) {
                dataEntity.set(property.getName(), ((BillStatusProp) property).getDefValue());
            }
        }
        dataEntity.getDataEntityState().setDirty(false);
        dataChanged = false;
    }

    /** A copy of the stored record, entries included, unchanged and marked as coming from the store. */
    void load(DynamicObject stored) {
        dataEntity = copy(stored);
        dataChanged = false;
    }

    private static DynamicObject copy(DynamicObject stored) {
        DynamicObject row = new DynamicObject(stored.getDynamicObjectType());
        for (IDataEntityProperty property : stored.getDynamicObjectType().getProperties()) {
            Object value = stored.get(property.getName());
            if (value instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = row.getDynamicObjectCollection(property.getName());
                ((DynamicObjectCollection) value).forEach(entryRow -> rows.add(copy(entryRow)));
            } else if (value != null) {
                row.set(property.getName(), value);
            }
        }
        row.getDataEntityState().setDirty(false);
        row.getDataEntityState().setFromDatabase(true);
        return row;
    }

    /** Stores the record (saving it); the form goes on with a copy that is unchanged and comes from the store. */
    void save() {
        store.put(dataEntity);
        load(dataEntity);
    }

    @Override
    public Object getValue(String propertyName) {
        return dataEntity.get(propertyName);
    }

    /** A base data field given a key loads that record; an unknown key leaves the field empty. */
    @Override
    public void setValue(String propertyName, Object value) {
        IDataEntityProperty property = dataEntity.getDynamicObjectType().getProperty(propertyName);
        value = store.reference(property, value);
        Object oldValue = dataEntity.get(propertyName);
        if (Objects.equals(oldValue, value)) {
            return;
        }
        dataEntity.set(propertyName, value);
        dataChanged = true;
        view.propertyChanged(property, new ChangeData(0, dataEntity, oldValue, value));
    }

    /** Sets a field of the entry row at that index, in the entry that holds the field. */
    @Override
    public void setValue(String propertyName, Object value, int rowIndex) {
        for (Map.Entry<String, EntityType> entity : getDataEntityType().getAllEntities().entrySet()) {
            if (entity.getValue() != getDataEntityType() && entity.getValue().getProperties().stream()
                    .anyMatch(property -> property.getName().equals(propertyName))) {
                IDataEntityProperty property = entity.getValue().getProperty(propertyName);
                DynamicObject row = getEntryEntity(entity.getKey()).get(rowIndex);
                Object oldValue = row.get(propertyName);
                row.set(propertyName, store.reference(property, value));
                dataChanged = true;
                view.propertyChanged(property, new ChangeData(rowIndex, row, oldValue, row.get(propertyName)));
                return;
            }
        }
        throw new IllegalArgumentException("no entry has the field " + propertyName);
    }

    @Override
    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    @Override
    public MainEntityType getDataEntityType() {
        return (MainEntityType) dataEntity.getDynamicObjectType();
    }

    @Override
    public IDataEntityProperty getProperty(String propertyName) {
        return dataEntity.getDynamicObjectType().getProperties().stream()
                .filter(property -> property.getName().equals(propertyName)).findFirst().orElse(null);
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        return dataEntity.getDynamicObjectCollection(entryKey);
    }

    /** Adds a row to the entry, marked as added on the form; returns its index. */
    @Override
    public int createNewEntryRow(String entryKey) {
        DynamicObject row = new DynamicObject(getDataEntityType().getAllEntities().get(entryKey));
        row.getDataEntityState().setPushChanged(true);
        getEntryEntity(entryKey).add(row);
        dataChanged = true;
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

    /** The display names of the changed header fields. */
    @Override
    public String getChangeDesc() {
        StringJoiner desc = new StringJoiner(", ");
        dataEntity.getDataEntityState().getBizChangedProperties()
                .forEach(property -> desc.add(property.getDisplayName().getLocaleValue()));
        return desc.toString();
    }
}
