/* Stand-in of the host platform (low-code business platform API): the members this project calls, plain and in memory. */
package kd.bos.dataentity.metadata;

/** A named piece of metadata. */
public interface IMetadata {
    String getName();
}
