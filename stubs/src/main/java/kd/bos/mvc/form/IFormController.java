/* Stand-in of the host platform (low-code business platform API): the members this project calls, plain and in memory. */
package kd.bos.mvc.form;

/** A view's controller: registers its plug-ins' listeners again (the stand-in's stay registered). */
public interface IFormController {
    default void registerListener() {
    }
}
