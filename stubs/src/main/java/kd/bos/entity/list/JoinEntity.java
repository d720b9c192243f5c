/* Stand-in of the host platform (low-code business platform API): the members this project calls, plain and in memory. */
package kd.bos.entity.list;

/** An entity joined into a query entity: its name, the main entity's foreign key and the join property. */
public class JoinEntity {
    private final String entityName;
    private final String fkProperty;
    private final String property;

    public JoinEntity(String entityName, String fkProperty, String property) {
        this.entityName = entityName;
        this.fkProperty = fkProperty;
        this.property = property;
    }

    public String getEntityName() {
        return entityName;
    }

    public String getFKProperty() {
        return fkProperty;
    }

    public String getProperty() {
        return property;
    }
}
