/*
 * Three kinds of version change; getType gives the key under which the save calculation groups
 * versions.
 */
package kd.hr.hbp.business.domain.service.impl.newhismodel.calc;

/**
 * 版本数据的变化类型
 */
public enum EnumVersionDataChangeType {
    NEW("new"),
    UPDATE("update"),
    DELETE("delete");

    private final String type;

    EnumVersionDataChangeType(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
