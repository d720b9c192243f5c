/* Stand-in of the host platform (low-code business platform API): the members this project calls, plain and in memory. */
package kd.bos.form;

import kd.bos.dataentity.entity.LocaleString;

/** A form's settings: its caption. */
public class FormConfig {
    private final LocaleString caption;
    private String bizAppNumber;

    public FormConfig(LocaleString caption) {
        this.caption = caption;
    }

    public LocaleString getCaption() {
        return caption;
    }

    /** The app the form belongs to. */
    public String getBizAppNumber() {
        return bizAppNumber;
    }

    public void setBizAppNumber(String bizAppNumber) {
        this.bizAppNumber = bizAppNumber;
    }

    public ShowType getViewShowType() {
        return ShowType.Modal;
    }
}
