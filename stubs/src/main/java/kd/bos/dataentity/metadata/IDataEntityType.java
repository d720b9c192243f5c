/* Stand-in of the host platform (low-code business platform API): the members this project calls, plain and in memory. */
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

/** An entity type: its name, its properties and the type it belongs to (an entry's bill). */
public interface IDataEntityType extends IMetadata {
    @Override
    String getName();

    DataEntityPropertyCollection getProperties();

    IDataEntityType getParent();
}
