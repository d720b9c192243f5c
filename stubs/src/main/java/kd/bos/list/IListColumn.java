/* Stand-in of the host platform (low-code business platform API): the members this project calls, plain and in memory. */
package kd.bos.list;

/** A column of a list. */
public interface IListColumn {
    String getListFieldKey();

    void setOrder(String order);

    kd.bos.dataentity.entity.LocaleString getCaption();

    String getParentViewKey();

    String getKey();

    String getFieldName();

    /** Where the column shows (a bit set); 0 hides it. */
    int getVisible();

    void setFixed(boolean fixed);

    void setParent(kd.bos.form.container.Container parent);

    void setParentViewKey(String parentViewKey);

    void setHyperlink(boolean hyperlink);
}
