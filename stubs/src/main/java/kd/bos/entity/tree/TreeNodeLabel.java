/* Stand-in of the host platform (low-code business platform API): the members this project calls, plain and in memory. */
package kd.bos.entity.tree;

/** A label shown beside a tree node's text, in a color. */
public class TreeNodeLabel {
    private String text;
    private String color;

    public TreeNodeLabel() {
    }

    public TreeNodeLabel(String text, String color) {
        this.text = text;
        this.color = color;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }
}
