/* Stand-in of the host platform (low-code business platform API): the members this project calls, plain and in memory. */
package kd.bos.mvc.form;

import kd.bos.form.IFormView;

/** The platform's view of an open form; the stand-in's one is host.FormView. */
public abstract class FormView implements IFormView, IFormController {
}
