/* Stand-in of the host platform (low-code business platform API): the members this project calls, plain and in memory. */
package kd.bos.dataentity.metadata;

/** A property holding a plain value (the primary key among them). */
public interface ISimpleProperty extends IDataEntityProperty {
}
