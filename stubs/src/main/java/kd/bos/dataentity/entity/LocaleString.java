/* Stand-in of the host platform (low-code business platform API): the members this project calls, plain and in memory. */
package kd.bos.dataentity.entity;

import java.util.HashMap;
import java.util.Map;

/** A multi-language text: the text of each language by its code; the current language is zh_CN. */
public class LocaleString extends HashMap<String, String> implements ILocaleString {
    public static final String CURRENT_LANGUAGE = "zh_CN";

    public LocaleString() {
    }

    public LocaleString(String value) {
        put(CURRENT_LANGUAGE, value);
    }

    public static LocaleString fromMap(Map<String, String> texts) {
        LocaleString localeString = new LocaleString();
        localeString.putAll(texts);
        return localeString;
    }

    public void setLocaleValue(String value) {
        put(CURRENT_LANGUAGE, value);
    }

    /** The text of the current language, else of any language. */
    @Override
    public String getLocaleValue() {
        String value = get(CURRENT_LANGUAGE);
        return value != null || isEmpty() ? value : values().iterator().next();
    }

    @Override
    public String toString() {
        return getLocaleValue();
    }
}
