/*
 * Static queries over history-model entity rows, each run through an HRBaseServiceHelper that is
 * either passed in or built for the entity number. Most look up one row by id, or by boid combined
 * with status and current-version filters, and read only the listed fields of the first match. The
 * to-be-effective lookups collect the boids that still have versions with that status, through a
 * shared private helper that adds an optional start-date condition.
 */
package kd.hr.hbp.business.domain.repository;

import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.constants.newhismodel.EnumHisDataVersionStatus;

/**
 * 历史模型实体数据的查询。一个业务对象（boid）有多个版本；当前版本的 id 等于 boid，
 * 其余版本（暂存、待生效、已失效、已修订……）各有自己的 id，boid 指向当前版本。
 */
public class HisCommonEntityRepository {

    private HisCommonEntityRepository() {
    }

    /** 按主键加载全部字段 */
    public static DynamicObject getAllFieldsDy(HRBaseServiceHelper helper, Long pkId) {
        return helper.loadDynamicObject(new QFilter("id", "=", pkId));
    }

    /** 非时序数据按主键取版本状态与版本号 */
    public static DynamicObject getNonLineDy(HRBaseServiceHelper helper, Long pkId) {
        // Only the four listed fields can be read from the result.
        return helper.queryOriginalOne("id, boid, datastatus, hisversion", new QFilter("id", "=", pkId));
    }

    /** 非时序数据：业务对象的暂存版本（变更保存后尚未确认的版本），没有时为 null */
    public static DynamicObject getNonLineTimeTempByBoid(HRBaseServiceHelper helper, Long boid) {
        // If several temp rows share the boid, only the first match is returned.
        return helper.queryOriginalOne("id, boid, iscurrentversion, datastatus, hisversion",
            new QFilter[] {new QFilter("boid", "=", boid),
                new QFilter("datastatus", "=", EnumHisDataVersionStatus.TEMP.getStatus())});
    }

    /** 业务对象当前版本的名称 */
    public static DynamicObject getCurrentDyName(HRBaseServiceHelper helper, Long boid) {
        // The current version is picked by its flag, not by comparing id with boid.
        return helper.queryOriginalOne("id, name", new QFilter[] {new QFilter("boid", "=", boid),
            new QFilter("iscurrentversion", "=", Boolean.TRUE)});
    }

    /** 非时序数据：业务对象当前生效的版本 */
    public static DynamicObject getNonLineRelCurEffectingDy(HRBaseServiceHelper helper, Long boid) {
        // Both conditions must hold, so a current version that is not yet in effect is not
        // returned.
        return helper.queryOriginalOne("id, boid, masterid, hisversion", new QFilter[] {
            new QFilter("boid", "=", boid), new QFilter("iscurrentversion", "=", Boolean.TRUE),
            new QFilter("datastatus", "=", EnumHisDataVersionStatus.EFFECTING.getStatus())});
    }

    /** 所选版本的失效日期 */
    public static Date getCurrentRowBsled(String entityNumber, Object pkId) {
        DynamicObject dy = new HRBaseServiceHelper(entityNumber).queryOriginalOne("bsled", new QFilter("id", "=", pkId));
        // A missing row gives a null date instead of an exception.
        return dy == null ? null : dy.getDate("bsled");
    }

    /**
     * Unlike the overload that takes a field list, this one loads the whole object.
     */
    public static DynamicObject queryHisLineDy(String entityNumber, Object pkId) {
        return new HRBaseServiceHelper(entityNumber).loadDynamicObject(new QFilter("id", "=", pkId));
    }

    /** 按主键查询所选字段 */
    public static DynamicObject queryHisLineDy(String entityNumber, Object pkId, String selectProperties) {
        return new HRBaseServiceHelper(entityNumber).queryOriginalOne(selectProperties, new QFilter("id", "=", pkId));
    }

    /** 所选数据（当前版本）的生效日期 */
    public static DynamicObject[] queryCurrentDataForEffDate(HRBaseServiceHelper helper, Collection<Long> ids) {
        return helper.query("id, boid, bsed", new QFilter[] {new QFilter("id", "in", ids)});
    }

    /** 这些业务对象中，在该日期及以后还有待生效版本的业务对象 */
    public static Set<Long> getAllToBeEffectBoIdByBoId(HRBaseServiceHelper helper, Collection<Long> boIds, Date date) {
        // The comparison is inclusive, so a pending version that starts on the date itself counts.
        // A null date drops the date condition in the helper.
        return toBeEffectBoIds(helper, boIds, new QFilter("bsed", ">=", date));
    }

    /** 这些数据的业务对象中，生效日期之后还有待生效版本的业务对象 */
    public static Set<Long> getAllToBeEffectBoIdByBoId(HRBaseServiceHelper helper, DynamicObject[] dys) {
        Set<Long> result = new HashSet<>();
        for (DynamicObject dy : dys) {
            // When the row has no boid value, its id is used instead.
            long boid = dy.get("boid") == null ? dy.getLong("id") : dy.getLong("boid");
            Date bsed = dy.getDate("bsed");
            // Runs one query per row and requires a start strictly after that row's start. With a
            // null start, any pending version counts. Merging into a set collapses repeated boids.
            result.addAll(toBeEffectBoIds(helper, Arrays.asList(boid), bsed == null ? null : new QFilter("bsed", ">", bsed)));
        }
        return result;
    }

    private static Set<Long> toBeEffectBoIds(HRBaseServiceHelper helper, Collection<Long> boIds, QFilter dateFilter) {
        // Always limits the search to the given boids and to the to-be-effective status.
        QFilter filter = new QFilter("boid", "in", boIds)
            .and("datastatus", "=", EnumHisDataVersionStatus.TO_BE_EFFECT.getStatus());
        // The date condition is appended only when it is given and carries a non-null value.
        if (dateFilter != null && dateFilter.getValue() != null) {
            filter.and(dateFilter);
        }
        Set<Long> result = new HashSet<>();
        // Only boid is read, and the set keeps each boid once even when it has several pending
        // versions.
        for (DynamicObject dy : helper.queryOriginalCollection("boid", new QFilter[] {filter})) {
            result.add(dy.getLong("boid"));
        }
        return result;
    }
}
