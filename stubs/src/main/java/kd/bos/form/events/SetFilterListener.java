/* Stand-in of the host platform (low-code business platform API): the members this project calls, plain and in memory. */
package kd.bos.form.events;

/** Listens to a list control gathering its filters. */
public interface SetFilterListener {
    void setFilter(SetFilterEvent event);
}
