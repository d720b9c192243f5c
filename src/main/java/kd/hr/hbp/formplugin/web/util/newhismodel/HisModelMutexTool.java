/*
 * Asks MutexHelper for a "modify" lock on a record loaded from the database; new records are
 * skipped. When the lock is refused, the given controls are hidden and the returned message is
 * shown.
 */
package kd.hr.hbp.formplugin.web.util.newhismodel;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.operate.MutexHelper;

public class HisModelMutexTool {

    public static void handleMutex(IFormView view, IDataModel model, String... controls) {
        if (!model.getDataEntity().getDataEntityState().getFromDatabase()){
            return;
        }
        StringBuilder errorMsg = new StringBuilder();
        boolean success = MutexHelper.require(view, model.getDataEntityType().getName(), model.getDataEntity().getPkValue(), "modify",
                Boolean.TRUE, errorMsg);
        if (!success) {
            view.setVisible(Boolean.FALSE, controls);
            view.showTipNotification(errorMsg.toString());
        }
    }

}
