/* Stand-in of the host platform (low-code business platform API): the members this project calls, plain and in memory. */
package kd.bos.form.cardentry;

import kd.bos.form.control.EntryGrid;

/** An entry shown as cards; rows are clicked and selected as in a grid. */
public class CardEntry extends EntryGrid {
    public CardEntry(String key) {
        super(key);
    }
}
