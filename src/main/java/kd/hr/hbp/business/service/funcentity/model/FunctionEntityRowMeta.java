/*
 * Holds the column names the entity data set uses for each cloud, app and entity value, and maps
 * those names to list entity properties through EntityFieldProperty annotations on the fields.
 * Both lookup methods walk the annotated fields by reflection and count only fields whose alias
 * has been set. Their answers therefore depend on which setters were called beforehand.
 */
package kd.hr.hbp.business.service.funcentity.model;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.hr.hbp.business.service.funcentity.annotation.EntityFieldProperty;

/**
 * 职能业务实体数据集的行字段名（别名），各注明对应的列表实体属性
 */
public class FunctionEntityRowMeta {
    @EntityFieldProperty("bizcloud")
    private String cloudIdAlias;
    @EntityFieldProperty("bizcloud.name")
    private String cloudNameAlias;
    /**
     * Without an annotation, the cloud index column never appears in the property map and matches
     * no property lookup.
     */
    private String cloudIndexAlias;
    @EntityFieldProperty("bizapp")
    private String appIdAlias;
    @EntityFieldProperty("bizapp.name")
    private String appNameAlias;
    @EntityFieldProperty("industry")
    private String appIndustryNameAlias;
    @EntityFieldProperty("id")
    private String entityIdAlias;
    @EntityFieldProperty("number")
    private String entityNumberAlias;
    @EntityFieldProperty("name")
    private String entityNameAlias;

    public String getCloudIdAlias() {
        return cloudIdAlias;
    }

    public void setCloudIdAlias(String cloudIdAlias) {
        this.cloudIdAlias = cloudIdAlias;
    }

    public String getCloudNameAlias() {
        return cloudNameAlias;
    }

    public void setCloudNameAlias(String cloudNameAlias) {
        this.cloudNameAlias = cloudNameAlias;
    }

    public String getCloudIndexAlias() {
        return cloudIndexAlias;
    }

    public void setCloudIndexAlias(String cloudIndexAlias) {
        this.cloudIndexAlias = cloudIndexAlias;
    }

    public String getAppIdAlias() {
        return appIdAlias;
    }

    public void setAppIdAlias(String appIdAlias) {
        this.appIdAlias = appIdAlias;
    }

    public String getAppNameAlias() {
        return appNameAlias;
    }

    public void setAppNameAlias(String appNameAlias) {
        this.appNameAlias = appNameAlias;
    }

    public String getAppIndustryNameAlias() {
        return appIndustryNameAlias;
    }

    public void setAppIndustryNameAlias(String appIndustryNameAlias) {
        this.appIndustryNameAlias = appIndustryNameAlias;
    }

    public String getEntityIdAlias() {
        return entityIdAlias;
    }

    public void setEntityIdAlias(String entityIdAlias) {
        this.entityIdAlias = entityIdAlias;
    }

    public String getEntityNumberAlias() {
        return entityNumberAlias;
    }

    public void setEntityNumberAlias(String entityNumberAlias) {
        this.entityNumberAlias = entityNumberAlias;
    }

    public String getEntityNameAlias() {
        return entityNameAlias;
    }

    public void setEntityNameAlias(String entityNameAlias) {
        this.entityNameAlias = entityNameAlias;
    }

    /** 行字段名 → 其对应的列表实体属性 */
    public Map<String, String[]> getFieldNameToEntityFieldPropertyMap() {
        // Entries follow getDeclaredFields order, which Java does not promise to be declaration
        // order; two fields set to the same alias leave only the later one in the map.
        Map<String, String[]> map = new LinkedHashMap<>(16);
        forEachAnnotated((rowFieldName, properties) -> map.put(rowFieldName, properties));
        return map;
    }

    /** 列表实体属性对应的行字段名，没有时为 null */
    public String getEntityFieldPropertyToRowFieldName(String entityFieldProperty) {
        // The one-element array lets the lambda record a match, and the null check keeps the first
        // field found. Example: after setEntityNameAlias("n"), the property "name" gives "n",
        // while "bizapp.name" gives null if appNameAlias is unset.
        String[] found = new String[1];
        forEachAnnotated((rowFieldName, properties) -> {
            for (String property : properties) {
                if (found[0] == null && property.equals(entityFieldProperty)) {
                    found[0] = rowFieldName;
                }
            }
        });
        return found[0];
    }

    private void forEachAnnotated(java.util.function.BiConsumer<String, String[]> consumer) {
        // Only fields declared on this class itself are read.
        for (Field field : FunctionEntityRowMeta.class.getDeclaredFields()) {
            EntityFieldProperty annotation = field.getAnnotation(EntityFieldProperty.class);
            // Static fields are skipped because they hold no per-instance alias.
            if (annotation == null || Modifier.isStatic(field.getModifiers())) {
                continue;
            }
            try {
                // The reflective read runs inside this class, so its private fields are readable
                // without setAccessible; unset aliases read as null and are skipped.
                Object rowFieldName = field.get(this);
                if (rowFieldName != null) {
                    consumer.accept((String) rowFieldName, annotation.value());
                }
            } catch (IllegalAccessException e) {
                // The checked exception is rethrown unchecked, so the lambda-based callers need
                // not declare it.
                throw new IllegalStateException(e);
            }
        }
    }
}
