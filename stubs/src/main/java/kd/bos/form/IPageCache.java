/* Stand-in of the host platform (low-code business platform API): the members this project calls, plain and in memory. */
package kd.bos.form;

/** Texts an open page keeps between its events; putting null removes the key. */
public interface IPageCache {
    String get(String key);

    void put(String key, String value);

    void remove(String key);
}
