/* Stand-in of the host platform (low-code business platform API): the members this project calls, plain and in memory. */
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;

/** The data model of a form: an entry's rows can be added with their values in one go. */
public abstract class AbstractFormDataModel implements IDataModel {
    /** Adds a row for each row of the setter, its fields set; returns the new rows' indexes. */
    public int[] batchCreateNewEntryRow(String entryKey, TableValueSetter setter) {
        int[] indexes = batchCreateNewEntryRow(entryKey, setter.getCount());
        for (int i = 0; i < indexes.length; i++) {
            DynamicObject row = getEntryEntity(entryKey).get(indexes[i]);
            for (String field : setter.getFields()) {
                row.set(field, setter.getValue(field, i));
            }
        }
        return indexes;
    }
}
