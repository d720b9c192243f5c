/*
 * Describes one node of a field selection tree that can stand for an entity, a basedata item or a
 * field. Nodes nest through the children list to form the tree. Field nodes carry an alias path
 * that begins with their entity's alias, while entity nodes use that alias alone.
 */
package kd.hr.hbp.common.model.complexobj;

import java.util.ArrayList;
import java.util.List;

/**
 * 选择字段树的节点：实体、基础资料或字段。字段别名为 实体别名.属性[.子属性]，实体节点的别名即实体别名。
 */
public class SelectFieldTreeNode {
    private String name;
    private String longName;
    private String number;
    private String entityAlias;
    /**
     * For a field, the alias joins the entity alias, the property and any sub-property with dots:
     * entity alias t1 with property org and sub-property name gives t1.org.name.
     */
    private String fieldAlias;
    private String valueType;
    private String complexType;
    /**
     * field is a boxed Boolean, so it may be null as well as true or false, and unboxing it
     * straight into a condition throws NullPointerException when it is null.
     */
    private Boolean field;
    /**
     * The list starts empty, so a leaf has no children rather than a null list unless setChildren
     * passes null.
     */
    private List<SelectFieldTreeNode> children = new ArrayList<>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLongName() {
        return longName;
    }

    public void setLongName(String longName) {
        this.longName = longName;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getEntityAlias() {
        return entityAlias;
    }

    public void setEntityAlias(String entityAlias) {
        this.entityAlias = entityAlias;
    }

    public String getFieldAlias() {
        return fieldAlias;
    }

    public void setFieldAlias(String fieldAlias) {
        this.fieldAlias = fieldAlias;
    }

    public String getValueType() {
        return valueType;
    }

    public void setValueType(String valueType) {
        this.valueType = valueType;
    }

    public String getComplexType() {
        return complexType;
    }

    public void setComplexType(String complexType) {
        this.complexType = complexType;
    }

    public Boolean getField() {
        return field;
    }

    public void setField(Boolean field) {
        this.field = field;
    }

    public List<SelectFieldTreeNode> getChildren() {
        return children;
    }

    public void setChildren(List<SelectFieldTreeNode> children) {
        this.children = children;
    }
}
