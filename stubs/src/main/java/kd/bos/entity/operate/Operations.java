/* Stand-in of the host platform (low-code business platform API): the members this project calls, plain and in memory. */
package kd.bos.entity.operate;

/** The operations of an entity by kind; the stand-in's entities save with "save". */
public class Operations {
    public String getSave() {
        return "save";
    }
}
