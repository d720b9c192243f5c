/* Stand-in of the host platform (low-code business platform API): the members this project calls, plain and in memory. */
package kd.bos.dataentity.resource;

/** Localised texts: the stand-in returns the given text of the current language, filled with its arguments. */
public class ResManager {
    public static String loadKDString(String description, String resourceId, String systemType, Object... args) {
        return args.length == 0 ? description : String.format(description, args);
    }
}
