/* Stand-in of the host platform (low-code business platform API): the members this project calls, plain and in memory. */
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.MainEntityType;

/** The data of an open form: one record whose field values the form shows and edits. */
public interface IDataModel {
    Object getValue(String propertyName);

    /** Stores the value and raises propertyChanged on the form's plug-ins when it changed. */
    void setValue(String propertyName, Object value);

    DynamicObject getDataEntity();

    DynamicObjectCollection getEntryEntity(String entryName);

    MainEntityType getDataEntityType();
}
