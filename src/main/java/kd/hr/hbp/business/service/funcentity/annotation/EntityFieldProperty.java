/*
 * Runtime field annotation listing the list entity properties a row field maps to; it is read by
 * reflection when aliases are matched to properties.
 */
package kd.hr.hbp.business.service.funcentity.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 行字段对应的列表实体属性（基础资料的子属性写作 属性.子属性）
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface EntityFieldProperty {
    String[] value();
}
