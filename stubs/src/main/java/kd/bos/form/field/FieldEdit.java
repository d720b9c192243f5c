/* Stand-in of the host platform (low-code business platform API): the members this project calls, plain and in memory. */
package kd.bos.form.field;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.control.Control;

/** The edit control of a field, with its caption. */
public class FieldEdit extends Control {
    private String entryKey;
    private LocaleString caption;

    public FieldEdit(String key) {
        super(key);
    }

    public LocaleString getCaption() {
        return caption;
    }

    public void setCaption(LocaleString caption) {
        this.caption = caption;
    }

    /** A field edit a plug-in makes; its key is set later. */
    public FieldEdit() {
        super(null);
    }

    public void setEntryKey(String entryKey) {
        this.entryKey = entryKey;
    }
}
