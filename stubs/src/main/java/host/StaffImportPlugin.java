/* The example start's import plug-in of an app's bill: the batch import with the bill's key field "number". */
package host;

import java.util.Map;

import kd.hr.hbp.formplugin.web.imp.HRBatchImportPlugin;

public class StaffImportPlugin extends HRBatchImportPlugin {
    @Override
    public Map<String, String> updateRowdataByFileds() {
        Map<String, String> keyFields = super.updateRowdataByFileds();
        keyFields.put(getBillFormId(), "number");
        return keyFields;
    }
}
