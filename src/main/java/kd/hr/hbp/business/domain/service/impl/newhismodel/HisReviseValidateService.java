/*
 * Checks used before a version is revised. Each is a stateless query on entity metadata or stored
 * rows: whether the entity is a tree with a parent field, whether the business object has exactly
 * one countable version, and whether the data was created by the current organization.
 */
package kd.hr.hbp.business.domain.service.impl.newhismodel;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.constants.newhismodel.EnumHisDataVersionStatus;

/** 版本修订前的校验 */
public class HisReviseValidateService {
    private static final HisReviseValidateService SERVICE = new HisReviseValidateService();

    private HisReviseValidateService() {
    }

    public static HisReviseValidateService getInstance() {
        return SERVICE;
    }

    /** 树形实体（有上级字段 parent）的版本修订不能改生效日期 */
    public boolean isTreeModel(String entityNumber) {
        return EntityMetadataCache.getDataEntityType(entityNumber).getProperties().stream()
            .anyMatch(property -> "parent".equals(property.getName()));
    }

    /** 业务对象是否只有一个版本（不计暂存、已修订、已废弃、已删除的） */
    public boolean hasOnlyOneVersion(String entityNumber, Object boid) {
        // Only non-current rows that are effecting, invalid or to be effective are counted. The
        // result is true for exactly one such row, so zero versions also gives false.
        return new HRBaseServiceHelper(entityNumber).queryOriginalCollection("id", new QFilter[] {
            new QFilter("boid", "=", boid), new QFilter("iscurrentversion", "=", Boolean.FALSE),
            new QFilter("datastatus", "in", new String[] {
                EnumHisDataVersionStatus.EFFECTING.getStatus(), EnumHisDataVersionStatus.INVALIDED.getStatus(),
                EnumHisDataVersionStatus.TO_BE_EFFECT.getStatus()})}).size() == 1;
    }

    /**
     * 只能修订本组织创建的数据：数据有创建组织（createorg）时，须是当前组织；没有创建组织的数据都可修订。
     */
    public boolean reviseOrgValidate(IFormView view, Object pkId, String entityNumber) {
        if (EntityMetadataCache.getDataEntityType(entityNumber).getProperties().stream()
            .noneMatch(property -> "createorg".equals(property.getName()))) {
            return true;
        }
        DynamicObject data = new HRBaseServiceHelper(entityNumber).queryOriginalOne("createorg", pkId);
        // A missing row or an empty createorg passes. Otherwise the stored organization id must
        // equal the request context's organization id.
        return data == null || data.get("createorg") == null
            || data.getLong("createorg") == RequestContext.get().getOrgId();
    }
}
