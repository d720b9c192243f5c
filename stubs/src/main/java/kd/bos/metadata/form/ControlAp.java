/* Stand-in of the host platform (low-code business platform API): the members this project calls, plain and in memory. */
package kd.bos.metadata.form;

import kd.bos.dataentity.entity.LocaleString;

/** The design of a control in a form's metadata: its key, id and the id of its parent. */
public class ControlAp<T> {
    private final String key;
    private final String parentId;
    private LocaleString name;

    public ControlAp(String key, String parentId) {
        this.key = key;
        this.parentId = parentId;
    }

    public String getKey() {
        return key;
    }

    /** The stand-in's control id is its key. */
    public String getId() {
        return key;
    }

    public String getParentId() {
        return parentId;
    }

    public LocaleString getName() {
        return name;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }
}
