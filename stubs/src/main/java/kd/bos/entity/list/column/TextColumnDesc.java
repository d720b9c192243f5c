/* Stand-in of the host platform (low-code business platform API): the members this project calls, plain and in memory. */
package kd.bos.entity.list.column;

/** How a list shows a text column's cells, by the column's key. */
public class TextColumnDesc extends ColumnDesc {
    public TextColumnDesc(String key) {
        super(key);
    }
}
