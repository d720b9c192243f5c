/*
 * Stand-in of the history model's disable operation (his_disable), which the HR applications run on the server: it
 * disables the records on the store, computing from their versions.
 */
package host;

import java.sql.Date;
import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidationErrorInfo;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.IListView;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.constants.newhismodel.EnumHisDataVersionStatus;

/**
 * The records are the option selectRowPks (JSON, of the entity in option billFormId) when the user confirmed them,
 * else the list's selected rows, else the form's record. The date is option hisDisableDate (yyyy-MM-dd), else today.
 * A record already disabled (enable "0") fails; one whose business object still has "to be effective" versions
 * (datastatus TO_BE_EFFECT) from that date on is left for confirmation unless confirmed, and confirming deletes those versions
 * (datastatus DELETED). The others get enable "0".
 */
public class HisDisableOperation {
    public static OperationResult run(FormView view, FormOperate operate) {
        String pks = operate.getOption().getVariableValue("selectRowPks");
        String entity = pks != null ? operate.getOption().getVariableValue("billFormId") : view.getEntityId();
        List<Object> ids = new ArrayList<>();
        if (pks != null) {
            JSON.parseArray(pks).forEach(pk -> ids.add(((Number) pk).longValue()));
        } else if (view instanceof IListView) {
            entity = ((IListView) view).getBillFormId();
            ((IListView) view).getSelectedRows().forEach(row -> ids.add(row.getPrimaryKeyValue()));
        } else {
            ids.add(view.getModel().getValue("id"));
        }
        String dateText = operate.getOption().getVariableValue("hisDisableDate");
        Date date = dateText == null ? new Date(System.currentTimeMillis()) : Date.valueOf(dateText);
        Store store = Store.current();
        OperationResult result = new OperationResult();
        for (Object id : ids) {
            DynamicObject record = store.get(entity, id);
            if ("0".equals(record.getString("enable"))) {
                result.getAllErrorOrValidateInfo().add(new ValidationErrorInfo(id, ErrorLevel.Error, record.getString("number") + ":数据已禁用。"));
                continue;
            }
            List<DynamicObject> toBeEffect = store.query(entity, new QFilter[] {new QFilter("boid", "=", id),
                new QFilter("datastatus", "=", EnumHisDataVersionStatus.TO_BE_EFFECT.getStatus()), new QFilter("bsed", ">=", date)});
            if (!toBeEffect.isEmpty() && pks == null) {
                continue;
            }
            toBeEffect.forEach(version -> version.set("datastatus", EnumHisDataVersionStatus.DELETED.getStatus()));
            record.set("enable", "0");
            result.getSuccessPkIds().add(id);
        }
        result.setSuccess(result.getAllErrorOrValidateInfo().isEmpty());
        return result;
    }
}
