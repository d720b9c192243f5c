/* Stand-in of the host platform (low-code business platform API): the members this project calls, plain and in memory. */
package kd.bos.form;

/** How a form is shown. */
public enum ShowType {
    Default(0), Modal(1), NonModal(2), MainNewTabPage(3), InContainer(4), Floating(5), NewWindow(6), InCurrentForm(7);

    private final int value;

    ShowType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /** The show type of that value, null for none. */
    public static ShowType forValue(int value) {
        for (ShowType type : values()) {
            if (type.value == value) {
                return type;
            }
        }
        return null;
    }
}
