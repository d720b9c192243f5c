/* Stand-in of the host platform (low-code business platform API): the members this project calls, plain and in memory. */
package kd.bos.metadata.entity.commonfield;

import kd.bos.dataentity.entity.LocaleString;

/** An option of a drop-down field's design: its place, name, value and image. */
public class ComboItem {
    public ComboItem(int seq, LocaleString caption, String value, String imageKey) {
    }
}
