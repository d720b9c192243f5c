/*
 * Shared string keys for the admin organization tree: checkbox control ids, organization type ids,
 * the structure entity, field paths and a page cache key.
 */
package kd.hr.hbp.formplugin.web;

public interface HRAdminOrgConstant {

    /**
     * 勾选注册复选框控件ID：包含下级行政组织
     */
    String CHK_INCLUDE_CHILD = "chkincludechild";
    /**
     * 勾选注册复选框控件ID：包含部门
     */
    String CHK_SHOW_DEPT = "chkshowdept";
    /**
     * 勾选注册复选框控件ID：包含停用
     */
    String CHK_SHOW_DISABLE = "chkshowdisable";

    /**
     * 集团类型
     */
    String ID_ORGTYPE_GROUP = "1010";
    /**
     * 公司类型
     */
    String ID_ORGTYPE_COMPANY = "1020";

    /**
     * 地区类型
     */
    String ID_ORGTYPE_REGION = "1030";
    /**
     * 部门类型
     */
    String ID_ORGTYPE_DEPARTMENT = "1040";
    /**
     * 业务实体：行政组织结构
     */
    String HAOS_ADMINSTRUCT = "haos_adminorgstruct";
    /**
     * Same string that HRAdminOrgQueryTreeList uses as the page cache key for its JSON list of
     * tree organization ids.
     */
    String TREE_ORG_IDS = "treeOrgIds";

    String ADMINORG_ENABLE = "adminorg.enable";
    String ADMINORG_ID = "adminorg.id";
    String STRUCTLONGNUMBER = "structlongnumber";

}
