/*
 * Implements the history-model operations over the version rows of each business object (boid).
 * searchLaterEvent finds versions of other events that start after an event's versions.
 * revocationEvent runs that search as a guard, then marks the event's versions deleted and
 * stretches the version just before each one. hisVersionSaveCalc works out, without saving, which
 * versions saving one version would add, trim or delete. All three read rows through loadVersions,
 * and all date comparisons are made at day level through helpers built on truncateDate. The
 * instance holds no state and is shared through getInstance.
 */
package kd.hr.hbp.business.application.impl.newhismodel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.hr.hbp.business.application.newhismodel.IHisModelController;
import kd.hr.hbp.business.domain.model.newhismodel.HisTransRevocationBo;
import kd.hr.hbp.business.domain.model.newhismodel.HisTransRevocationListBo;
import kd.hr.hbp.business.domain.model.newhismodel.calc.api.HisVersionCalcApiParam;
import kd.hr.hbp.business.domain.model.newhismodel.calc.api.HisVersionCalcApiResult;
import kd.hr.hbp.business.domain.model.newhismodel.event.HisSearchLaterEventParam;
import kd.hr.hbp.business.domain.model.newhismodel.event.HisSearchLaterEventResult;
import kd.hr.hbp.business.domain.model.newhismodel.event.result.LaterEventBo;
import kd.hr.hbp.business.domain.service.impl.newhismodel.calc.EnumVersionDataChangeType;
import kd.hr.hbp.common.api.HrApiResponse;
import kd.hr.hbp.common.constants.newhismodel.EnumHisDataVersionStatus;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;

/**
 * 历史模型对外接口的实现。
 *
 * <p>事件生成的版本在注册事件组的实体里，字段 event 记着事件 id。
 * 版本有 boid、bsed（生效日期）、bsled（失效日期）、hisversion、datastatus（EnumHisDataVersionStatus：待生效、生效中、已失效、已删除）、
 * iscurrentversion。
 */
public class HisModelController implements IHisModelController {

    private static final IHisModelController INSTANCE = new HisModelController();

    public static IHisModelController getInstance() {
        return INSTANCE;
    }

    /** 该事件生成的各版本之后，同一业务数据上由其他事件生成的版本所属的事件 */
    @Override
    public HrApiResponse<HisSearchLaterEventResult> searchLaterEvent(HisSearchLaterEventParam param) {
        String entity = param.getResisterEventGroupEntityNumber();
        // An event can touch several business objects, so this can return several rows. Each
        // non-deleted row tagged with the event is used below as an anchor.
        DynamicObject[] eventVersions = BusinessDataServiceHelper.load(entity, "id,boid,bsed,event",
                new QFilter[]{new QFilter("event", "=", param.getEventId()), new QFilter("datastatus", "!=", EnumHisDataVersionStatus.DELETED.getStatus())});
        // An unknown event is reported as a failed response rather than an exception.
        if (eventVersions.length == 0) {
            return HrApiResponse.fail(ResManager.loadKDString("事件%s不存在。", "HisModelController_0",
                    "hrmp-hbp-business", param.getEventId()));
        }
        List<LaterEventBo> laterEvents = new ArrayList<>();
        for (DynamicObject eventVersion : eventVersions) {
            // Versions are read from the same event-group entity, and loadVersions leaves out rows
            // flagged as current.
            for (DynamicObject later : loadVersions(entity, eventVersion.getLong("boid"))) {
                // A row qualifies when it has a non-zero event that differs from this one, is not
                // deleted, and starts strictly after the anchor. For example, if the anchor starts
                // on day 10, a row from another event starting on day 10 is ignored and one
                // starting on day 11 is kept.
                if (later.getLong("event") != 0 && later.getLong("event") != param.getEventId()
                        && !EnumHisDataVersionStatus.DELETED.getStatus().equals(later.getString("datastatus"))
                        && later.getDate("bsed").after(eventVersion.getDate("bsed"))) {
                    laterEvents.add(new LaterEventBo(later.getLong("event"), later.getLong("boid"), later.getDate("bsed")));
                }
            }
        }
        // The earliest later event comes first.
        laterEvents.sort(Comparator.comparing(LaterEventBo::getBsed));
        HisSearchLaterEventResult result = new HisSearchLaterEventResult();
        // When nothing qualifies, the result holds an empty array, so revocationEvent can test the
        // length directly.
        result.setLaterEventBoList(laterEvents.toArray(new LaterEventBo[0]));
        return HrApiResponse.success(result);
    }

