/* Stand-in of the host platform (low-code business platform API): the members this project calls, plain and in memory. */
package kd.bos.dataentity.metadata;

/** A property stored in a column: its alias is the column name. */
public interface ISimpleProperty extends IDataEntityProperty {
    String getAlias();

    /** The column's database type (java.sql.Types); the stand-in's keys are BIGINT. */
    default int getDbType() {
        return java.sql.Types.BIGINT;
    }
}
