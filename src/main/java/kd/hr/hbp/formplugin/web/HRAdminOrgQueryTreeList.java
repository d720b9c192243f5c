/*
 * Lazy-loading tree list over the administrative organization structure entity, rooted at the
 * admin root org. Each expanded node's children are queried by parent org with filters built from
 * the show-department, show-disabled and show-unused flags. The isleaf field of each child is then
 * reset from a grouped SQL count of sub-organizations, and only children in the id set from
 * getAllTreeOrgIds are kept. That set holds the user's permitted orgs plus all their ancestors
 * along structlongnumber and is cached as JSON under treeOrgIds; the refresh button clears it and
 * two permission cache keys so the next load rebuilds them.
 */
package kd.hr.hbp.formplugin.web;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DBRoute;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.hbp.business.dao.factory.HRBaseDaoFactory;
import kd.hr.hbp.business.util.OrgServiceUtil;
import kd.hr.hbp.common.model.AdminOrgQueryParamInfo;
import kd.hr.hbp.common.model.HRFilterFieldInfo;
import kd.hr.hbp.common.model.HRFilterFieldItemInfo;
import kd.hr.hbp.common.util.HRDBUtil;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.imp.AdminOrgTreeHelper;

@Deprecated
public class HRAdminOrgQueryTreeList extends HRStandardTreeList {


    /**
     * CHK_SHOW_DEPT and CHK_SHOW_DISABLE are read both as custom show parameter names and as page
     * cache keys.
     */
    public static final String CHK_INCLUDE_CHILD = "chkincludechild";
    public static final String CHK_SHOW_DEPT = "chkshowdept";
    public static final String CHK_SHOW_DISABLE = "chkshowdisable";
    public static final String ID_ORGTYPE_GROUP = "1010";
    public static final String ID_ORGTYPE_COMPANY = "1020";
    public static final String ID_ORGTYPE_REGION = "1030";
    public static final String ID_ORGTYPE_DEPARTMENT = "1040";

    public HRAdminOrgQueryTreeList() {
        // The root id is passed as a string; getRootDynamicObject parses it back to a long.
        super("haos_adminorgstruct", OrgServiceUtil.getAdminRootOrgId() + "", false);
    }

    @Override
    protected DynamicObject getRootDynamicObject() {
        String selectFields = "adminorg.id id, adminorg.name name,structlongnumber longnumber";
        // The root row is the current version of the structure row for the root org, aliased to
        // id, name and longnumber like the child rows.
        QFilter filter = new QFilter("adminorg", "=", Long.valueOf(getRootId()));
        QFilter currentFilter = new QFilter("iscurrentversion", "=", "1");
        QFilter[] filterArray = new QFilter[]{filter, currentFilter};
        DynamicObject rootDynamic = HRBaseDaoFactory.getInstance(getEntityName()).queryOriginalOne(selectFields, filterArray);
        return rootDynamic;
    }

    @Override
    protected DynamicObjectCollection getTreeViewCollection(String entityName, String parentId) {
        // The parent's return value is not used; the collection returned is built entirely below.
        super.getTreeViewCollection(entityName, parentId);
        String selectFields = "adminorg.id id, adminorg.name name,parentorg,structlongnumber longnumber,isleaf";
        QFilter parentFilter = new QFilter("parentorg", "=", Long.valueOf(parentId));
        boolean isShowDepartment = isShowDepartment();
        boolean isShowDisable = isShowDisable();
        boolean isShowUnUsing = isShowUnUsing();
        // The helper combines the parent filter with the three display flags; children are ordered
        // by structlongnumber.
        QFilter[] filters = AdminOrgTreeHelper.getFilterArrayByFilterParams(parentFilter, isShowDepartment, isShowDisable, isShowUnUsing);
        DynamicObjectCollection dynObjColl = HRBaseDaoFactory.getInstance(entityName).queryColl(selectFields, filters, "structlongnumber");
        List<String> orgIdList = getOrgIdList(dynObjColl);
        AdminOrgQueryParamInfo queryParamInfo = new AdminOrgQueryParamInfo(isShowDepartment, isShowDisable, isShowUnUsing);
        List<String> allTreeOrgIds = getAllTreeOrgIds();//获取树控件行政组织ID 集合
        // 根据下级组织数量重新设置各树节点是否为叶子节点
        resetIsLeafFieldOfSubTreeNode(dynObjColl, orgIdList, queryParamInfo, allTreeOrgIds);
        // When the custom parameters are absent, isShowDepartment and isShowDisable fall back to
        // these cached values on later expansions.
        getPageCache().put("chkshowdept", String.valueOf(isShowDepartment));
        getPageCache().put("chkshowdisable", String.valueOf(isShowDisable));
        // Only children whose id is in the tree id set are returned.
        return getAllHasPermOrgs(dynObjColl);
    }

