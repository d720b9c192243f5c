/* Stand-in of the host platform (low-code business platform API): the members this project calls, plain and in memory. */
package kd.bos.form;

import kd.bos.dataentity.entity.LocaleString;

/** The configuration of a form: its caption and the entity it edits. */
public class FormConfig {
    private final LocaleString caption;
    private final String entityTypeId;

    public FormConfig(LocaleString caption, String entityTypeId) {
        this.caption = caption;
        this.entityTypeId = entityTypeId;
    }

    public LocaleString getCaption() {
        return caption;
    }

    public String getEntityTypeId() {
        return entityTypeId;
    }
}
