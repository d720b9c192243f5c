/* Stand-in of the host platform (low-code business platform API): the members this project calls, plain and in memory. */
package kd.bos.report;

import kd.bos.form.FormShowParameter;

/** The show parameter of a report form. */
public class ReportShowParameter extends FormShowParameter {
}
