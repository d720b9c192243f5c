/* Stand-in of the host platform (low-code business platform API): the members this project calls, plain and in memory. */
package kd.bos.form.field;

/** The edit control of an organisation field. */
public class OrgEdit extends BasedataEdit {
    public OrgEdit(String key) {
        super(key);
    }
}
