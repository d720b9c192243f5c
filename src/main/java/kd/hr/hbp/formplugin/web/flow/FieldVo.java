/*
 * Holds the three matching objects for one control type: the runtime property, the designer field
 * metadata and the edit control. One instance is cached and shared across every stage of building
 * the popup field.
 */
package kd.hr.hbp.formplugin.web.flow;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.FieldProp;
import kd.bos.form.field.FieldEdit;
import kd.bos.metadata.entity.commonfield.Field;

class FieldVo {
    FieldProp fieldProp;
    Field<? extends DynamicProperty> field;
    FieldEdit fieldEdit;

    public FieldVo(FieldProp fieldProp, Field<? extends DynamicProperty> field, FieldEdit fieldEdit) {
        this.fieldProp = fieldProp;
        this.field = field;
        this.fieldEdit = fieldEdit;
    }

    public FieldProp getFieldProp() {
        return fieldProp;
    }

    public Field<? extends DynamicProperty> getField() {
        return field;
    }

    public FieldEdit getFieldEdit() {
        return fieldEdit;
    }
}
