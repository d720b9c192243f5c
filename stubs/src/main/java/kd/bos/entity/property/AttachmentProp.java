/* Stand-in of the host platform (low-code business platform API): the members this project calls, plain and in memory. */
package kd.bos.entity.property;

/** An attachment field: refers to several attachment records (bd_attachment). */
public class AttachmentProp extends MulBasedataProp {
    public AttachmentProp(String name) {
        super(name, "bd_attachment");
    }
}
