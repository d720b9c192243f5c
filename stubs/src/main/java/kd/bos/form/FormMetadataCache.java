/* Stand-in of the host platform (low-code business platform API): the members this project calls, plain and in memory. */
package kd.bos.form;

import kd.bos.dataentity.entity.LocaleString;

/** Form configurations by form id; the stand-in makes one for any form, captioned with its id. */
public class FormMetadataCache {
    private FormMetadataCache() {
    }

    public static FormConfig getFormConfig(String formId) {
        FormConfig config = new FormConfig();
        config.setCaption(new LocaleString(formId));
        return config;
    }

    public static FormConfig getListFormConfig(String formId) {
        return getFormConfig(formId);
    }
}