    @Override
    protected HRFilterFieldInfo getHRFilterFieldInfo() {
        List<HRFilterFieldItemInfo> hrFilterFieldItemInfos = new ArrayList<>();
        HRFilterFieldItemInfo hrFilterFieldItemInfo = new HRFilterFieldItemInfo("adminorg", "adminorg");
        hrFilterFieldItemInfos.add(hrFilterFieldItemInfo);
        HRFilterFieldInfo hrFilterFieldInfo = new HRFilterFieldInfo(hrFilterFieldItemInfos);
        return hrFilterFieldInfo;
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        // Keys are compared in lower case, so any casing of tblrefresh matches; clearing
        // treeOrgIds makes getAllTreeOrgIds query again on the next load.
        switch (evt.getItemKey().toLowerCase(Locale.ROOT)) {
            case "tblrefresh":
                getPageCache().put("treeOrgIds", null);
                getPageCache().put("permorgids", null);
                getPageCache().put("permfilter", null);
                break;
            default:
                break;
        }

    }

    /**
     * 是否显示停用组织
     *
     * @return
     */
    protected boolean isShowDisable() {
        boolean isShowDisable = false;
        // A custom show parameter takes precedence over the page cache; with neither, disabled
        // orgs are hidden (false).
        Boolean isShowDisableParam = (Boolean) this.getView().getFormShowParameter().getCustomParam(CHK_SHOW_DISABLE);
        if (isShowDisableParam == null) {
            String cacheStrShowDisable = getPageCache().get(CHK_SHOW_DISABLE);
            isShowDisable = cacheStrShowDisable != null ? Boolean.parseBoolean(cacheStrShowDisable) : false;
        } else {
            isShowDisable = isShowDisableParam.booleanValue();
        }

        return isShowDisable;
    }

    /**
     * 是否显示部门组织
     *
     * @return
     */
    protected boolean isShowDepartment() {
        // Same lookup order as isShowDisable, but departments default to shown (true).
        boolean isShowDepartment = true;
        Boolean isShowDepartmentParam = (Boolean) this.getView().getFormShowParameter().getCustomParam(CHK_SHOW_DEPT);
        if (isShowDepartmentParam == null) {
            String cacheStrShowDept = getPageCache().get(CHK_SHOW_DEPT);
            isShowDepartment = cacheStrShowDept != null ? Boolean.parseBoolean(cacheStrShowDept) : true;
        } else {
            isShowDepartment = isShowDepartmentParam.booleanValue();
        }

        return isShowDepartment;
    }

    /**
     * 是否显示未使用组织
     *
     * @return
     */
    protected boolean isShowUnUsing() {
        // Always true here, so the condition appendSql adds for unused orgs is never applied
        // unless a subclass overrides this.
        return true;
    }


    /**
     * Reads the id alias used by the tree rows.
     */
    private List<String> getOrgIdList(DynamicObjectCollection dynamicObjectColl) {
        List<String> orgIdList = new ArrayList<>(dynamicObjectColl.size());
        int size = dynamicObjectColl.size();

        for (int i = 0; i < size; ++i) {
            orgIdList.add(String.valueOf(((DynamicObject) dynamicObjectColl.get(i)).get("id")));
        }

        return orgIdList;
    }

    /**
     * Raw query rows carry the unaliased adminorg.id field, hence the separate overload.
     */
    private List<String> getOrgIdList(DynamicObject[] dynObjColl) {
        List<String> orgIdList = new ArrayList<>(dynObjColl.length);
        int len = dynObjColl.length;

        for (int i = 0; i < len; ++i) {
            DynamicObject dynamicObject = dynObjColl[i];
            orgIdList.add(String.valueOf(dynamicObject.get("adminorg.id")));
        }

        return orgIdList;
    }

