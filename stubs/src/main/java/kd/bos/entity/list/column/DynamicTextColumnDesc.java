/* Stand-in of the host platform (low-code business platform API): the members this project calls, plain and in memory. */
package kd.bos.entity.list.column;

/** The runtime description of a dynamic text column. */
public class DynamicTextColumnDesc extends ColumnDesc {
    public DynamicTextColumnDesc(String key) {
        super(key);
    }
}
