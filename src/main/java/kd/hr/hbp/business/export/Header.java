/*
 * Mutable pair of a column's query key and its displayed title; the export reads the key to fetch
 * cell values and the name for the title row.
 */
package kd.hr.hbp.business.export;

/**
 * 导出列抬头：字段标识与列名
 */
public class Header {

    private String key;

    private String name;

    public Header(String key, String name) {
        this.key = key;
        this.name = name;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
