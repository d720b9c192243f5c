/* Stand-in of the host platform (low-code business platform API): the members this project calls, plain and in memory. */
package kd.bos.ext.hr.form.operate.helper;

import kd.bos.orm.query.QFilter;

/** The multi-sheet import and export templates (hrcs_multientityimptmpl) of an entity. */
public class MultiSheetOperateHelper {
    /** The templates of that type (IMPT, EXPT) whose main entity template is of the entity. */
    public static QFilter constructTemplateQfilter(String templateType, String entityNumber) {
        return new QFilter("mainentitytmpl.bizobject.number", "=", entityNumber).and(new QFilter("templatetype", "=", templateType));
    }
}
