/* Stand-in of the host platform (low-code business platform API): the members this project calls, plain and in memory. */
package kd.bos.entity.filter;

import kd.bos.dataentity.metadata.IDataEntityProperty;

/** The field a filter column filters on: the base data entity it refers to. */
public class FilterField {
    private final String refEntityId;
    private IDataEntityProperty srcFieldProp;

    public FilterField(String refEntityId) {
        this.refEntityId = refEntityId;
    }

    public String getRefEntityId() {
        return refEntityId;
    }

    /** The list entity's field the column filters on. */
    public IDataEntityProperty getSrcFieldProp() {
        return srcFieldProp;
    }

    public void setSrcFieldProp(IDataEntityProperty srcFieldProp) {
        this.srcFieldProp = srcFieldProp;
    }
}
