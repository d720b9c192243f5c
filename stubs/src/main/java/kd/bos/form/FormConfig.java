/* Stand-in of the host platform (low-code business platform API): the members this project calls, plain and in memory. */
package kd.bos.form;

import kd.bos.dataentity.entity.LocaleString;

/** The configuration of a form: its app, caption and how its detail view opens. */
public class FormConfig {
    private String bizAppNumber;
    private LocaleString caption;
    private ShowType viewShowType = ShowType.Modal;

    public String getBizAppNumber() {
        return bizAppNumber;
    }

    public void setBizAppNumber(String bizAppNumber) {
        this.bizAppNumber = bizAppNumber;
    }

    public LocaleString getCaption() {
        return caption;
    }

    public void setCaption(LocaleString caption) {
        this.caption = caption;
    }

    public ShowType getViewShowType() {
        return viewShowType;
    }
}
