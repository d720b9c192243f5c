/*
 * Plain bean with five string fields, read and written through paired accessors. Nothing is
 * checked or derived: mapKey and key hold only what the caller set, and every field starts null.
 */
package kd.hr.hbp.formplugin.web.imp;

/**
 * 导入行的一个基础资料字段值：字段、所属实体、引入属性及其值，以及查询缓存的映射key
 */
public class BaseDataElement {

    private String filedName;

    private String entityId;

    private String mapKey;

    private String value;

    private String key;

    public String getFiledName() {
        return filedName;
    }

    public void setFiledName(String filedName) {
        this.filedName = filedName;
    }

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public String getMapKey() {
        return mapKey;
    }

    public void setMapKey(String mapKey) {
        this.mapKey = mapKey;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }
}
