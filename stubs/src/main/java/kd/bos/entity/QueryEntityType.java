/* Stand-in of the host platform (low-code business platform API): the members this project calls, plain and in memory. */
package kd.bos.entity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import host.Database;
import host.Store;
import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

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

    /** The types of the joined entities. */
    public List<MainEntityType> getAllJoinEntityType() {
        List<MainEntityType> types = new ArrayList<>();
        joinEntitys.forEach(join -> types.add(MetadataServiceHelper.getDataEntityType(join.getEntityName())));
        return types;
    }

    /** The main entity's fields by name and each joined entity's fields as "entity.field". */
    @Override
    public Map<String, kd.bos.dataentity.metadata.IDataEntityProperty> getAllFields() {
        Map<String, kd.bos.dataentity.metadata.IDataEntityProperty> fields = new java.util.LinkedHashMap<>(getMainEntityType().getAllFields());
        getAllJoinEntityType().forEach(join -> join.getAllFields().forEach((name, field) -> fields.put(join.getName() + "." + name, field)));
        return fields;
    }

    public List<JoinEntity> getJoinEntitys() {
        return joinEntitys;
    }

    public List<QuerySelectField> getSelectFields() {
        return selectFields;
    }

    /**
     * The main entity's records that the filters select, each as the selected fields: a main field by its name,
     * a joined entity's field as "entity.field". A joined record is the one the main record's foreign key refers to
     * (when the join property is that key), else the first whose join property refers to the main record.
     */
    public DataSet getQueryDataSet(String selectFields, QFilter[] filters, String orderBys) {
        String[] fields = selectFields.split(",");
        List<Map<String, Object>> rows = new ArrayList<>();
        for (DynamicObject main : Store.current().query(entityName, filters)) {
            Map<String, Object> row = new HashMap<>();
            for (String field : fields) {
                int dot = field.indexOf('.');
                String joinName = dot < 0 ? null : field.substring(0, dot);
                JoinEntity join = joinEntitys.stream().filter(entity -> entity.getEntityName().equals(joinName)).findFirst().orElse(null);
                DynamicObject source = join == null ? main : joined(main, join);
                row.put(field, source == null ? null : Store.valueAt(source, join == null ? field : field.substring(dot + 1)));
            }
            rows.add(row);
        }
        return Database.dataSet(rows, fields);
    }

    private DynamicObject joined(DynamicObject main, JoinEntity join) {
        if (join.getFKProperty().equals(join.getProperty())) {
            Object key = Store.valueAt(main, join.getFKProperty());
            return key == null ? null : Store.current().get(join.getEntityName(), key);
        }
        return Store.current().query(join.getEntityName(), new QFilter[]{new QFilter(join.getProperty(), "=", main.get(join.getFKProperty()))})
                .stream().findFirst().orElse(null);
    }
}