    /** 删除事件生成的版本，前一版本的失效日期接续到被删版本的失效日期；有后续事件时不能撤销 */
    @Override
    public void revocationEvent(HisTransRevocationListBo param) {
        // The revocation parameter extends the search parameter, so the same event id and group
        // entity drive the check.
        HrApiResponse<HisSearchLaterEventResult> laterEvents = searchLaterEvent(param);
        if (!laterEvents.isSuccess()) {
            throw new IllegalArgumentException(laterEvents.getErrorMessage());
        }
        // Any later event blocks the revocation before a single row is changed.
        if (laterEvents.getData().getLaterEventBoList().length > 0) {
            throw new IllegalStateException(ResManager.loadKDString("事件存在后续事件，不能撤销。",
                    "HisModelController_1", "hrmp-hbp-business"));
        }
        // Without a per-entity list, the checks still run but nothing is saved.
        if (param.getListHisTransRevocationBo() == null) {
            return;
        }
        List<DynamicObject> changed = new ArrayList<>();
        for (HisTransRevocationBo revocation : param.getListHisTransRevocationBo()) {
            // Each business object's versions come from that revocation's own entity, which may
            // differ from the group entity.
            for (Long boId : revocation.getBoId()) {
                List<DynamicObject> versions = loadVersions(revocation.getEntityNumber(), boId);
                for (DynamicObject revoked : versions) {
                    // Rows of other events are not revoked, but they stay in the list as
                    // candidates for the predecessor search below.
                    if (revoked.getLong("event") != param.getEventId()) {
                        continue;
                    }
                    // A predecessor is a non-deleted other version whose end plus one day falls on
                    // the revoked start day. For example, if the previous version ends on day 9
                    // and the revoked one covers days 10–20, the previous one is extended to day
                    // 20, its status is recomputed from today, and it takes over the revoked row's
                    // current-version flag.
                    for (DynamicObject previous : versions) {
                        if (previous != revoked
                                && !EnumHisDataVersionStatus.DELETED.getStatus().equals(previous.getString("datastatus"))
                                && sameDay(addDays(previous.getDate("bsled"), 1), revoked.getDate("bsed"))) {
                            previous.set("bsled", revoked.getDate("bsled"));
                            previous.set("datastatus", status(previous.getDate("bsed"), previous.getDate("bsled")));
                            previous.set("iscurrentversion", revoked.getBoolean("iscurrentversion"));
                            changed.add(previous);
                        }
                    }
                    // Revoked rows are only marked deleted, not removed, and they lose the current
                    // flag.
                    revoked.set("datastatus", EnumHisDataVersionStatus.DELETED.getStatus());
                    revoked.set("iscurrentversion", false);
                    changed.add(revoked);
                }
            }
        }
        // All changes are saved in one call after every loop has finished, so an exception above
        // leaves nothing saved.
        SaveServiceHelper.save(changed.toArray(new DynamicObject[0]));
    }

