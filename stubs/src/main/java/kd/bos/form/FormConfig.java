/* Stand-in of the host platform (low-code business platform API): the members this project calls, plain and in memory. */
package kd.bos.form;

import kd.bos.dataentity.entity.LocaleString;

/** A form's settings: its caption. */
public class FormConfig {
    private final LocaleString caption;
    private String bizAppNumber;
    private String entityTypeId;

    public FormConfig(LocaleString caption) {
        this.caption = caption;
    }

    public FormConfig(LocaleString caption, String entityTypeId) {
        this.caption = caption;
        this.entityTypeId = entityTypeId;
    }

    /** The number of the entity the form edits. */
    /** The list form an F7 of the entity opens. */
    public String getF7ListFormId() {
        return "bos_listf7";
    }

    public String getEntityTypeId() {
        return entityTypeId;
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
