/*
 * Holds the settings for building an organization tree. The structure entity, the main entity and
 * the history flag are fixed by the constructor; the other options are mutable and start with
 * defaults. Child inclusion and permission filtering start on, and the current-date flag starts
 * off. The organization type, the initial status and the classification list start null. The data
 * status list is built once per instance from the enum's effecting and invalided statuses and is
 * returned as is, with no setter.
 */
package kd.hr.hbp.common.util.org.model;

import java.util.Arrays;
import java.util.List;

import kd.hr.hbp.common.constants.newhismodel.EnumHisDataVersionStatus;

/**
 * 组织树模型：树读取的结构实体与主实体、是否历史树、是否按权限过滤树、团队分类等，由使用模板的应用构造后传入
 */
public class OrgTreeModel {

    private final String entityName;
    private final String mainEntityName;
    private final boolean hisTree;
    private boolean includeChild = true;
    /**
     * There is no setter for this field, so isFilterTreePerm returns true for every instance.
     */
    private boolean filterTreePerm = true;
    private boolean curNowDate;
    private String orgType;
    private String initStatus;
    /** 生效中、已失效 */
    private final List<String> dataStatusList = Arrays.asList(EnumHisDataVersionStatus.EFFECTING.getStatus(), EnumHisDataVersionStatus.INVALIDED.getStatus());
    private List<Long> treeOtClassify;

    /**
     * @param entityName 组织结构实体（树的数据）
     * @param mainEntityName 组织主实体
     * @param hisTree 是否历史树（可按日期查看）
     */
    public OrgTreeModel(String entityName, String mainEntityName, boolean hisTree) {
        this.entityName = entityName;
        this.mainEntityName = mainEntityName;
        this.hisTree = hisTree;
    }

    public String getEntityName() {
        return entityName;
    }

    public String getMainEntityName() {
        return mainEntityName;
    }

    public boolean isHisTree() {
        return hisTree;
    }

    public boolean isIncludeChild() {
        return includeChild;
    }

    public void setIncludeChild(boolean includeChild) {
        this.includeChild = includeChild;
    }

    public boolean isFilterTreePerm() {
        return filterTreePerm;
    }

    public boolean isCurNowDate() {
        return curNowDate;
    }

    public void setCurNowDate(boolean curNowDate) {
        this.curNowDate = curNowDate;
    }

    public String getOrgType() {
        return orgType;
    }

    public void setOrgType(String orgType) {
        this.orgType = orgType;
    }

    public String getInitStatus() {
        return initStatus;
    }

    public void setInitStatus(String initStatus) {
        this.initStatus = initStatus;
    }

    public List<String> getDataStatusList() {
        return dataStatusList;
    }

    /** 组织团队树关注的团队分类 */
    public List<Long> getTreeOtClassify() {
        return treeOtClassify;
    }

    public void setTreeOtClassify(List<Long> treeOtClassify) {
        this.treeOtClassify = treeOtClassify;
    }
}
