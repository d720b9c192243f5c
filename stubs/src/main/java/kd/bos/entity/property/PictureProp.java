/* Stand-in of the host platform (low-code business platform API): the members this project calls, plain and in memory. */
package kd.bos.entity.property;

/** A picture field: the picture's url as text. */
public class PictureProp extends FieldProp {
    public PictureProp(String name) {
        super(name);
    }
}
