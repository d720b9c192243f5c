/* Stand-in of the host platform (low-code business platform API): the members this project calls, plain and in memory. */
package kd.bos.filter;

import kd.bos.dataentity.entity.LocaleString;
import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.filter.FilterField;
import kd.bos.form.field.ComboItem;

/** A common filter column: the values it offers (combo items) and the field it filters on. */
public class CommonFilterColumn extends FilterColumn {
    private final FilterField filterField;
    private List<ComboItem> comboItems = new ArrayList<>();
    private LocaleString caption;
    private boolean multi;
    private List<Object> defaultValues = new ArrayList<>();
    private boolean mustInput;
    private boolean custom;

    public CommonFilterColumn(String fieldName, String refEntityId) {
        super(fieldName);
        this.filterField = new FilterField(refEntityId);
    }

    public List<Object> getDefaultValues() {
        return defaultValues;
    }

    public void setDefaultValues(List<Object> defaultValues) {
        this.defaultValues = defaultValues;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }

    public void setCustom(boolean custom) {
        this.custom = custom;
    }

    public FilterField getFilterField() {
        return filterField;
    }

    public List<ComboItem> getComboItems() {
        return comboItems;
    }

    public void setComboItems(List<ComboItem> comboItems) {
        this.comboItems = comboItems;
    }

    public CommonFilterColumn() {
        this(null, null);
    }

    public void setKey(String key) {
        setFieldName(key);
    }

    public void setCaption(LocaleString caption) {
        this.caption = caption;
    }

    public LocaleString getCaption() {
        return caption;
    }

    public void setType(String type) {
        // the stand-in filters every column as text
    }

    public void setMulti(boolean multi) {
        this.multi = multi;
    }
}
