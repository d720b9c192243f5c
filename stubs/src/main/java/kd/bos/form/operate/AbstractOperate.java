/* Stand-in of the host platform (low-code business platform API): the members this project calls, plain and in memory. */
package kd.bos.form.operate;

import kd.bos.dataentity.OperateOption;

/** An operation of a form (save, submit, a custom key ...). */
public class AbstractOperate {
    private final String operateKey;

    public AbstractOperate(String operateKey) {
        this.operateKey = operateKey;
    }

    public String getOperateKey() {
        return operateKey;
    }

    /** The entity the operation runs on (FormOperate keeps it). */
    public void setEntityId(String entityId) {
    }

    /** The stand-in names an operation by its key. */
    public kd.bos.dataentity.entity.LocaleString getOperateName() {
        return new kd.bos.dataentity.entity.LocaleString(getOperateKey());
    }

    /** The operation's options (FormOperate keeps its own). */
    public OperateOption getOption() {
        return OperateOption.create();
    }

    /** The operation's type (new, copy, disable ...); the stand-in's is its key. */
    public String getType() {
        return operateKey;
    }
}
