/* Stand-in of the host platform (low-code business platform API): the members this project calls, plain and in memory. */
package kd.bos.entity;

import kd.bos.dataentity.metadata.IDataEntityProperty;


/** The type of an entry's rows. */
public class EntryType extends EntityType {
    public EntryType() {
        super(null);
    }

    /** The name extended entities know it by; the stand-in has no extensions. */
    public void setExtendName(String extendName) {
    }

    public EntryType(String name) {
        super(name);
    }

    public void registerSimpleProperty(IDataEntityProperty property) {
        addProperty(property);
    }
}
