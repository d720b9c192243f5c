/* Stand-in of the host platform (low-code business platform API): the members this project calls, plain and in memory. */
package kd.bos.form;

import kd.bos.entity.EntityMetadataCache;

/** Form metadata: a form edits the entity of its own number, and its caption is that entity's display name. */
public class FormMetadataCache {
    private FormMetadataCache() {
    }

    public static FormConfig getFormConfig(String formId) {
        return new FormConfig(EntityMetadataCache.getDataEntityType(formId).getDisplayName(), formId);
    }
}
