/*
 * Stand-in of the history model's disable operation (his_disable), which the HR applications run on the server: it
 * disables the records on the store, computing from their versions.
 */
package host;

import java.sql.Date;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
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
import kd.hr.hbp.common.util.HRDynamicObjectUtils;

/**
 * The records are the option selectRowPks (JSON, of the entity in option billFormId) when the user confirmed them,
 * else the list's selected rows, else the form's record. The date is option hisDisableDate (yyyy-MM-dd), else today.
 * A record already disabled (enable "0") fails; one whose business object still has "to be effective" versions
 * (datastatus TO_BE_EFFECT) from that date on is left for confirmation unless confirmed, and confirming deletes those versions
 * (datastatus DELETED). Then the version in force the day before (iscurrentversion false) ends that day and a disabled copy
 * of it (enable "0", the next version number) runs from the date to 2999-12-31; a version left that starts on the date is
 * disabled itself, to 2999-12-31. The record (the business row) gets enable "0" once the date has come (today or earlier),
 * and then takes the disabled version, now in force: a copy of it with the record's id, iscurrentversion true and sourcevid
 * the version's id.
 */
public class HisDisableOperation {
    private static final String TO_BE_EFFECT = EnumHisDataVersionStatus.TO_BE_EFFECT.getStatus();
    private static final String INVALIDED = EnumHisDataVersionStatus.INVALIDED.getStatus();
    private static final String DELETED = EnumHisDataVersionStatus.DELETED.getStatus();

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
        Date today = Date.valueOf(LocalDate.now());
        Date date = dateText == null ? today : Date.valueOf(dateText);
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
            List<DynamicObject> versions = store.query(entity, new QFilter[] {new QFilter("boid", "=", id), new QFilter("iscurrentversion", "=", false),
                new QFilter("datastatus", "in", List.of(TO_BE_EFFECT, EnumHisDataVersionStatus.EFFECTING.getStatus(), INVALIDED, DELETED))});
            DynamicObject disabled = versions.stream().filter(version -> !DELETED.equals(version.getString("datastatus"))
                && !version.getDate("bsed").after(date) && !version.getDate("bsled").before(Date.valueOf(date.toLocalDate().minusDays(1))))
                .max(Comparator.comparing(version -> version.getDate("bsed")))
                .map(version -> disableFrom(store, version, date, versions.size() + 1, today)).orElse(null);
            if (!date.after(today)) {
                record.set("enable", "0");
                if (disabled != null) {
                    DynamicObject current = new DynamicObject(record.getDynamicObjectType());
                    HRDynamicObjectUtils.copy(disabled, current);
                    current.set("id", id);
                    current.set("iscurrentversion", Boolean.TRUE);
                    current.set("sourcevid", disabled.get("id"));
                    store.put(current);
                }
            }
            result.getSuccessPkIds().add(id);
        }
        result.setSuccess(result.getAllErrorOrValidateInfo().isEmpty());
        return result;
    }

    private static DynamicObject disableFrom(Store store, DynamicObject version, Date date, int number, Date today) {
        DynamicObject disabled = version;
        if (version.getDate("bsed").before(date)) {
            disabled = new DynamicObject(version.getDynamicObjectType());
            HRDynamicObjectUtils.copy(version, disabled);
            disabled.set("id", null);
            disabled.set("bsed", date);
            disabled.set("hisversion", String.format("V%04d", number));
            disabled.set("datastatus", date.after(today) ? TO_BE_EFFECT : version.getString("datastatus"));
            version.set("bsled", Date.valueOf(date.toLocalDate().minusDays(1)));
            version.set("datastatus", version.getDate("bsled").before(today) ? INVALIDED : version.getString("datastatus"));
        }
        disabled.set("enable", "0");
        disabled.set("bsled", Date.valueOf("2999-12-31"));
        store.put(disabled);
        return disabled;
    }
}
