/* Stand-in of the host platform (low-code business platform API): the members this project calls, plain and in memory. */
package kd.bos.lang;

/** The languages of the host; the current request's is Chinese. */
public enum Lang {
    zh_CN, en_US;

    public static Lang get() {
        return zh_CN;
    }
}
