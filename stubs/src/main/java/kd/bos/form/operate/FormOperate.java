/* Stand-in of the host platform (low-code business platform API): the members this project calls, plain and in memory. */
package kd.bos.form.operate;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.IFormView;

/** An operation (save, delete, ...) run from a form or list, with its parameters. */
public class FormOperate extends AbstractOperate {
    private Map<String, Object> parameter = new HashMap<>();
    private OperateOption option = OperateOption.create();
    private IFormView view;
    private String entityId;
    private String permissionEntityId;
    private String permissionItemId;

    public FormOperate(String operateKey) {
        super(operateKey);
    }

    public Map<String, Object> getParameter() {
        return parameter;
    }

    public void setParameter(Map<String, Object> parameter) {
        this.parameter = parameter;
    }

    /** The stand-in names an operation by its key. */
    public LocaleString getOperateName() {
        return new LocaleString(getOperateKey());
    }

    public void setOption(OperateOption option) {
        this.option = option;
    }

    public OperateOption getOption() {
        return option;
    }

    public IFormView getView() {
        return view;
    }

    public void setView(IFormView view) {
        this.view = view;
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
