/* Stand-in of the host platform: the data model of an open form, holding one record in memory. */
package host;

import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.MainEntityType;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;

public class DataModel implements IDataModel {
    private final DynamicObject dataEntity;
    private final Store store;
    private final FormView view;

    public DataModel(DynamicObject dataEntity, Store store, FormView view) {
        this.dataEntity = dataEntity;
        this.store = store;
        this.view = view;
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
        view.propertyChanged(property, new ChangeData(0, dataEntity, oldValue, value));
    }

    @Override
    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryName) {
        return dataEntity.getDynamicObjectCollection(entryName);
    }

    void save() {
        store.put(dataEntity);
    }

    @Override
    public MainEntityType getDataEntityType() {
        return (MainEntityType) dataEntity.getDynamicObjectType();
    }
}
