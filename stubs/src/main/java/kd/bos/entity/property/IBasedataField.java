/* Stand-in of the host platform (low-code business platform API): the members this project calls, plain and in memory. */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.IDataEntityProperty;

/** A field that refers to base data. */
public interface IBasedataField extends IDataEntityProperty {
    String getBaseEntityId();

    /** The field of the record's org that controls which base data it may use (none unless set). */
    default String getOrgProp() {
        return null;
    }
}
