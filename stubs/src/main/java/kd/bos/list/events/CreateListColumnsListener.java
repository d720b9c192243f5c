/* Stand-in of the host platform (low-code business platform API): the members this project calls, plain and in memory. */
package kd.bos.list.events;

import kd.bos.form.events.BeforeCreateListColumnsArgs;

/** Listens to a list control creating its columns. */
public interface CreateListColumnsListener {
    void createListColumns(BeforeCreateListColumnsArgs args);
}
