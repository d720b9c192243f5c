/* Stand-in of the host platform (low-code business platform API): the members this project calls, plain and in memory. */
package kd.bos.entity.datamodel.events;

/** Listens to a list control packaging each cell's display value. */
public interface PackageDataListener {
    void packageData(PackageDataEvent e);
}
