/* Stand-in of the host platform (low-code business platform API): the members this project calls, plain and in memory. */
package kd.bos.entity.property;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.ValueMapItem;

/** A drop-down field: its options (value and name). */
public class ComboProp extends FieldProp {
    private final List<ValueMapItem> comboItems = new ArrayList<>();

    public ComboProp(String name) {
        super(name);
    }

    public ComboProp() {
        super(null);
    }

    public List<ValueMapItem> getComboItems() {
        return comboItems;
    }

    public void setComboItems(List<ValueMapItem> items) {
        comboItems.clear();
        comboItems.addAll(items);
    }

    /** The display name of the option with that value; null where none has it. */
    public String getItemByName(String value) {
        return comboItems.stream().filter(item -> item.getValue().equals(value)).map(item -> item.getName().getLocaleValue()).findFirst().orElse(null);
    }
}
