/* Stand-in of the host platform (low-code business platform API): the members this project calls, plain and in memory. */
package kd.bos.entity.list.column;

import kd.bos.dataentity.metadata.IDataEntityProperty;

/** The runtime description of a list column, by its key. */
public class ColumnDesc extends AbstractColumnDesc {
    private IDataEntityProperty fieldProp;

    public ColumnDesc(String key) {
        super(key);
    }

    /** The entity's field the column shows, null for a column of no field. */
    public IDataEntityProperty getFieldProp() {
        return fieldProp;
    }

    public void setFieldProp(IDataEntityProperty fieldProp) {
        this.fieldProp = fieldProp;
    }
}