    private void resetIsLeafFieldOfSubTreeNode(DynamicObjectCollection dynObjColl, List<String> orgIds, AdminOrgQueryParamInfo queryParamInfo, List<String> treeOrgIdList) {
        // With no children, no count query is run and the collection is left as queried.
        if (orgIds.size() > 0) {
            Map<String, Integer> subAdminOrgCountMap = getSubAdminOrgCountMap(queryParamInfo, orgIds, treeOrgIdList);
            DynamicObject dynamicObject = null;
            int size = dynObjColl.size();

            for (int i = 0; i < size; ++i) {
                dynamicObject = (DynamicObject) dynObjColl.get(i);
                long id = dynamicObject.getLong("id");
                // The map is keyed by the parent id as a string, so the long id is converted to
                // match; a missing key or a count of 0 makes a leaf, while a count of 2 makes the
                // node expandable.
                if (subAdminOrgCountMap.get(String.valueOf(id)) != null && ((Integer) subAdminOrgCountMap.get(String.valueOf(id))).intValue() > 0) {
                    dynamicObject.set("isleaf", Boolean.FALSE);
                } else {
                    dynamicObject.set("isleaf", Boolean.TRUE);
                }
            }
        }

    }


    private DynamicObjectCollection getAllHasPermOrgs(DynamicObjectCollection dynamicObjectCollection) {
        List<String> treeOrgIds = this.getAllTreeOrgIds();
        DynamicObjectCollection hasPermTreeOrgDys = new DynamicObjectCollection();
        Iterator<DynamicObject> iterator = dynamicObjectCollection.iterator();
        while (iterator.hasNext()) {
            DynamicObject dy = iterator.next();
            String orgId = String.valueOf(dy.get("id"));
            if (treeOrgIds.contains(orgId)) {
                hasPermTreeOrgDys.add(dy);
            }
        }
        return hasPermTreeOrgDys;
    }


    /**
     * 获取登陆人在树结构接收范围内且能组建成树型结构的所有行政组织ID集合
     * 说明：此行政组织ID集合仅用来在重构行政组织下拉树节点时，筛选真正要显示到树节点上的下级行政组织的；
     * 重构行政组织下拉树节点时传入的行政组织下级节点均是从树控件的递归查出的，查出的多余数据已经过了一次登陆人可管理的行政组织过滤，
     * 所以此处使用该方法过滤登陆人在数据库查询到的该上级行政组织下所有的下级行政组织ID，以保证树形节点能正确成型
     *
     * @return List<String>
     */
    private List<String> getAllTreeOrgIds() {
        String pagecachedata = (String) this.getPageCache().get("treeOrgIds");
        // A non-empty cached list is reused without querying permissions again until the refresh
        // button clears it.
        if (!HRStringUtils.isEmpty(pagecachedata)) {
            List<String> result = SerializationUtils.fromJsonStringToList(pagecachedata, String.class);
            return result;
        } else {
            QFilter orgIdFilter = null;
            QFilter currentFilter = new QFilter("iscurrentversion", "=", "1");
            Long userId = Long.valueOf(RequestContext.get().getUserId());
            boolean isSuper = PermissionServiceHelper.isSuperUser(userId);
            // Non-super users are limited to the orgs returned by getPermOrgs.
            if (!isSuper) {
                orgIdFilter = new QFilter("adminorg.id", "in", this.getPermOrgs());
            }

            DynamicObject[] orgDys = HRBaseDaoFactory.getInstance(this.getEntityName()).query("structlongnumber", new QFilter[]{currentFilter, orgIdFilter});
            List<String> structLongNumbers = new ArrayList<>();
            int orgCount = orgDys.length;

            for (int i = 0; i < orgCount; ++i) {
                DynamicObject orgDyc = orgDys[i];
                // 沿长编码逐级向上收集所有上级组织的长编码
                for (String structLongNumber = orgDyc.getString("structlongnumber"); !HRStringUtils.isEmpty(structLongNumber); structLongNumber = HRStringUtils.substringBeforeLast(structLongNumber, "!")) {
                    structLongNumbers.add(structLongNumber);

                    // If substringBeforeLast returns the number unchanged, as for a number without
                    // '!', the break ends the walk; otherwise the loop continues with the shorter
                    // prefix. For a!b!c the loop adds a!b!c, then a!b, then a.
                    String tag = HRStringUtils.substringBeforeLast(structLongNumber, "!");
                    if (HRStringUtils.equals(structLongNumber, tag)) {
                        break;
                    }
                }
            }

            QFilter structLongNumberFilter = new QFilter("structlongnumber", "in", structLongNumbers);
            // Resolving the ancestor numbers back to org ids puts parents the user has no direct
            // permission on into the set, so permitted orgs stay connected to the root.
            DynamicObject allTreeDys[] = HRBaseDaoFactory.getInstance(this.getEntityName()).query("adminorg.id", structLongNumberFilter.and(currentFilter));
            List<String> allTreeOrgIds = getOrgIdList(allTreeDys);
            // Cached as JSON so later expansions on the same page skip both queries.
            this.getPageCache().put("treeOrgIds", SerializationUtils.toJsonString(allTreeOrgIds));

            return allTreeOrgIds;
        }
    }

