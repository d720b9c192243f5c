/* Stand-in of the host platform (low-code business platform API): the members this project calls, plain and in memory. */
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;

/** A property (field) of an entity type. */
public interface IDataEntityProperty extends IMetadata {
    @Override
    String getName();

    LocaleString getDisplayName();

    /** The entity type (or entry type) that declares it. */
    IDataEntityType getParent();

    /** Its position among its type's properties. */
    int getOrdinal();

    /** The Java type of its values: a text unless the property says otherwise. */
    default Class<?> getPropertyType() {
        return String.class;
    }
}
