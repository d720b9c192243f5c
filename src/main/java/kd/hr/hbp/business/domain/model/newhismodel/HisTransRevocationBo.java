/*
 * Pairs one entity number with the business-object ids to revoke in it. revocationEvent loads each
 * id's versions from this entity and iterates the id list directly, so the list must be set.
 */
package kd.hr.hbp.business.domain.model.newhismodel;

import java.util.List;

/**
 * 撤销事件时一个实体要撤销的业务数据
 */
public class HisTransRevocationBo {

    private String entityNumber;

    private List<Long> boId;

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public List<Long> getBoId() {
        return boId;
    }

    public void setBoId(List<Long> boId) {
        this.boId = boId;
    }
}
