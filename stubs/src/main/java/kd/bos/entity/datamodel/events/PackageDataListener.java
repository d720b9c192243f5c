/* Stand-in of the host platform (low-code business platform API): the members this project calls, plain and in memory. */
package kd.bos.entity.datamodel.events;

/** Told of each list cell before it is shown; may change the value shown. */
public interface PackageDataListener {
    void packageData(PackageDataEvent event);
}
