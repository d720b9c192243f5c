/* Stand-in of the host platform (low-code business platform API): the members this project calls, plain and in memory. */
package kd.bos.entity.property;

/** A field that refers to base data. */
public interface IBasedataField {
    String getBaseEntityId();
}
