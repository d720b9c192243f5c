/* Stand-in of the host platform (low-code business platform API): the members this project calls, plain and in memory. */
package kd.bos.metadata.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.field.FieldEdit;
import kd.bos.metadata.form.ControlAp;

/** The design of an entry grid on a form, with its field columns. */
public class EntryAp extends ControlAp<EntryAp> {
    private final List<EntryFieldAp> items = new ArrayList<>();

    public EntryAp() {
    }

    public EntryAp(String key, String parentId) {
        super(key, parentId);
    }

    private kd.bos.metadata.entity.EntryEntity entry;

    public void setEntry(kd.bos.metadata.entity.EntryEntity entry) {
        this.entry = entry;
    }

    /** Layout settings drawn by the client: row numbers, pager style, toolbar place. */
    public void setShowSeq(boolean showSeq) {
    }

    public void setPageType(String pageType) {
    }

    public void setToolbarLocation(String toolbarLocation) {
    }

    public List<EntryFieldAp> getItems() {
        return items;
    }

    /** The grid's metadata with its "columns", one per field. */
    @Override
    public Map<String, Object> createControl() {
        Map<String, Object> control = super.createControl();
        List<Map<String, Object>> columns = new ArrayList<>();
        items.forEach(item -> columns.add(item.createControl()));
        control.put("columns", columns);
        return control;
    }

    /** A container holding a field edit per column. */
    @Override
    public Control buildRuntimeControl() {
        Container container = new Container(getKey());
        items.forEach(item -> container.getItems().add(new FieldEdit(item.getKey())));
        return container;
    }
}
