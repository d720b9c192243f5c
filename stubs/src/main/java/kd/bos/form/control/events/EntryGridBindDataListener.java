/* Stand-in of the host platform (low-code business platform API): the members this project calls, plain and in memory. */
package kd.bos.form.control.events;

/** Listens to an entry grid binding its rows. */
public interface EntryGridBindDataListener {
    void entryGridBindData(EntryGridBindDataEvent e);
}
