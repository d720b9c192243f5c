/* Stand-in of the host platform (low-code business platform API): the members this project calls, plain and in memory. */
package kd.bos.entity;

/** The entity type of base data: records with a name and a number. */
public class BasedataEntityType extends BillEntityType {
    public BasedataEntityType(String name) {
        super(name);
    }

    /** The field of a record's name: "name" where the entity has that field, else none. */
    public String getNameProperty() {
        return findProperty("name") == null ? null : "name";
    }

    /** The field of a record's number: "number" where the entity has that field, else none. */
    public String getNumberProperty() {
        return findProperty("number") == null ? null : "number";
    }
}
