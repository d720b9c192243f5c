/* Stand-in of the host platform (low-code business platform API): the members this project calls, plain and in memory. */
package kd.bos.ext.form.control.events;

/** Told when the user picks a point on a map. */
public interface MapSelectListener {
    void select(MapSelectEvent evt);
}
