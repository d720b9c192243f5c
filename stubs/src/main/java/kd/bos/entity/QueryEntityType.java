/* Stand-in of the host platform (low-code business platform API): the members this project calls, plain and in memory. */
package kd.bos.entity;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.list.JoinEntity;
import kd.bos.entity.mulentities.QuerySelectField;
import kd.bos.servicehelper.MetadataServiceHelper;

/** A query entity: a main entity with joined entities and the selected fields. */
public class QueryEntityType extends MainEntityType {
    private final String entityName;
    private final List<JoinEntity> joinEntitys = new ArrayList<>();
    private final List<QuerySelectField> selectFields = new ArrayList<>();
    private String nameProperty;
    private String numberProperty;

    public QueryEntityType(String name, String entityName) {
        super(name);
        this.entityName = entityName;
    }

    public String getEntityName() {
        return entityName;
    }

    /** The entity whose form edits a row: the main entity. */
    public String getEditEntityName() {
        return entityName;
    }

    /** The fields that hold a row's name and number; null where the query entity names none. */
    public String getNameProperty() {
        return nameProperty;
    }

    public void setNameProperty(String nameProperty) {
        this.nameProperty = nameProperty;
    }

    public String getNumberProperty() {
        return numberProperty;
    }

    public void setNumberProperty(String numberProperty) {
        this.numberProperty = numberProperty;
    }

    public MainEntityType getMainEntityType() {
        return MetadataServiceHelper.getDataEntityType(entityName);
    }

    public List<JoinEntity> getJoinEntitys() {
        return joinEntitys;
    }

    public List<QuerySelectField> getSelectFields() {
        return selectFields;
    }
}
