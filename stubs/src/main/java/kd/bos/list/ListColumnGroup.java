/* Stand-in of the host platform (low-code business platform API): the members this project calls, plain and in memory. */
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.container.Container;

/** A group of list columns under one caption. */
public class ListColumnGroup extends Container {
    private LocaleString name;
    private String parentViewKey;
    private int visible;
    private final List<ListColumn> items = new ArrayList<>();

    public ListColumnGroup() {
        super(null);
    }

    public LocaleString getName() {
        return name;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }

    public void setParentViewKey(String parentViewKey) {
        this.parentViewKey = parentViewKey;
    }

    public void setVisible(int visible) {
        this.visible = visible;
    }

    /** The columns of the group. */
    @Override
    @SuppressWarnings({"unchecked", "rawtypes"})
    public List getItems() {
        return items;
    }
}
