/*
 * Builds the first level of an administrative-organization tree: it sets a leaf flag on each node
 * and, when needed, trims the nodes to those the user may see. getFirstLevelCollection always
 * queries the direct children of the given first-level ids, but only to decide which nodes have
 * children. With all-org permission, or with a with-sub grant covering parentId, every node is
 * kept. Otherwise the struct numbers taken from the grants and from the direct children of
 * with-sub grants decide both leaf-ness and which nodes stay. Each structure query in this helper
 * is restricted to structproject 1010, and getFilterArrayByFilterParams turns the display switches
 * into the shared filter array.
 */
package kd.hr.hbp.formplugin.web.imp;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.dao.factory.HRBaseDaoFactory;
import kd.hr.hbp.common.model.AdminOrgQueryParamInfo;
import kd.hr.hbp.common.model.AuthorizedOrgResultWithSub;
import kd.hr.hbp.common.model.OrgSubInfo;
import kd.hr.hbp.common.util.HRStringUtils;

public class AdminOrgTreeHelper {

    private static final Log LOGGER = LogFactory.getLog(AdminOrgTreeHelper.class);

    /**
     * The rows of firstLevelCollection are changed in place, since isleaf is set on them, and the
     * returned collection is a new container that holds those same rows.
     */
    public static DynamicObjectCollection getFirstLevelCollection(String parentId,
        DynamicObjectCollection firstLevelCollection, List<String> firstLevelIdList,
        AuthorizedOrgResultWithSub permOrgResult, AdminOrgQueryParamInfo queryParamInfo) {
        List<OrgSubInfo> orgsWithSub = permOrgResult.getHasPermOrgsWithSub();
        DynamicObjectCollection secondLevelCollection =
            getSecondLevelOrgs(firstLevelIdList, queryParamInfo);
        // With all-org permission the check short-circuits, so no long-number query is made for
        // parentId.
        boolean hasAll = false;
        if (permOrgResult.isHasAllOrgPerm()) {
            hasAll = true;
        } else {
            hasAll = hasAllCurrentNodePerm(parentId, orgsWithSub);
        }
        if (hasAll) {
            return getFirstLevelWithAllPerm(firstLevelCollection, secondLevelCollection);
        }
        return getFirstLevelWithoutAllPerm(firstLevelCollection, secondLevelCollection, orgsWithSub);
    }

    /**
     * A node becomes non-leaf exactly when some second-level row names it as parentorg; for
     * first-level ids 101 and 102 and a single child row under 101, 101 gets isleaf false and 102
     * gets isleaf true.
     */
    private static DynamicObjectCollection getFirstLevelWithAllPerm(
        DynamicObjectCollection firstLevelCollection,
        DynamicObjectCollection secondLevelCollection) {
        Set<Long> parentIdSet = Sets.newHashSetWithExpectedSize(16);
        for (DynamicObject dyno : secondLevelCollection) {
            parentIdSet.add(dyno.getLong("parentorg.id"));
        }
        DynamicObjectCollection result = new DynamicObjectCollection();
        for (DynamicObject dyno : firstLevelCollection) {
            if (parentIdSet.contains(dyno.getLong("id"))) {
                dyno.set("isleaf", Boolean.FALSE);
            } else {
                dyno.set("isleaf", Boolean.TRUE);
            }
            result.add(dyno);
        }
        return result;
    }

    /**
     * Here a child counts only if its struct number is in the visible set, so a node whose
     * children all fall outside the grants is shown as a leaf. First-level nodes outside the set
     * are left out of the result, though their isleaf flag has already been set.
     */
    private static DynamicObjectCollection getFirstLevelWithoutAllPerm(
        DynamicObjectCollection firstLevelCollection,
        DynamicObjectCollection secondLevelCollection, List<OrgSubInfo> orgsWithSub) {
        Set<String> getAllParentStructNumber = getAllParentStructNumber(orgsWithSub);
        Set<Long> parentIdSet = Sets.newHashSetWithExpectedSize(16);
        for (DynamicObject dyno : secondLevelCollection) {
            String structNumber = dyno.getString("structnumber");
            if (getAllParentStructNumber.contains(structNumber)) {
                parentIdSet.add(dyno.getLong("parentorg.id"));
            }
        }
        DynamicObjectCollection result = new DynamicObjectCollection();
        for (DynamicObject dyno : firstLevelCollection) {
            if (parentIdSet.contains(dyno.getLong("id"))) {
                dyno.set("isleaf", Boolean.FALSE);
            } else {
                dyno.set("isleaf", Boolean.TRUE);
            }
            if (getAllParentStructNumber.contains(dyno.getString("structnumber"))) {
                result.add(dyno);
            }
        }
        return result;
    }

