/* Stand-in of the host platform (low-code business platform API): the members this project calls, plain and in memory. */
package kd.bos.ext.hr.metadata.edit;

import kd.bos.form.field.BasedataEdit;

/** The edit of a base data field that refers to versioned (history model) data. */
public class HisModelBasedataEdit extends BasedataEdit {
    private String selData;

    public HisModelBasedataEdit(String key) {
        super(key);
    }

    /** Which data its F7 offers: "bd" current versions, "bdversion" other versions. */
    public String getSelData() {
        return selData;
    }

    public void setSelData(String selData) {
        this.selData = selData;
    }
}
