/* Stand-in of the host platform (low-code business platform API): the members this project calls, plain and in memory. */
package kd.bos.dataentity.metadata;

/** A property stored in a column: its alias is the column name. */
public interface ISimpleProperty extends IDataEntityProperty {
    String getAlias();
}
