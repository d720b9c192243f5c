/* Stand-in of the host platform (low-code business platform API): the members this project calls, plain and in memory. */
package kd.bos.form.container;

/** The root container of a form. */
public class FormRoot extends Container {
    public FormRoot(String key) {
        super(key);
    }
}
