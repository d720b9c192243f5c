/*
 * Reads history-model rows of one entity through a new HRBaseServiceHelper built from the entity
 * number on each call. It returns enable values keyed by primary key, the temporary versions of a
 * business object, and the preset flag of its current row. The single instance holds no state, so
 * the calls need no particular order. hasTempVersion is only a non-empty check on
 * queryAllTempVersions.
 */
package kd.hr.hbp.business.domain.repository;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.constants.newhismodel.EnumHisDataVersionStatus;

/**
 * 时序性历史模型数据的查询：一个业务对象（boid）的当前数据与它的各个版本。
 */
public class HisLineTimeDao {
    private static final HisLineTimeDao DAO = new HisLineTimeDao();

    private HisLineTimeDao() {
    }

    public static HisLineTimeDao getInstance() {
        return DAO;
    }

    /** 按主键取 enable 字段的值 */
    public Map<Object, String> queryEnables(String entityNumber, Collection<Object> pks) {
        // The map is sized to the requested keys. A key with no matching row gets no entry.
        Map<Object, String> enables = new HashMap<>(pks.size());
        for (DynamicObject dy : new HRBaseServiceHelper(entityNumber).queryOriginalCollection("id, enable",
            new QFilter[] {new QFilter("id", "in", pks)})) {
            enables.put(dy.get("id"), dy.getString("enable"));
        }
        return enables;
    }

    /** 业务对象是否有暂存版本（变更保存后尚未确认） */
    public boolean hasTempVersion(String entityNumber, Object boId) {
        return !queryAllTempVersions(entityNumber, boId).isEmpty();
    }

    /** 业务对象的全部暂存版本，按修改时间先后 */
    public DynamicObjectCollection queryAllTempVersions(String entityNumber, Object boId) {
        return new HRBaseServiceHelper(entityNumber).queryOriginalCollection("id, number, name, modifier, modifytime",
            new QFilter[] {new QFilter("boid", "=", boId),
                new QFilter("datastatus", "=", EnumHisDataVersionStatus.TEMP.getStatus())}, "modifytime");
    }

    /** 业务对象当前数据是否系统预置 */
    public boolean queryCurrentDataIsSysPreset(String entityNumber, Long boId) {
        DynamicObject current = new HRBaseServiceHelper(entityNumber).queryOriginalOne("issyspreset",
            new QFilter[] {new QFilter("id", "=", boId)});
        // A missing row counts as not preset, so an unknown boId gives false instead of failing.
        return current != null && current.getBoolean("issyspreset");
    }
}
