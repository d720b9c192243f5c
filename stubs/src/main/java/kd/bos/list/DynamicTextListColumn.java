/* Stand-in of the host platform (low-code business platform API): the members this project calls, plain and in memory. */
package kd.bos.list;

/** A list column whose text the plug-ins fill while the rows are packaged. */
public class DynamicTextListColumn extends ListColumn {
    private String textAlign;

    public void setTextAlign(String textAlign) {
        this.textAlign = textAlign;
    }

    public String getTextAlign() {
        return textAlign;
    }
}
