/* Stand-in of the host platform (low-code business platform API): the members this project calls, plain and in memory. */
package kd.bos.form;

import kd.bos.list.ListShowParameter;

/** Makes the show parameters of the host's standard forms. */
public class ShowFormHelper {
    private ShowFormHelper() {
    }

    /** The selection list of an entity's records, single or multiple select. */
    public static ListShowParameter createShowListForm(String formId, boolean isMultiSelect) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId(formId);
        parameter.setMultiSelect(isMultiSelect);
        return parameter;
    }
}
