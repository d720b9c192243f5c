/* Stand-in of the host platform (low-code business platform API): the members this project calls, plain and in memory. */
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;

/** A property (field) of an entity type. */
public interface IDataEntityProperty {
    String getName();

    LocaleString getDisplayName();

    /** Its position in its entity type. */
    int getOrdinal();
}
