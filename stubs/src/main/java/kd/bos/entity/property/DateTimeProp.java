/* Stand-in of the host platform (low-code business platform API): the members this project calls, plain and in memory. */
package kd.bos.entity.property;

/** A date and time field; a time zone trans type of 1: shown in the user's time zone. */
public class DateTimeProp extends FieldProp {
    private int timeZoneTransType;

    public DateTimeProp(String name) {
        super(name);
    }

    public DateTimeProp() {
        super(null);
    }

    public int getTimeZoneTransType() {
        return timeZoneTransType;
    }

    public void setTimeZoneTransType(int timeZoneTransType) {
        this.timeZoneTransType = timeZoneTransType;
    }

    @Override
    public Class<?> getPropertyType() {
        return java.util.Date.class;
    }
}
