/* Stand-in of the host platform (low-code business platform API): the members this project calls, plain and in memory. */
package kd.bos.form.control;

/** The grid of a tree entry. */
public class TreeEntryGrid extends EntryGrid {
    public TreeEntryGrid(String key) {
        super(key);
    }
}
