/* Stand-in of the host platform (low-code business platform API): the members this project calls, plain and in memory. */
package kd.bos.form.events;

/** Listens to clicks on a hyperlink cell of an entry grid. */
public interface HyperLinkClickListener {
    void hyperLinkClick(HyperLinkClickEvent event);
}
