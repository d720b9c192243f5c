/* Stand-in of the host platform (low-code business platform API): the members this project calls, plain and in memory. */
package kd.bos.dataentity.metadata;

/** An entity type as its properties see it. */
public interface IDataEntityType {
    String getName();
}
