/*
 * Builds a selection tree for one entity from cached metadata. The entity node gets one child per
 * property except entry properties and id, and each base data property gets three children for its
 * id, number and name. Every node carries a display name, a long name prefixed by the entity name,
 * an alias path and a value type, and only the leaves are flagged as fields. findNode searches
 * such a tree by alias.
 */
package kd.hr.hbp.business.service.labelandreport;

import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LongProp;
import kd.hr.hbp.common.model.complexobj.DataTypeEnum;
import kd.hr.hbp.common.model.complexobj.SelectFieldTreeNode;

/**
 * 实体字段树：实体下为其字段，基础资料字段下为其 id、编码、名称。字段别名为 实体别名.属性[.子属性]。
 */
public class SelectEntityFieldUtil {
    /**
     * Children added under every base data node: the first element becomes the number and alias
     * suffix, the second the display suffix; id is typed long and the others string.
     */
    private static final String[][] BASE_DATA_FIELDS = {{"id", "ID"}, {"number", "编码"}, {"name", "名称"}};

    private SelectEntityFieldUtil() {
    }

    /** 实体的字段树（主实体与关联实体的字段相同） */
    public static SelectFieldTreeNode getEntityFields(String entityNumber, String entityAlias, boolean isMainEntity) {
        // Metadata is read from EntityMetadataCache rather than from the caller.
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityNumber);
        // A null or empty display name falls back to the entity number; the entity node has no
        // value type and is not flagged as a field.
        SelectFieldTreeNode entityNode = node(displayName(entityType.getDisplayName() == null ? null
            : entityType.getDisplayName().getLocaleValue(), entityNumber), entityNumber, entityAlias, entityAlias, null, false);
        // Children prefix this name to their long names. Example: entity E with base data O gives
        // the child long name E.O.ID.
        entityNode.setLongName(entityNode.getName());
        // isMainEntity only sets the complexType tag to main or sub; the fields are the same
        // either way.
        entityNode.setComplexType(isMainEntity ? "main" : "sub");
        for (IDataEntityProperty property : entityType.getProperties()) {
            // Entry properties and the property named id are left out.
            if (property instanceof EntryProp || "id".equals(property.getName())) {
                continue;
            }
            String name = displayName(property.getDisplayName() == null ? null : property.getDisplayName().getLocaleValue(), property.getName());
            String alias = entityAlias + "." + property.getName();
            if (property instanceof BasedataProp) {
                // A base data property becomes a non-field group node with no value type; its
                // children get aliases such as e.org.id, e.org.number and e.org.name.
                SelectFieldTreeNode baseDataNode = node(name, property.getName(), entityAlias, alias, null, false);
                baseDataNode.setComplexType("basedata");
                for (String[] field : BASE_DATA_FIELDS) {
                    SelectFieldTreeNode fieldNode = node(name + "." + field[1], field[0], entityAlias, alias + "." + field[0],
                        "id".equals(field[0]) ? DataTypeEnum.LONG.getDataTypeKey() : DataTypeEnum.STRING.getDataTypeKey(), true);
                    fieldNode.setLongName(entityNode.getName() + "." + fieldNode.getName());
                    baseDataNode.getChildren().add(fieldNode);
                }
                baseDataNode.setLongName(entityNode.getName() + "." + name);
                entityNode.getChildren().add(baseDataNode);
            } else {
                SelectFieldTreeNode fieldNode = node(name, property.getName(), entityAlias, alias, valueType(property), true);
                fieldNode.setLongName(entityNode.getName() + "." + name);
                // Combo properties are tagged enum; other plain fields get a null complex type.
                fieldNode.setComplexType(property instanceof ComboProp ? "enum" : null);
                entityNode.getChildren().add(fieldNode);
            }
        }
        return entityNode;
    }

    /** 实体的字段树；本实现没有另设的HR人员查询字段，showHRPersonQuery 为真时也只给出实体自身的字段 */
    public static SelectFieldTreeNode getEntityFieldsShowHR(boolean showHRPersonQuery, String entityNumber, String entityAlias,
            boolean isMainEntity) {
        return getEntityFields(entityNumber, entityAlias, isMainEntity);
    }

    /** 在树中按字段别名找节点，找到的放入 result */
    public static void findNode(String fieldAlias, SelectFieldTreeNode node, List<SelectFieldTreeNode> result) {
        if (node == null) {
            return;
        }
        // A matching node is collected and its subtree is not searched further; the search is
        // depth first, so matches in separate branches are all collected in tree order, and a null
        // alias matches nothing.
        if (fieldAlias != null && fieldAlias.equals(node.getFieldAlias())) {
            result.add(node);
            return;
        }
        for (SelectFieldTreeNode child : node.getChildren()) {
            findNode(fieldAlias, child, result);
        }
    }

    /** 属性的值类型 */
    public static String valueType(IDataEntityProperty property) {
        // The first matching type wins. Base data counts as long like LongProp, date and datetime
        // both map to datetime, and combo and any unlisted type fall back to string.
        if (property instanceof IntegerProp) {
            return DataTypeEnum.INTEGER.getDataTypeKey();
        } else if (property instanceof LongProp || property instanceof BasedataProp) {
            return DataTypeEnum.LONG.getDataTypeKey();
        } else if (property instanceof DecimalProp) {
            return DataTypeEnum.BIGDECIMAL.getDataTypeKey();
        } else if (property instanceof DateProp || property instanceof DateTimeProp) {
            return DataTypeEnum.DATETIME.getDataTypeKey();
        } else if (property instanceof BooleanProp) {
            return DataTypeEnum.BOOLEAN.getDataTypeKey();
        }
        return DataTypeEnum.STRING.getDataTypeKey();
    }

    /**
     * field is true for the leaf nodes built here and false for the entity and base data nodes.
     */
    private static SelectFieldTreeNode node(String name, String number, String entityAlias, String fieldAlias, String valueType, boolean field) {
        SelectFieldTreeNode node = new SelectFieldTreeNode();
        node.setName(name);
        node.setNumber(number);
        node.setEntityAlias(entityAlias);
        node.setFieldAlias(fieldAlias);
        node.setValueType(valueType);
        node.setField(field);
        return node;
    }

    private static String displayName(String displayName, String number) {
        // Example: a null or empty display name for property age gives age.
        return displayName == null || displayName.isEmpty() ? number : displayName;
    }
}
