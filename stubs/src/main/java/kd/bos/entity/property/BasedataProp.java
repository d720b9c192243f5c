/* Stand-in of the host platform (low-code business platform API): the members this project calls, plain and in memory. */
package kd.bos.entity.property;

import host.Store;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/** A field that refers to a record of another (base data) entity. */
public class BasedataProp extends DynamicProperty implements IBasedataField {
    private final String baseEntityId;
    private boolean mustInput;
    private String orgProp;

    public BasedataProp(String name, String baseEntityId) {
        super(name);
        this.baseEntityId = baseEntityId;
    }

    public boolean isMustInput() {
        return mustInput;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }

    @Override
    public String getOrgProp() {
        return orgProp;
    }

    public void setOrgProp(String orgProp) {
        this.orgProp = orgProp;
    }

    /** The type of the records it refers to. */
    public IDataEntityType getComplexType() {
        return getDynamicComplexPropertyType();
    }

    public DynamicObjectType getDynamicComplexPropertyType() {
        return Store.current().type(baseEntityId);
    }

    /** The property holding the referenced id: the stand-in's is the field itself, on its entity. */
    public IDataEntityProperty getRefIdProp() {
        return this;
    }

    @Override
    public Class<?> getPropertyType() {
        return kd.bos.dataentity.entity.DynamicObject.class;
    }
}
