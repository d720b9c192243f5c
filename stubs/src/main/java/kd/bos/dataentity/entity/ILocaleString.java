/* Stand-in of the host platform (low-code business platform API): the members this project calls, plain and in memory. */
package kd.bos.dataentity.entity;

import java.util.Map;

/** A text held per language: texts by language code. */
public interface ILocaleString extends Map<String, String> {
    String getLocaleValue();
}
