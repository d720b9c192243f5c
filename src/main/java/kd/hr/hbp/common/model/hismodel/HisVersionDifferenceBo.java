/*
 * A plain mutable result object with no logic of its own. The difference is kept as an unparsed
 * string, so readers must parse it themselves, and each attachment side is stored and returned
 * exactly as set.
 */
package kd.hr.hbp.common.model.hismodel;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.ILocaleString;

/**
 * 两个版本的差异：实体、差异内容（JSON）和两边的附件
 */
public class HisVersionDifferenceBo {

    /**
     * Defaults to false, so a result built without calling setSuccess reads as not successful.
     */
    private boolean success;

    private String entityNumber;

    private ILocaleString entityName;

    private String differenceInfo;

    /**
     * Each attachment is an untyped key-value map whose keys are whatever the producer put in. The
     * old and new lists are kept apart, so either side may be null or empty on its own.
     */
    private List<Map<String, Object>> oldAttachments;

    private List<Map<String, Object>> newAttachments;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public ILocaleString getEntityName() {
        return entityName;
    }

    public void setEntityName(ILocaleString entityName) {
        this.entityName = entityName;
    }

    public String getDifferenceInfo() {
        return differenceInfo;
    }

    public void setDifferenceInfo(String differenceInfo) {
        this.differenceInfo = differenceInfo;
    }

    public List<Map<String, Object>> getOldAttachments() {
        return oldAttachments;
    }

    public void setOldAttachments(List<Map<String, Object>> oldAttachments) {
        this.oldAttachments = oldAttachments;
    }

    public List<Map<String, Object>> getNewAttachments() {
        return newAttachments;
    }

    public void setNewAttachments(List<Map<String, Object>> newAttachments) {
        this.newAttachments = newAttachments;
    }
}
