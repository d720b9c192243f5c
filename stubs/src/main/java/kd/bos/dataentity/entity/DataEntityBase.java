/* Stand-in of the host platform (low-code business platform API): the members this project calls, plain and in memory. */
package kd.bos.dataentity.entity;

/** A data record with a primary key. */
public abstract class DataEntityBase {
    public abstract Object getPkValue();
}
