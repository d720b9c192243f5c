/* Stand-in of the host platform (low-code business platform API): the members this project calls, plain and in memory. */
package kd.bos.dataentity.metadata.clr;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;

/** The properties of an entity type in declared order. */
public class DataEntityPropertyCollection extends ArrayList<IDataEntityProperty> {
    private final transient kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType owner;

    public DataEntityPropertyCollection() {
        this(null);
    }

    /** The properties of that type: one added here is registered on the type too. */
    public DataEntityPropertyCollection(kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType owner) {
        this.owner = owner;
    }

    @Override
    public boolean add(IDataEntityProperty property) {
        if (owner != null) {
            owner.addProperty(property);
        }
        return super.add(property);
    }

    public boolean containsKey(String name) {
        return stream().anyMatch(property -> property.getName().equals(name));
    }

    /** The properties holding rows (entries); onlyDynamic is not told apart here. */
    public List<IDataEntityProperty> getCollectionProperties(boolean onlyDynamic) {
        return stream().filter(property -> property instanceof kd.bos.entity.property.EntryProp).collect(java.util.stream.Collectors.toList());
    }

    /** The property of that name; null where none was declared. */
    public IDataEntityProperty get(String name) {
        return stream().filter(property -> property.getName().equals(name)).findFirst().orElse(null);
    }
}
