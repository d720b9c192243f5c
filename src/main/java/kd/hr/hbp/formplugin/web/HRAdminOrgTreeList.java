/*
 * Tree-list plugin for the admin org structure, rooted at the admin root org and loaded one level
 * at a time. Each child load reads the department and disabled flags, writes them to the page
 * cache, and queries the direct children of the requested parent in structure project 1010. It
 * then hands those rows, their ids and the user's permission result to AdminOrgTreeHelper, which
 * produces the collection shown. A flag is read from the form's custom parameter when one is
 * given, and otherwise from the page cache. The refresh toolbar button nulls the cached org and
 * permission keys.
 */
package kd.hr.hbp.formplugin.web;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.dao.factory.HRBaseDaoFactory;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.business.util.OrgServiceUtil;
import kd.hr.hbp.common.model.AdminOrgQueryParamInfo;
import kd.hr.hbp.common.model.AuthorizedOrgResultWithSub;
import kd.hr.hbp.common.model.HRFilterFieldInfo;
import kd.hr.hbp.common.model.HRFilterFieldItemInfo;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.imp.AdminOrgTreeHelper;

public class HRAdminOrgTreeList extends HRStandardTreeList {

    /**
     * Each of the two flag keys names both a form custom parameter and a page-cache entry.
     */
    public static final String CHK_SHOW_DEPT = "chkshowdept";
    public static final String CHK_SHOW_DISABLE = "chkshowdisable";
    public static final String ID_ORGTYPE_GROUP = "1010";
    public static final String ID_ORGTYPE_COMPANY = "1020";
    public static final String ID_ORGTYPE_REGION = "1030";
    public static final String ID_ORGTYPE_DEPARTMENT = "1040";

    public HRAdminOrgTreeList() {
        super("haos_adminorgstruct", OrgServiceUtil.getAdminRootOrgId() + "", false);
    }

    @Override
    protected DynamicObject getRootDynamicObject() {
        // Only the current-version row of the root org is read, with its long number aliased as
        // longnumber.
        String selectFields = "adminorg.id id, adminorg.name name,structlongnumber longnumber";
        QFilter filter = new QFilter("adminorg", "=", Long.valueOf(this.getRootId()));
        QFilter currentFilter = new QFilter("iscurrentversion", "=", "1");
        QFilter[] filters = {filter, currentFilter};
        return HRBaseDaoFactory.getInstance(this.getEntityName()).queryOriginalOne(selectFields, filters);
    }

    @Override
    protected DynamicObjectCollection getTreeViewCollection(String entityName, String parentId) {
        boolean showDepartment = this.isShowDepartment();
        boolean showDisable = this.isShowDisable();
        boolean showUnUsing = this.isShowUnUsing();
        // Caching the flags lets later reads fall back to the last values used when the form has
        // no custom parameter.
        this.getPageCache().put(CHK_SHOW_DEPT, String.valueOf(showDepartment));
        this.getPageCache().put(CHK_SHOW_DISABLE, String.valueOf(showDisable));

        AdminOrgQueryParamInfo queryParamInfo = new AdminOrgQueryParamInfo(showDepartment, showDisable, showUnUsing);

        String selectFields =
                "adminorg.id id, adminorg.name name,parentorg,structlongnumber longnumber,isleaf,adminorg.structnumber structnumber";

        // parentId must parse as a long, or Long.valueOf throws NumberFormatException; the filter
        // keeps only direct children inside structure project 1010.
        QFilter filter = new QFilter("parentorg", "=", Long.valueOf(parentId));
        filter.and("structproject", "=", Long.valueOf(1010L));
        QFilter[] filters =
                AdminOrgTreeHelper.getFilterArrayByFilterParams(filter, showDepartment, showDisable, showUnUsing);

        // Children come back sorted by level, then by org id.
        DynamicObjectCollection firstLevelCollection = HRBaseDaoFactory.getInstance(entityName).queryColl(selectFields,
                filters, "level ASC,adminorg.id ASC");
        List<String> firstLevelIdList = this.getOrgIdList(firstLevelCollection);

        // The permission result goes to the helper together with the children's ids, and the
        // helper builds the returned rows from them.
        AuthorizedOrgResultWithSub permOrgResult = this.getPermOrgResultWithSub();

        return AdminOrgTreeHelper.getFirstLevelCollection(parentId, firstLevelCollection, firstLevelIdList,
                permOrgResult, queryParamInfo);
    }

    @Override
    @ExcludeFromJacocoGeneratedReport
    protected HRFilterFieldInfo getHRFilterFieldInfo() {
        List<HRFilterFieldItemInfo> filterFieldItemInfos = new ArrayList<>();
        HRFilterFieldItemInfo hrFilterFieldItemInfo = new HRFilterFieldItemInfo("adminorg", "adminorg");
        filterFieldItemInfos.add(hrFilterFieldItemInfo);

        return new HRFilterFieldInfo(filterFieldItemInfos);
    }

    @ExcludeFromJacocoGeneratedReport
    public void beforeItemClick(BeforeItemClickEvent evt) {
        // The key is lower-cased with Locale.ROOT so the match ignores case the same way in every
        // locale.
        if (HRStringUtils.equals(evt.getItemKey().toLowerCase(Locale.ROOT), "tblrefresh")) {
            this.getPageCache().put("treeOrgIds", null);
            this.getPageCache().put("permorgids", null);
            this.getPageCache().put("permfilter", null);
        }
    }

    @ExcludeFromJacocoGeneratedReport
    protected boolean isShowDisable() {
        // The custom parameter wins when present. Otherwise an absent cache value parses to false,
        // so disabled orgs are hidden by default.
        Boolean isshowdisableparam = (Boolean)this.getView().getFormShowParameter().getCustomParam(CHK_SHOW_DISABLE);
        boolean isShow;
        if (isshowdisableparam == null) {
            String cacheStrShow = this.getPageCache().get(CHK_SHOW_DISABLE);
            isShow = Boolean.parseBoolean(cacheStrShow);
        } else {
            isShow = isshowdisableparam;
        }

        return isShow;
    }

    /**
     * 读取是否显示部门
     */
    protected boolean isShowDepartment() {
        Boolean isShowDepartmentParam = (Boolean)this.getView().getFormShowParameter().getCustomParam(CHK_SHOW_DEPT);
        boolean isdepartment;
        if (isShowDepartmentParam == null) {
            String cacheStrShowDept = this.getPageCache().get(CHK_SHOW_DEPT);
            // Unlike the disabled flag, departments are shown when the cache holds no value; only
            // a cached "false" hides them.
            isdepartment = (cacheStrShowDept == null) || Boolean.parseBoolean(cacheStrShowDept);
        } else {
            isdepartment = isShowDepartmentParam;
        }
        return isdepartment;
    }

    /**
     * 是否显示未启用数据
     */
    protected boolean isShowUnUsing() {
        // Always true here; subclasses may override it to hide unused data.
        return true;
    }

    /**
     * 获取OrgId列表
     */
    private List<String> getOrgIdList(DynamicObjectCollection dynObjColl) {
        List<String> orgIdList = new ArrayList<>(dynObjColl.size());
        for (DynamicObject dynamicObject : dynObjColl) {
            // String.valueOf turns a missing id into the text "null" and not into a null entry.
            orgIdList.add(String.valueOf(dynamicObject.get("id")));
        }

        return orgIdList;
    }

}
