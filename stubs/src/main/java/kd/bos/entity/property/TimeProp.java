/* Stand-in of the host platform (low-code business platform API): the members this project calls, plain and in memory. */
package kd.bos.entity.property;

/** A time field. */
public class TimeProp extends FieldProp {
    public TimeProp(String name) {
        super(name);
    }

    /** "HH:mm:ss" as seconds of the day. */
    public static int timeToSecond(String time, String format) {
        String[] parts = time.split(":");
        return Integer.parseInt(parts[0]) * 3600 + Integer.parseInt(parts[1]) * 60 + Integer.parseInt(parts[2]);
    }
}
