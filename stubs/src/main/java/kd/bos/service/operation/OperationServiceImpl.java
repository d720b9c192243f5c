/* Stand-in of the host platform (low-code business platform API): the members this project calls, plain and in memory. */
package kd.bos.service.operation;

import host.Store;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.db.tx.TX;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.EntryProp;
import kd.bos.servicehelper.DBServiceHelper;

/** Runs an operation on records in the current transaction; "save" stores them, their new entry rows given ids. */
public class OperationServiceImpl {
    public OperationResult localInvokeOperation(String operationKey, DynamicObject[] dataEntities, OperateOption option) {
        OperationResult result = new OperationResult();
        for (DynamicObject row : dataEntities) {
            if ("save".equals(operationKey)) {
                if (TX.current() != null) {
                    TX.current().saving(row, Store.current().get(row.getDynamicObjectType().getName(), row.getPkValue()));
                }
                Store.current().put(row);
                for (IDataEntityProperty entry : row.getDynamicObjectType().getProperties()) {
                    if (entry instanceof EntryProp && row.get(entry.getName()) instanceof DynamicObjectCollection) {
                        for (DynamicObject entryRow : row.getDynamicObjectCollection(entry.getName())) {
                            if (entryRow.getPkValue() == null) {
                                entryRow.set("id", DBServiceHelper.genLongIds(entryRow.getDynamicObjectType().getName(), 1)[0]);
                            }
                        }
                    }
                }
            }
            result.getSuccessPkIds().add(row.getPkValue());
        }
        return result;
    }
}