    /**
     * 预算保存一个版本（boid、bsed，可带 bsled）后的版本：没有失效日期，或失效日期是变更、插入页从当前数据带来的
     * （与当前数据的失效日期相同，或为 2999-12-31）时，新版本到下一版本生效前一天（无则到 2999-12-31），
     * 被它覆盖的已有版本删除，跨在它生效日上的版本截止到前一天（超出它失效日的部分另成新版本），
     * 被它覆盖开头的版本从它失效次日开始。不保存。
     */
    @Override
    public HrApiResponse<HisVersionCalcApiResult> hisVersionSaveCalc(HisVersionCalcApiParam param) {
        // The object passed in is the version being saved. It carries boid and bsed, and may carry
        // bsled and a primary key.
        DynamicObject data = param.getDynamicObject();
        Date bsed = data.getDate("bsed");
        if (bsed == null) {
            return HrApiResponse.fail(ResManager.loadKDString("生效日期不能为空。", "HisModelController_2",
                    "hrmp-hbp-business"));
        }
        String entity = data.getDynamicObjectType().getName();
        List<DynamicObject> versions = loadVersions(entity, data.getLong("boid"));
        // The row being saved is dropped from the list, so a re-save neither counts itself nor
        // overlaps itself. Primary keys are compared as strings so that key types can differ.
        versions.removeIf(version -> String.valueOf(version.getPkValue()).equals(String.valueOf(data.getPkValue())));
        // The version number counts deleted rows too, because they are removed only on the next
        // line. For example, three other rows, one of them deleted, give V0004.
        String hisVersion = String.format("V%04d", versions.size() + 1);
        // Deleted versions take no part in the overlap calculation.
        versions.removeIf(version -> EnumHisDataVersionStatus.DELETED.getStatus().equals(version.getString("datastatus")));
        Date bsled = data.getDate("bsled");
        // Loads the row whose primary key is the boid, and uses its end date to spot an end date
        // that was carried over from it.
        DynamicObject current = BusinessDataServiceHelper.loadSingle(data.getLong("boid"), entity);
        Date currentEnd = current == null ? null : current.getDate("bsled");
        // A missing end date, one equal to the system maximum date, or one copied from that row is
        // replaced. The new end is the day before the earliest remaining version that starts after
        // bsed, or the system maximum date if there is none. For example, with bsed on day 10 and
        // versions starting on days 1 and 20, the end becomes day 19.
        if (bsled == null || sameDay(bsled, HRDateTimeUtils.getSysMaxDate()) || currentEnd != null && sameDay(bsled, currentEnd)) {
            bsled = versions.stream().map(version -> version.getDate("bsed")).filter(start -> start.after(bsed))
                    .min(Date::compareTo).map(start -> addDays(start, -1)).orElse(HRDateTimeUtils.getSysMaxDate());
        }
        // A recomputed end is never before bsed, because it is one day before a start strictly
        // after bsed. So only an explicit end can fail here.
        if (bsled.before(bsed)) {
            return HrApiResponse.fail(ResManager.loadKDString("失效日期不能早于生效日期。", "HisModelController_3",
                    "hrmp-hbp-business"));
        }
        // Every change type gets a list up front, so callers and continuous find each key even
        // when nothing changes.
        Map<String, List<DynamicObject>> calcData = new HashMap<>(4);
        for (EnumVersionDataChangeType type : EnumVersionDataChangeType.values()) {
            calcData.put(type.getType(), new ArrayList<>());
        }
        for (DynamicObject version : versions) {
            Date start = version.getDate("bsed");
            Date end = version.getDate("bsled");
            // A version that starts before bsed and is still running on bsed is cut to end the day
            // before. If it also runs past bsled, the part after bsled becomes a new row with its
            // id cleared. For example, an existing version covering days 1–30 and a new one
            // covering days 10–19 give an update for days 1–9 and a new row for days 20–30.
            if (start.before(bsed) && !end.before(bsed)) {
                calcData.get(EnumVersionDataChangeType.UPDATE.getType()).add(copy(version, start, addDays(bsed, -1)));
                if (end.after(bsled)) {
                    DynamicObject rest = copy(version, addDays(bsled, 1), end);
                    rest.set("id", null);
                    calcData.get(EnumVersionDataChangeType.NEW.getType()).add(rest);
                }
            } else if (!start.before(bsed) && !start.after(bsled)) {
                if (end.after(bsled)) {
                    calcData.get(EnumVersionDataChangeType.UPDATE.getType()).add(copy(version, addDays(bsled, 1), end));
                } else {
                    DynamicObject deleted = copy(version, start, end);
                    deleted.set("datastatus", EnumHisDataVersionStatus.DELETED.getStatus());
                    calcData.get(EnumVersionDataChangeType.DELETE.getType()).add(deleted);
                }
            }
        }
        // The continuity check runs only on request and only when other versions remain.
        if (param.isValidateContinuity() && !versions.isEmpty() && !continuous(versions, calcData, bsed, bsled)) {
            return HrApiResponse.fail(ResManager.loadKDString("保存后的版本不连续。", "HisModelController_4",
                    "hrmp-hbp-business"));
        }
        // The new version is added after the check, and continuous adds its range on its own. Its
        // status follows from today's date.
        DynamicObject newVersion = copy(data, bsed, bsled);
        newVersion.set("hisversion", hisVersion);
        calcData.get(EnumVersionDataChangeType.NEW.getType()).add(newVersion);
        HisVersionCalcApiResult result = new HisVersionCalcApiResult();
        result.setHisVersionCalcData(calcData);
        return HrApiResponse.success(result);
    }

