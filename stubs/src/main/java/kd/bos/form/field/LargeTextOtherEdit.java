/* Stand-in of the host platform (low-code business platform API): the members this project calls, plain and in memory. */
package kd.bos.form.field;

/** The edit of a large text field: its full text is kept in the form's tag field "&lt;key&gt;_tag". */
public class LargeTextOtherEdit extends FieldEdit {
    public LargeTextOtherEdit(String key) {
        super(key);
    }

    public String getTagFieldKey() {
        return getKey() + "_tag";
    }
}