    /**
     * 获取机构的长编码，用于和父节点进行匹配。
     */
    private static String getLongStructNumber(String id) {
        // Long.parseLong throws NumberFormatException for a non-numeric id, and the lookup is
        // limited to structproject 1010.
        QFilter idFilter = new QFilter("adminorg", "=", Long.parseLong(id));
        idFilter.and("structproject", "=", Long.valueOf(1010L));
        DynamicObject dyno = HRBaseDaoFactory.getInstance("haos_adminorgstruct").queryOriginalOne("structlongnumber", new QFilter[]{idFilter});
        return dyno.getString("structlongnumber");
    }

    /**
     * 判断节点是否具有当前节点所有权限
     */
    private static boolean hasAllCurrentNodePerm(String parentId, List<OrgSubInfo> orgsWithSub) {
        // The long number of parentId is fetched with one query per call and then compared with
        // every grant.
        String longStructNumber = getLongStructNumber(parentId);
        for (OrgSubInfo orgSubInfo : orgsWithSub) {
            if (HRStringUtils.isEmpty(orgSubInfo.getLongStructNumber())) {
                LOGGER.error("hasAllCurrentNodePerm org has not longstructnumber:" + orgSubInfo);
                continue;
            }
            // Whole-segment prefix match on the long number, e.g. a grant on "A!B" with sub-orgs covers
            // "A!B!C". Entries without a long number are logged and skipped.
            if (orgSubInfo.isContainsSub() && (longStructNumber.equals(orgSubInfo.getLongStructNumber())
                || longStructNumber.startsWith(orgSubInfo.getLongStructNumber() + "!"))) {
                // The first matching grant ends the loop; a grant without containsSub never
                // counts, not even for its own node.
                return true;
            }
        }
        return false;
    }

    /**
     * adminorg.structnumber is aliased to "structnumber", which is the name
     * getFirstLevelWithoutAllPerm reads from each child row.
     */
    public static DynamicObjectCollection getSecondLevelOrgs(List<String> firstLevelIdList,
                                                              AdminOrgQueryParamInfo queryParamInfo) {
        QFilter parentFilter = new QFilter("parentorg", "in", str2LongList(firstLevelIdList));
        parentFilter.and("structproject", "=", Long.valueOf(1010L));
        QFilter[] filterArrayByFilterParams = getFilterArrayByFilterParams(parentFilter,
            queryParamInfo.isShowDept(), queryParamInfo.isShowDisable(),
            queryParamInfo.isShowUnUsing());
        return HRBaseDaoFactory.getInstance("haos_adminorgstruct").queryColl(
            "structlongnumber,parentorg.id,adminorg.structnumber structnumber",
            filterArrayByFilterParams, null);
    }

    /**
     * A null or empty list yields an empty list, and empty strings are skipped, so ["1", "", "3"]
     * becomes [1, 3]; a non-numeric entry throws NumberFormatException.
     */
    private static List<Long> str2LongList(List<String> strList) {
        if (CollectionUtils.isEmpty(strList)) {
            return Lists.newArrayListWithExpectedSize(0);
        }
        List<Long> resultList = Lists.newArrayListWithExpectedSize(strList.size());
        for (String str : strList) {
            if (HRStringUtils.isNotEmpty(str)) {
                resultList.add(Long.parseLong(str));
            }
        }
        return resultList;
    }

