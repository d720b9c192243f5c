/* Stand-in of the host platform (low-code business platform API): the members this project calls, plain and in memory. */
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.property.BasedataProp;

/** The data model of a form: an entry's rows can be added with their values in one go. */
public abstract class AbstractFormDataModel implements IDataModel {
    /** Adds a row for each row of the setter, its fields set (a base data field given a key holds that record); returns
     *  the new rows' indexes. */
    public int[] batchCreateNewEntryRow(String entryKey, TableValueSetter setter) {
        int[] indexes = batchCreateNewEntryRow(entryKey, setter.getCount());
        for (int i = 0; i < indexes.length; i++) {
            DynamicObject row = getEntryEntity(entryKey).get(indexes[i]);
            for (String field : setter.getFields()) {
                Object value = setter.getValue(field, i);
                if (row.getDynamicObjectType().findProperty(field) instanceof BasedataProp && value != null && !(value instanceof DynamicObject)) {
                    value = loadReferenceDataBatch(((BasedataProp) row.getDynamicObjectType().findProperty(field)).getDynamicComplexPropertyType(),
                            new Object[] {value}).get(value);
                }
                row.set(field, value);
            }
        }
        return indexes;
    }
}
