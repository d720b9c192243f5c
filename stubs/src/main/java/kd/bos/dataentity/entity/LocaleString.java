/* Stand-in of the host platform (low-code business platform API): the members this project calls, plain and in memory. */
package kd.bos.dataentity.entity;

import java.util.HashMap;

/** A multi-language text; the stand-in holds the text of the current language (zh_CN) only. */
public class LocaleString extends HashMap<String, String> implements ILocaleString {
    private static final long serialVersionUID = 1L;
    private static final String CURRENT = "zh_CN";

    public LocaleString(String value) {
        put(CURRENT, value);
    }

    @Override
    public String getLocaleValue() {
        return get(CURRENT);
    }

    @Override
    public String toString() {
        return getLocaleValue();
    }
}
