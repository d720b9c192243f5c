/* Stand-in of the host platform (low-code business platform API): the members this project calls, plain and in memory. */
package kd.bos.form.field;

import kd.bos.dataentity.entity.LocaleString;

/** A value offered by a combo or a filter column: its caption and value. */
public class ComboItem {
    private LocaleString caption;
    private String value;

    public LocaleString getCaption() {
        return caption;
    }

    public void setCaption(LocaleString caption) {
        this.caption = caption;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    /** The caption, as the user sees the item. */
    @Override
    public String toString() {
        return caption == null ? value : caption.getLocaleValue();
    }
}
