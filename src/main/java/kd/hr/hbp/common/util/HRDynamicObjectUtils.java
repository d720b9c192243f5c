/*
 * Copies one DynamicObject into another by walking the properties of the source type. Plain values
 * are assigned directly, and each entry collection is copied by recursing row by row into new
 * target rows.
 */
package kd.hr.hbp.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.EntryProp;

/**
 * 动态对象工具类
 */
public class HRDynamicObjectUtils {

    private HRDynamicObjectUtils() {
    }

    /** 复制源对象的字段值到目标对象，分录逐行复制为目标的新行 */
    public static void copy(DynamicObject source, DynamicObject target) {
        for (IDataEntityProperty property : source.getDynamicObjectType().getProperties()) {
            String name = property.getName();
            // Entry rows are appended to the target's collection, not replaced. A target that
            // already has rows keeps them, and the copied rows are added after them.
            if (property instanceof EntryProp) {
                DynamicObjectCollection targetRows = target.getDynamicObjectCollection(name);
                for (DynamicObject row : source.getDynamicObjectCollection(name)) {
                    DynamicObject targetRow = targetRows.addNew();
                    copy(row, targetRow);
                }
            } else {
                target.set(name, source.get(name));
            }
        }
    }
}
