/* Stand-in of the host platform (low-code business platform API): the members this project calls, plain and in memory. */
package kd.bos.entity.plugin;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;

/** A plug-in of an operation's server side, bound to an entity's operation by its metadata. */
public abstract class AbstractOperationServicePlugIn {
    private OperateOption option = OperateOption.create();

    public OperateOption getOption() {
        return option;
    }

    public void setOption(OperateOption option) {
        this.option = option;
    }

    /** Runs inside the operation's transaction on the records it works on; a refusal throws. */
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
    }
}
