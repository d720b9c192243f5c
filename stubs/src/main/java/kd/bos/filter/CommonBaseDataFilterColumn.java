/* Stand-in of the host platform (low-code business platform API): the members this project calls, plain and in memory. */
package kd.bos.filter;

import kd.bos.entity.EntityType;
import kd.bos.entity.filter.FilterField;

/** A list's filter column on a base data field: its choices are a selection list of that base data. */
public class CommonBaseDataFilterColumn {
    private final String fieldName;
    private EntityType entityType;
    private FilterField filterField;

    public CommonBaseDataFilterColumn(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getFieldName() {
        return fieldName;
    }

    /** A column of the list of that entity, on the field. */
    public CommonBaseDataFilterColumn(String fieldName, EntityType entityType, FilterField filterField) {
        this(fieldName);
        this.entityType = entityType;
        this.filterField = filterField;
    }

    public EntityType getEntityType() {
        return entityType;
    }

    public FilterField getFilterField() {
        return filterField;
    }
}