    /**
     * Maps each parent org id, read as a string, to the number of its child structure rows that
     * pass the filters; parents with no such children are absent from the map.
     */
    public static Map<String, Integer> getSubAdminOrgCountMap(AdminOrgQueryParamInfo queryParamInfo, List<String> orgIdList, List<String> treeOrgIdList) {
        StringBuilder selectSql = new StringBuilder();
        // The standard type id is converted with TO_INTEGER so it can be joined to the standard
        // type table's id.
        selectSql.append("select orgstruct.fparentid as \"parentid\",count(orgstruct.fadminorgid) as \"suborgcount\"").append(" from t_haos_adminstruct orgstruct ").append(" inner join t_haos_adminorg adminOrg on adminOrg.fid=orgstruct.fadminorgid").append(" inner join t_haos_adminorgtype orgtype on orgtype.fid=adminOrg.fadminorgtypeid").append(" inner join t_haos_adminorgtypestd orgtypestd on orgtypestd.fid=TO_INTEGER(orgtype.fadminorgtypestdid)");
        // The constant 1=1 condition lets appendSql start every added condition with and.
        selectSql.append(" where 1=1 and orgstruct.fiscurrentversion = '1'");
        appendSql(queryParamInfo, orgIdList, treeOrgIdList, selectSql);
        selectSql.append(" group by orgstruct.fparentid");
        Map<String, Integer> subOrgCountMap = new HashMap<>();
        DataSet rs = null;

        Iterator<Row> iterator;
        try {
            // No bind parameters are passed; every value is written into the SQL text by
            // appendSql.
            rs = HRDBUtil.queryDataSet("hr_haos_getsuborgcount", new DBRoute("hr"), selectSql.toString(), (Object[]) null);
            iterator = rs.iterator();

            while (iterator != null && iterator.hasNext()) {
                Row data = iterator.next();
                subOrgCountMap.put(data.getString("parentid"), data.getInteger("suborgcount"));
            }
        } catch (Exception e) {
            throw e;
        } finally {
            // The data set is closed in finally whether reading completes or throws.
            if (rs != null) {
                rs.close();
            }

        }

        return subOrgCountMap;
    }

    private static void appendSql(AdminOrgQueryParamInfo queryParamInfo, List<String> orgIdList, List<String> treeOrgIdList, StringBuilder selectSql) {
        String idString;
        // A null or empty list adds no condition, so the count is then not limited to those
        // parents or orgs.
        if (null != orgIdList && orgIdList.size() > 0) {
            idString = String.join(",", orgIdList);
            selectSql.append(" and orgstruct.FPARENTID in (").append(idString).append(')');
        }

        if (null != treeOrgIdList && treeOrgIdList.size() > 0) {
            idString = String.join(",", treeOrgIdList);
            selectSql.append(" and adminOrg.FID in (").append(idString).append(')');
        }

        if (!queryParamInfo.isShowDept()) {
            // When departments are hidden, only standard types 1010, 1020 and 1030 are counted,
            // the same ids as the group, company and region constants in HRAdminOrgConstant.
            selectSql.append(" and orgtypestd.fid in (").append("1010").append(',').append("1020").append(',').append("1030").append(')');
        }

        if (!queryParamInfo.isShowDisable()) {
            // Hiding disabled orgs excludes fenable '0'; the unused-org flag below excludes
            // fenable '2' in the same way.
            selectSql.append(" and adminOrg.fenable!='").append('0').append('\'');
        }

        if (!queryParamInfo.isShowUnUsing()) {
            selectSql.append(" and adminOrg.fenable!='").append('2').append('\'');
        }

    }


}
