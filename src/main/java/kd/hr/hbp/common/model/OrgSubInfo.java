/*
 * Holds one permitted administrative organization together with whether its subordinates are
 * included and its structure long number; structNumber and structProjectId are filled only through
 * their setters.
 */
package kd.hr.hbp.common.model;

/**
 * 有权限的行政组织：组织ID、是否包含下级、结构长编码
 */
public class OrgSubInfo {

    private Long orgId;
    private boolean containsSub;
    private String longStructNumber;
    private String structNumber;
    private long structProjectId;

    public OrgSubInfo() {
    }

    /**
     * This constructor leaves structNumber null and structProjectId at 0.
     */
    public OrgSubInfo(Long orgId, boolean containsSub, String longStructNumber) {
        this.orgId = orgId;
        this.containsSub = containsSub;
        this.longStructNumber = longStructNumber;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public boolean isContainsSub() {
        return containsSub;
    }

    public void setContainsSub(boolean containsSub) {
        this.containsSub = containsSub;
    }

    public String getLongStructNumber() {
        return longStructNumber;
    }

    public void setLongStructNumber(String longStructNumber) {
        this.longStructNumber = longStructNumber;
    }

    /** 结构编码：结构长编码的最后一段 */
    public String getStructNumber() {
        return structNumber;
    }

    public void setStructNumber(String structNumber) {
        this.structNumber = structNumber;
    }

    public void setStructProjectId(long structProjectId) {
        this.structProjectId = structProjectId;
    }

    @Override
    public String toString() {
        // The text shows only orgId, containsSub and longStructNumber; structNumber and
        // structProjectId are left out.
        return "OrgSubInfo{orgId=" + orgId + ", containsSub=" + containsSub + ", longStructNumber=" + longStructNumber + "}";
    }
}