    /**
     * Collects every segment of every granted long number, so "A!B" adds A and B. It then adds the
     * segments of the direct children of each containsSub grant, so a child "A!B!C" also adds C.
     * Only one level below a grant is added this way.
     */
    private static Set<String> getAllParentStructNumber(List<OrgSubInfo> orgsWithSub) {
        Set<String> result = Sets.newHashSetWithExpectedSize(16);
        for (OrgSubInfo orgSubInfo : orgsWithSub) {
            result.addAll(splitLongNumber(orgSubInfo.getLongStructNumber()));
        }
        Set<Long> containSubIdList = Sets.newHashSetWithExpectedSize(16);
        for (OrgSubInfo orgSubInfo : orgsWithSub) {
            if (orgSubInfo.isContainsSub()) {
                containSubIdList.add(orgSubInfo.getOrgId());
            }
        }
        QFilter parentFilter = new QFilter("parentorg", "in", containSubIdList);
        parentFilter.and("structproject", "=", Long.valueOf(1010L));
        DynamicObjectCollection childCollection =
            HRBaseDaoFactory.getInstance("haos_adminorgstruct").queryColl("structlongnumber",
                new QFilter[] {parentFilter}, null);
        for (DynamicObject dyno : childCollection) {
            result.addAll(splitLongNumber(dyno.getString("structlongnumber")));
        }
        return result;
    }

    /**
     * Splits on "!", which is not a regex metacharacter, so "A!B!C" yields {A, B, C}; a null or
     * empty long number yields an empty set.
     */
    private static Set<String> splitLongNumber(String longNumber) {
        Set<String> result = Sets.newHashSetWithExpectedSize(16);
        if (HRStringUtils.isEmpty(longNumber)) {
            return result;
        }
        String[] structNumberArr = longNumber.split("!");
        for (String structNumber : structNumberArr) {
            result.add(structNumber);
        }
        return result;
    }

    /**
     * The array always starts with filter and ends with the iscurrentversion filter; for example
     * (false, false, false) gives [filter, type, enable != "0", current], while (true, true, true)
     * gives [filter, current]. When isshowunusing is false, enable != "2" is ANDed onto filter
     * itself rather than added as a separate entry.
     */
    public static QFilter[] getFilterArrayByFilterParams(QFilter filter, boolean isshowdepartment,
        boolean isshowdisable, boolean isshowunusing) {
        QFilter[] qFilters = null;
        QFilter qFilter = null;
        if (!isshowunusing) {
            qFilter = new QFilter("adminorg.enable", "!=", "2");
            filter.and(qFilter);
        }
        QFilter currentFilter = new QFilter("iscurrentversion", "=", "1");
        if (!isshowdepartment) {
            Set<Long> longSet = new HashSet<>();
            longSet.add(Long.valueOf("1020"));
            longSet.add(Long.valueOf("1010"));
            longSet.add(Long.valueOf("1030"));
            // When departments are hidden, only rows whose adminorgtypestd is one of the three
            // listed ids are kept.
            QFilter companyTypeFilter = new QFilter("adminorg.adminorgtype.adminorgtypestd", "in", longSet);
            if (isshowdisable) {
                qFilters = new QFilter[] {filter, companyTypeFilter, currentFilter};
            } else {
                QFilter filterShowEnable = new QFilter("adminorg.enable", "!=", "0");
                qFilters = new QFilter[] {filter, companyTypeFilter, filterShowEnable, currentFilter};
            }
        } else if (isshowdisable) {
            qFilters = new QFilter[] {filter, currentFilter};
        } else {
            QFilter filterShowEnable = new QFilter("adminorg.enable", "!=", "0");
            qFilters = new QFilter[] {filter, filterShowEnable, currentFilter};
        }
        // This runs after the array is built and works on the same filter object the array holds,
        // not on a copy.
        addFiltersOfAdminorg(filter);
        return qFilters;
    }

    private static void addFiltersOfAdminorg(QFilter filter) {
        // Limits rows to adminorg initstatus "2" and to datastatus "1" or "2".
        filter.and(new QFilter("adminorg.initstatus", "in", "2"));
        List<String> dstatus = new ArrayList<>();
        dstatus.add("1");
        dstatus.add("2");
        filter.and(new QFilter("adminorg.datastatus", "in", dstatus));
    }

}
