/* Stand-in of the host platform (low-code business platform API): the members this project calls, plain and in memory. */
package kd.bos.form.mservice;

import kd.bos.context.RequestContext;
import kd.bos.form.IFormView;
import kd.bos.form.dto.ImportPermissionParam;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/** The import/export permission check: the current user must hold the permission item on the entity in the app. */
public class ImportPermissionService {
    public boolean validatePermission(ImportPermissionParam param) {
        boolean permitted = PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(), param.getBizAppId(),
                param.getEntityId(), param.getPermissionItemId());
        if (!permitted) {
            param.getResult().setSuccess(false);
            param.getResult().setMessage("no permission to " + param.getOperateName() + " " + param.getEntityId());
        }
        return permitted;
    }

    /** Shows the failed check's message. */
    public void doFailCheckRight(IFormView view, kd.bos.entity.operate.result.OperationResult result) {
        view.showErrorNotification(result.getMessage());
    }
}
