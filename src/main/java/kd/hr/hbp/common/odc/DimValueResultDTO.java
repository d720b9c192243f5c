/*
 * Result bean whose id list starts as an empty ArrayList, so getOrgIds returns null only if a
 * caller has set null.
 */
package kd.hr.hbp.common.odc;

import java.util.ArrayList;
import java.util.List;

/**
 * 维度权限结果：全部有权限，或有权限的组织ID
 */
public class DimValueResultDTO {

    private boolean all;

    private List<Long> orgIds = new ArrayList<>();

    public boolean isAll() {
        return all;
    }

    public void setAll(boolean all) {
        this.all = all;
    }

    public List<Long> getOrgIds() {
        return orgIds;
    }

    public void setOrgIds(List<Long> orgIds) {
        this.orgIds = orgIds;
    }
}