    /** 计算后没有被删除的版本加上新的版本，按生效日期首尾相接 */
    private static boolean continuous(List<DynamicObject> versions, Map<String, List<DynamicObject>> calcData,
                                      Date bsed, Date bsled) {
        // The ranges checked are the new version, the new rest rows, and each remaining version at
        // its updated range when it has one, with deleted versions skipped. Updated and deleted
        // copies are matched to versions by primary key.
        List<Date[]> ranges = new ArrayList<>();
        ranges.add(new Date[]{bsed, bsled});
        calcData.get(EnumVersionDataChangeType.NEW.getType()).forEach(rest -> ranges.add(new Date[]{rest.getDate("bsed"), rest.getDate("bsled")}));
        List<DynamicObject> updated = calcData.get(EnumVersionDataChangeType.UPDATE.getType());
        List<DynamicObject> deleted = calcData.get(EnumVersionDataChangeType.DELETE.getType());
        for (DynamicObject version : versions) {
            DynamicObject current = updated.stream().filter(update -> update.getPkValue().equals(version.getPkValue()))
                    .findFirst().orElse(version);
            if (deleted.stream().noneMatch(delete -> delete.getPkValue().equals(version.getPkValue()))) {
                ranges.add(new Date[]{current.getDate("bsed"), current.getDate("bsled")});
            }
        }
        // After sorting by start, each range must begin exactly one day after the previous one
        // ends. Days 1–9, 10–19 and 20–30 pass, while 1–9 followed by 11–19 fails, and so does any
        // overlap.
        ranges.sort(Comparator.comparing((Date[] range) -> range[0]));
        for (int i = 1; i < ranges.size(); i++) {
            if (!sameDay(addDays(ranges.get(i - 1)[1], 1), ranges.get(i)[0])) {
                return false;
            }
        }
        return true;
    }

    /** 业务对象的版本行（不含当前数据行），待生效、生效中、已失效和已删除的；暂存、已修订、已废弃的不是版本 */
    private static List<DynamicObject> loadVersions(String entity, long boId) {
        // The rows are wrapped in an ArrayList because the fixed-size Arrays.asList view would
        // reject the removeIf calls in hisVersionSaveCalc.
        return new ArrayList<>(Arrays.asList(BusinessDataServiceHelper.load(entity,
                "id,boid,bsed,bsled,hisversion,datastatus,iscurrentversion,event",
                new QFilter[]{new QFilter("boid", "=", boId), new QFilter("iscurrentversion", "=", Boolean.FALSE),
                    new QFilter("datastatus", "in", Arrays.asList(EnumHisDataVersionStatus.TO_BE_EFFECT.getStatus(),
                        EnumHisDataVersionStatus.EFFECTING.getStatus(), EnumHisDataVersionStatus.INVALIDED.getStatus(),
                        EnumHisDataVersionStatus.DELETED.getStatus()))})));
    }

    /**
     * Builds a new object of the same type, copies the fields, and then overrides the dates and
     * status. Callers adjust id or status afterwards when needed.
     */
    private static DynamicObject copy(DynamicObject source, Date bsed, Date bsled) {
        DynamicObject copy = new DynamicObject(source.getDynamicObjectType());
        HRDynamicObjectUtils.copy(source, copy);
        copy.set("bsed", bsed);
        copy.set("bsled", bsled);
        copy.set("datastatus", status(bsed, bsled));
        return copy;
    }

    /** 按今天所在的区间得出版本状态 */
    private static String status(Date bsed, Date bsled) {
        // Compares against today's date with the time cut off. If today is day 15, a range of days
        // 10–20 is in effect, days 16–20 is pending, and days 1–14 has expired.
        Date today = HRDateTimeUtils.truncateDate(new Date());
        if (bsed.after(today)) {
            return EnumHisDataVersionStatus.TO_BE_EFFECT.getStatus();
        }
        return bsled.before(today) ? EnumHisDataVersionStatus.INVALIDED.getStatus() : EnumHisDataVersionStatus.EFFECTING.getStatus();
    }

    /** 某日零点加若干天 */
    private static Date addDays(Date date, int days) {
        // The time of day is dropped before adding days, so results fall at midnight in the
        // default time zone, and months roll over as needed.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(HRDateTimeUtils.truncateDate(date));
        calendar.add(Calendar.DAY_OF_MONTH, days);
        return calendar.getTime();
    }

    private static boolean sameDay(Date left, Date right) {
        return HRDateTimeUtils.truncateDate(left).equals(HRDateTimeUtils.truncateDate(right));
    }
}
