/* Stand-in of the host platform (low-code business platform API): the members this project calls, plain and in memory. */
package kd.bos.form.operate;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.IFormView;

/** An operation of a form or list: its key, name, entity, permission item, options and view. */
public class FormOperate {
    private final String operateKey;
    private final LocaleString operateName;
    private final IFormView view;
    private final OperateOption option = OperateOption.create();
    private String entityId;
    private String permissionEntityId;
    private String permissionItemId;

    public FormOperate(String operateKey, LocaleString operateName, IFormView view) {
        this.operateKey = operateKey;
        this.operateName = operateName;
        this.view = view;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public LocaleString getOperateName() {
        return operateName;
    }

    public IFormView getView() {
        return view;
    }

    public OperateOption getOption() {
        return option;
    }

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    /** The entity whose permission the operation asks for, where it is not its own. */
    public String getPermissionEntityId() {
        return permissionEntityId;
    }

    public void setPermissionEntityId(String permissionEntityId) {
        this.permissionEntityId = permissionEntityId;
    }

    public String getPermissionItemId() {
        return permissionItemId;
    }

    public void setPermissionItemId(String permissionItemId) {
        this.permissionItemId = permissionItemId;
    }
}
