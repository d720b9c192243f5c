/*
 * Makes the platform's import row batch serializable, so a batch built from a JSON row object and
 * a start and end index can be kept wherever Java serialization is needed; each constructor hands
 * its arguments unchanged to the matching superclass constructor.
 */
package kd.hr.hbp.formplugin.web.multimpt.wrapper;

import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;

import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.form.plugin.impt.ImportEntityMapping;

public class ImportBillDataWrapper extends ImportBillData implements Serializable {

    private static final long serialVersionUID = 1299561038949366314L;

    public ImportBillDataWrapper(JSONObject data, int startIndex, int endIndex) {
        super(data, startIndex, endIndex);
    }

    public ImportBillDataWrapper(JSONObject data, int startIndex, int endIndex, boolean errorData) {
        super(data, startIndex, endIndex, errorData);
    }

    public ImportBillDataWrapper(JSONObject data, int startIndex, int endIndex, ImportEntityMapping mapping) {
        super(data, startIndex, endIndex, mapping);
    }
}
