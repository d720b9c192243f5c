/* Stand-in of the host platform (low-code business platform API): the members this project calls, plain and in memory. */
package kd.bos.metadata.form;

/** The design of a base data form, holding the metadata of its list. */
public class BasedataFormAp extends ControlAp<Object> {
    private final FormMetadata listMeta;

    public BasedataFormAp(String key, FormMetadata listMeta) {
        super(key, null);
        this.listMeta = listMeta;
    }

    public FormMetadata getListMeta() {
        return listMeta;
    }
}
