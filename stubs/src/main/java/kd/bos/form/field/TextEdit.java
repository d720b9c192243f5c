/* Stand-in of the host platform (low-code business platform API): the members this project calls, plain and in memory. */
package kd.bos.form.field;

import kd.bos.form.control.events.ClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;

/** The edit control of a text field; a click on it goes to the plug-ins that listen to it. */
public class TextEdit extends FieldEdit {
    public TextEdit(String key) {
        super(key);
    }

    public TextEdit() {
    }

    public void addClickListener(ClickListener listener) {
        ((AbstractFormPlugin) listener).addClickListeners(getKey());
    }

    /** The entry whose rows hold the field; null for a field of the head. */
    public String getEntryKey() {
        return getModel().getDataEntityType().getAllEntities().entrySet().stream()
                .filter(entry -> entry.getValue() != getModel().getDataEntityType() && entry.getValue().getProperties().get(getKey()) != null)
                .map(java.util.Map.Entry::getKey).findFirst().orElse(null);
    }
}
