/* Stand-in of the host platform (low-code business platform API): the members this project calls, plain and in memory. */
package kd.bos.entity;

/** The type of a sub-entry's rows (an entry inside an entry row). */
public class SubEntryType extends EntryType {
    public SubEntryType(String name) {
        super(name);
    }
}
