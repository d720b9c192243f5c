/* Stand-in of the host platform (low-code business platform API): the members this project calls, plain and in memory. */
package kd.bos.list;

/** A column of a list. */
public interface IListColumn {
    String getListFieldKey();

    void setOrder(String order);

    kd.bos.dataentity.entity.LocaleString getCaption();

    String getParentViewKey();
}
