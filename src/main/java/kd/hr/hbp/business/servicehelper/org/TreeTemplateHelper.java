/*
 * Static data services for organization tree pages. They build permission filters from authorized
 * organizations, find the tree root as the common prefix of permitted structure long numbers, and
 * read historical versions valid on a date. They also load search hits into the tree and collect
 * organization ids for list filtering. Long numbers are codes joined by '!', so an organization's
 * descendants are matched with LIKE on its long number plus '!%'. Root lookups run in order:
 * permitted rows, then their common parent long number, then the row with that long number, which
 * may be renamed from a main-entity version.
 */
package kd.hr.hbp.business.servicehelper.org;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.DBRoute;
import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IPageCache;
import kd.bos.list.IListView;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.permission.api.HasPermOrgResultImpl;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.org.util.OrgTreeUtils;
import kd.hr.hbp.common.constants.newhismodel.EnumHisDataVersionStatus;
import kd.hr.hbp.common.constants.org.OrgTreeSearchParam;
import kd.hr.hbp.common.model.AuthorizedOrgResultWithSub;
import kd.hr.hbp.common.model.AuthorizedOrgTeamResult;
import kd.hr.hbp.common.model.OrgSubInfo;
import kd.hr.hbp.common.util.HRDBUtil;
import kd.hr.hbp.common.util.org.model.OrgTreeModel;

/**
 * 组织树模板的数据服务：根节点、权限范围内的结构长编码、历史树查询、搜索节点的加载、列表过滤用的组织ID
 */
public class TreeTemplateHelper {

    /** 根组织（平台预置的行政组织根） */
    public static final long ROOT_ORG_ID = 100000L;

    /** 无权限数据时的根节点ID，对应“暂无数据”的虚拟节点 */
    public static final long NO_PERM_DATA_ROOT_ID = -3L;

    /** 历史树SQL结果的列 */
    private static final List<String> HIS_TREE_COLUMNS = Arrays.asList("id", "boid", "number", "name", "structlongnumber", "enable",
            "parentorg", "parentorgteam", "isleaf", "sortcode", "otclassify", "tobedisableflag", "isvirtualorg");

    /** 树的根节点、长编码与权限的页面缓存 */
    private static final List<String> ROOT_AND_STRUCT_CACHE_KEYS = Arrays.asList("org_root_node", "all_struct_long_number",
            "all_struct_long_number_in_perm", "perm_org_result_withsub", "CACHE_PERM_ORG_TEAM_RESULT", "CACHE_PERM_ORG_TEAM_LONG_NUMBER",
            "do_not_have_parent_org_structlongnumber", "common_prefix_struct_long_number", "all_conditional_org", "CACHE_PERM_RESET_HIS_TREE_MARK");

    private TreeTemplateHelper() {
    }

    /** 清除树的根节点、长编码和权限缓存，下次重新查询 */
    public static void removeRootAndStructLongNumberCache(IPageCache pageCache) {
        // Removes every key in ROOT_AND_STRUCT_CACHE_KEYS together, so roots, long numbers and
        // permissions are all rebuilt on next use rather than only some of them.
        ROOT_AND_STRUCT_CACHE_KEYS.forEach(pageCache::remove);
    }

    public static LocalDate date2LocalDate(Date date) {
        // Converts using the server's default time zone, so the calendar day depends on where the
        // server runs.
        return java.time.Instant.ofEpochMilli(date.getTime()).atZone(ZoneId.systemDefault()).toLocalDate();
    }

    /**
     * 有权限的组织及其下级：组织本身按组织ID，含下级的下级按结构长编码前缀（带分隔符）；拥有全部权限时为null（不过滤）
     */
    public static QFilter getOrgAndSubInPermFilter(AuthorizedOrgResultWithSub permOrgResult, String orgIdProperty) {
        // Returns null when all organizations are permitted. Several callers below put that null
        // straight into their filter arrays.
        if (permOrgResult.isHasAllOrgPerm()) {
            return null;
        }
        // Seed condition that no row satisfies, so each permitted organization widens it by OR.
        // With no permitted organizations, the filter matches nothing.
        QFilter permFilter = new QFilter("1", "!=", 1);
        for (OrgSubInfo orgSubInfo : permOrgResult.getHasPermOrgsWithSub()) {
            permFilter.or(new QFilter(orgIdProperty, "=", orgSubInfo.getOrgId()));
            if (orgSubInfo.isContainsSub() && orgSubInfo.getLongStructNumber() != null) {
                // For long number 01!02, the pattern 01!02!% matches 01!02!03 and deeper but not
                // 01!020. The organization itself comes from the id match above.
                permFilter.or(new QFilter("structlongnumber", "like", orgSubInfo.getLongStructNumber() + "!%"));
            }
        }
        return permFilter;
    }

    public static QFilter getPermStructLongNumberFilter(AuthorizedOrgResultWithSub permOrgResult, String orgIdProperty) {
        // Returns the same filter as getOrgAndSubInPermFilter.
        return getOrgAndSubInPermFilter(permOrgResult, orgIdProperty);
    }

    /** 历史树按名称搜索时的权限条件：含下级的下级长编码前缀（LIKE值，带分隔符）与组织本身的ID */
    public static void getHisPermStructLongNumberLikeAndOutSub(AuthorizedOrgResultWithSub permOrgResult, List<Long> orgIdWithOutSub,
                                                               List<String> structLongNumberList) {
        for (OrgSubInfo orgSubInfo : permOrgResult.getHasPermOrgsWithSub()) {
            // Every permitted organization id is added whether or not it includes subordinates. A
            // LIKE pattern is added only when it includes subordinates and has a long number. Both
            // lists are appended to, so callers must pass modifiable lists.
            orgIdWithOutSub.add(orgSubInfo.getOrgId());
            if (orgSubInfo.isContainsSub() && orgSubInfo.getLongStructNumber() != null) {
                structLongNumberList.add(orgSubInfo.getLongStructNumber() + "!%");
            }
        }
    }

    /** 组织的公共上级长编码 */
    public static String getParentOrgStructLongNumberByOrgArray(DynamicObject[] orgs) {
        // Each organization must carry a structlongnumber field, as getCommonParentRoot queries
        // it.
        return OrgTreeUtils.getCommonPrefixStructLongNumber(
                Arrays.stream(orgs).map(org -> org.getString("structlongnumber")).collect(Collectors.toList()));
    }

    /** 以数据填充根节点：ID、名称、长编码、业务ID，展开 */
    public static void encapsulateRootOrgTeamNode(TreeNode rootNode, DynamicObject rootDyn, OrgTreeModel orgTreeModel) {
        // The node id is the row id, while data holds boid; getNodeOrgIds later parses node data
        // as the organization id.
        rootNode.setId(rootDyn.getString("id"));
        rootNode.setText(rootDyn.getString("name"));
        rootNode.setLongNumber(rootDyn.getString("structlongnumber"));
        rootNode.setData(rootDyn.getString("boid"));
        rootNode.setParentid("");
        rootNode.setChildren(new ArrayList<>());
        // Opened so that its children show when the tree is first drawn.
        rootNode.setIsOpened(true);
    }

    /**
     * 当前行政组织树有权限的根：有权限组织的公共上级；没有有权限的组织时为“暂无数据”的占位
     */
    public static DynamicObject getCurTreeRootNodeDynamicObj(String entityName, String selectFields, QFilter permFilter,
                                                             QFilter orgTreeFilter, QFilter bizCommonFilter) {
        // Looks up the common parent of the rows that pass the permission, tree and business
        // filters.
        DynamicObject rootDyn = getCommonParentRoot(entityName, selectFields, permFilter, orgTreeFilter, bizCommonFilter);
        if (rootDyn == null) {
            // Placeholder of a bare type with only id set to NO_PERM_DATA_ROOT_ID, so the tree can
            // show its no-data node. Its name and long number stay unset.
            rootDyn = new DynamicObject(new DynamicObjectType(entityName));
            rootDyn.set("id", NO_PERM_DATA_ROOT_ID);
        }
        return rootDyn;
    }

    /** 当前组织团队树有权限的根：有权限团队的公共上级，没有时为null */
    public static DynamicObject getCurOrgTeamTreeRootNodeDyn(String entityName, String selectFields, QFilter permFilter, QFilter commonFilter) {
        // Unlike the administrative tree, no placeholder is built here, and callers get null when
        // no team is permitted.
        return getCommonParentRoot(entityName, selectFields, permFilter, commonFilter, null);
    }

    private static DynamicObject getCommonParentRoot(String entityName, String selectFields, QFilter permFilter, QFilter orgTreeFilter,
                                                     QFilter bizCommonFilter) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(entityName);
        // First query: the long numbers of all rows passing the permission, tree and business
        // filters together.
        DynamicObject[] permOrgs = serviceHelper.queryOriginalArray("structlongnumber", new QFilter[]{permFilter, orgTreeFilter, bizCommonFilter});
        // No permitted rows means no root; the callers above turn this into a placeholder or
        // return null.
        if (permOrgs.length == 0) {
            return null;
        }
        // Second query: the row whose long number equals the common prefix, so rows 01!02!05 and
        // 01!02!07 give 01!02. Only the tree filter applies here, so the root itself need not be
        // permitted.
        QFilter rootFilter = new QFilter("structlongnumber", "=", getParentOrgStructLongNumberByOrgArray(permOrgs));
        return serviceHelper.queryOriginalOne(selectFields, new QFilter[]{rootFilter, orgTreeFilter});
    }

    /**
     * 历史树（当天）有权限的根：结构实体中有权限组织的公共上级，名称与ID取主实体当天有效的历史版本（与下级节点的版本ID一致）
     */
    public static DynamicObject getHisTreeRootDynInPerm(String structFields, String mainEntityFields, OrgTreeModel orgTreeModel,
                                                        QFilter structLongNumberFilter, QFilter orgTreeFilter, QFilter orgFilter) {
        // Searches the tree model's structure entity, using the long number filter as the
        // permission condition and no business filter.
        DynamicObject structDyn = getCommonParentRoot(orgTreeModel.getEntityName(), structFields, structLongNumberFilter, orgTreeFilter, null);
        if (structDyn == null) {
            return null;
        }
        // The main-entity name and id come from the version that is valid today.
        return fillMainEntityInfo(structDyn, mainEntityFields, orgTreeModel, getHisVersionFilter(new Date()));
    }

    /** 历史日期下以公共上级长编码为根 */
    public static DynamicObject getRootDynamicObjectByCommonParentSLN(String commonParentStructLongNumber, String structFields, String orgIdProperty,
                                                                      OrgTreeModel orgTreeModel, Date queryDate, QFilter structProjectFilter) {
        QFilter hisFilter = getHisVersionFilter(queryDate);
        // Both the structure row and the main-entity version must be valid on queryDate.
        DynamicObject structDyn = new HRBaseServiceHelper(orgTreeModel.getEntityName()).queryOriginalOne(structFields,
                new QFilter[]{new QFilter("structlongnumber", "=", commonParentStructLongNumber), structProjectFilter, getHisVersionFilter(queryDate)});
        if (structDyn == null) {
            // No structure row on that date means no root.
            return null;
        }
        // Only id, name and boid are read from the main entity for renaming.
        return fillMainEntityInfo(structDyn, "id, name, boid", orgTreeModel, hisFilter);
    }

    private static QFilter getHisVersionFilter(Date queryDate) {
        // Matches versions whose iscurrentversion equals "0", whose status is effecting or
        // invalided, and whose bsed is on or before queryDate and bsled on or after it. Both
        // bounds are inclusive, so a version whose bsled equals queryDate still matches.
        return new QFilter("iscurrentversion", "=", "0").and(new QFilter("datastatus", "in",
                Arrays.asList(EnumHisDataVersionStatus.EFFECTING.getStatus(), EnumHisDataVersionStatus.INVALIDED.getStatus())))
                .and(new QFilter("bsed", "<=", queryDate)).and(new QFilter("bsled", ">=", queryDate));
    }

    private static DynamicObject fillMainEntityInfo(DynamicObject structDyn, String mainEntityFields, OrgTreeModel orgTreeModel, QFilter orgFilter) {
        // Joins by boid: the structure row's boid selects the main-entity version that passes
        // orgFilter.
        DynamicObject mainDyn = new HRBaseServiceHelper(orgTreeModel.getMainEntityName()).queryOriginalOne(mainEntityFields,
                new QFilter[]{new QFilter("boid", "=", structDyn.getLong("boid")), orgFilter});
        // When no version matches, the structure row keeps its own id and name.
        if (mainDyn != null) {
            // Overwrites id and name on the structure row itself, so the returned object is the
            // same instance that was passed in.
            structDyn.set("id", mainDyn.get("id"));
            structDyn.set("name", mainDyn.get("name"));
        }
        return structDyn;
    }

    /** 根组织在主实体中的版本 */
    public static DynamicObject getHisTreeRootMainDynByRootId(OrgTreeModel orgTreeModel, QFilter dataStatusFilter) {
        // Uses the fixed ROOT_ORG_ID as the root.
        return getHisTreeRootMainDynByRootId(orgTreeModel, dataStatusFilter, ROOT_ORG_ID);
    }

    public static DynamicObject getHisTreeRootMainDynByRootId(OrgTreeModel orgTreeModel, QFilter dataStatusFilter, long rootId) {
        // Matches the root by boid, so dataStatusFilter decides which version is returned.
        return new HRBaseServiceHelper(orgTreeModel.getMainEntityName()).queryOriginalOne("id, name, boid",
                new QFilter[]{new QFilter("boid", "=", rootId), dataStatusFilter});
    }

    /** 根组织在结构实体中的行 */
    public static DynamicObject getHisTreeRootStructDynByRootId(String structFields, String orgIdProperty, OrgTreeModel orgTreeModel,
                                                                String currentVersionVal) {
        // Matches orgIdProperty against ROOT_ORG_ID and iscurrentversion against the given value,
        // with no status or date filters.
        return new HRBaseServiceHelper(orgTreeModel.getEntityName()).queryOriginalOne(structFields,
                new QFilter[]{new QFilter(orgIdProperty, "=", ROOT_ORG_ID), new QFilter("iscurrentversion", "=", currentVersionVal)});
    }

    /**
     * 执行历史树的SQL，结果行转为数据（列：id、boid、name、structlongnumber、上级等）
     */
    public static DynamicObjectCollection getHisAdminOrgDynCol(StringBuilder sql, List<Object> paramList, String algoKey) {
        // Every result row becomes an object of one shared type named after algoKey.
        DynamicObjectCollection dynCol = new DynamicObjectCollection();
        DynamicObjectType type = new DynamicObjectType(algoKey);
        // Runs on the hr route with parameters bound in paramList order. The DataSet is closed by
        // try-with-resources even when reading fails.
        try (DataSet dataSet = HRDBUtil.queryDataSet(algoKey, new DBRoute("hr"), sql.toString(), paramList.toArray())) {
            for (Row row : dataSet) {
                DynamicObject dyn = new DynamicObject(type);
                // Copies exactly the columns in HIS_TREE_COLUMNS, so the SQL must select each of
                // them under that name.
                HIS_TREE_COLUMNS.forEach(column -> dyn.set(column, row.get(column)));
                dynCol.add(dyn);
            }
        }
        return dynCol;
    }

    /** 主实体中该版本ID的组织 */
    public static DynamicObject getMainDynByVidAndCommonFilter(String mainEntityName, QFilter enableFilter, QFilter dataStatusFilter, Long vid) {
        // Matches the version id itself, not boid, under both the enable and the status filters.
        return new HRBaseServiceHelper(mainEntityName).queryOriginalOne("id, boid",
                new QFilter[]{new QFilter("id", "=", vid), enableFilter, dataStatusFilter});
    }

    public static void assemblyCurTreeSearchNodes(List<TreeNode> treeNodes, String entityName, OrgTreeModel orgTreeModel, String selectFields,
                                                  String parentProperty, QFilter[] filters, String orderBys) {
        assemblyCurTreeSearchNodes(treeNodes, entityName, selectFields, parentProperty, filters, orderBys);
    }

    /** 当前树按条件查到的节点 */
    public static void assemblyCurTreeSearchNodes(List<TreeNode> treeNodes, String entityName, String selectFields,
                                                  String parentProperty, QFilter[] filters, String orderBys) {
        DynamicObjectCollection dynCol = new HRBaseServiceHelper(entityName).queryOriginalCollection(selectFields, filters, orderBys);
        // Appends to the caller's list, so repeated calls add up nodes.
        treeNodes.addAll(OrgTreeUtils.buildSearchTreeNodeList(dynCol, parentProperty));
    }

    public static void lazyCurTreeNodeChildren(DynamicObjectCollection structDynCols, OrgTreeSearchParam searchParam, TreeNode node,
                                               String idProperty, String parentProperty) {
        lazyLoadParents(structDynCols, searchParam, node);
    }

    public static void lazyHisTreeNodeChildren(DynamicObjectCollection retDynCol, OrgTreeSearchParam searchParam, TreeNode node,
                                               String parentProperty) {
        lazyLoadParents(retDynCol, searchParam, node);
    }

    /**
     * 自上而下加载搜索节点的上级（按长编码排好序）的下级，直到搜索节点出现在树中；上级的节点未加载时，
     * 加载树中已有的最近上级，下级加载到搜索节点的层级
     */
    private static void lazyLoadParents(DynamicObjectCollection parentDynCols, OrgTreeSearchParam searchParam, TreeNode node) {
        // A null parent list means there is nothing to load.
        if (parentDynCols == null) {
            return;
        }
        // The form view must be a list view with a tree; the cast fails otherwise.
        ITreeModel treeModel = ((IListView) searchParam.getFormView()).getTreeListView().getTreeModel();
        // Parents are walked in the order given, top down by long number, so each refresh loads
        // the level below the previous one.
        for (DynamicObject parentDyn : parentDynCols) {
            // Stops as soon as the searched node exists under the root, so no further levels are
            // refreshed.
            if (OrgTreeUtils.getNode(searchParam.getRootNode(), node.getId()) != null) {
                return;
            }
            // Finds this parent's loaded node or, when it is not loaded yet, its closest loaded
            // ancestor.
            TreeNode parentNode = getLoadedNodeOrParent(searchParam.getRootNode(), parentDyn.getString("structlongnumber"));
            // Only nodes without loaded children are refreshed; a node that already has children
            // is left alone.
            if (parentNode.getChildren() == null || parentNode.getChildren().isEmpty()) {
                // layerCount is the level gap between the searched node and this node, counted by
                // '!' separators. For example, searched node 01!02!05 under node 01 gives 2 - 0 =
                // 2.
                searchParam.getFormView().getFormShowParameter().setCustomParam("layerCount",
                        StringUtils.countMatches(node.getLongNumber(), "!") - StringUtils.countMatches(parentNode.getLongNumber(), "!"));
                // Refreshes the node with that parameter set, then expands it in the tree view.
                treeModel.refreshNode(parentNode.getId());
                searchParam.getTreeView().expand(parentNode.getId());
            }
        }
    }

    /** 树中已加载的该长编码的节点，未加载时为其已加载的最近上级 */
    private static TreeNode getLoadedNodeOrParent(TreeNode parentNode, String structLongNumber) {
        // A null child list ends the descent at this node.
        if (parentNode.getChildren() != null) {
            for (TreeNode child : parentNode.getChildren()) {
                // Both sides get a trailing '!', so child 01!02 matches 01!02!05 and 01!02 but not
                // 01!020. The recursion goes down one level per match and takes the first matching
                // child.
                if (child.getLongNumber() != null && (structLongNumber + "!").startsWith(child.getLongNumber() + "!")) {
                    return getLoadedNodeOrParent(child, structLongNumber);
                }
            }
        }
        // No child matched, so this node is the deepest loaded ancestor.
        return parentNode;
    }

    public static List<String> getAllPermissionStructLongNumbers(String entityName, QFilter[] filters, String orderBys) {
        // Reads only structlongnumber. The filter arrays built by the callers below can contain
        // the null returned for all-organization permission.
        return new HRBaseServiceHelper(entityName).queryOriginalCollection("structlongnumber", filters, orderBys).stream()
                .map(dyn -> dyn.getString("structlongnumber")).collect(Collectors.toList());
    }

    public static List<String> getOrgStructLongNumberByPermOrg(OrgTreeModel orgTreeModel, QFilter orgTreeFilter, AuthorizedOrgResultWithSub permOrgResult,
                                                               String orgIdProperty, String orderBys) {
        // Searches the tree model's structure entity.
        return getPermissionStructLongNumbersWithSub(permOrgResult, orgTreeModel.getEntityName(), orgTreeFilter, orgIdProperty, orderBys);
    }

    /** 有权限的组织（含下级）的结构长编码 */
    public static List<String> getPermissionStructLongNumbersWithSub(AuthorizedOrgResultWithSub permOrgResult, String entityName, QFilter orgTreeFilter,
                                                                     String orgIdProperty, String orderBys) {
        // Combines the tree filter with the permission filter; the permission entry is null under
        // all-organization permission.
        return getAllPermissionStructLongNumbers(entityName, new QFilter[]{orgTreeFilter, getOrgAndSubInPermFilter(permOrgResult, orgIdProperty)}, orderBys);
    }

    public static List<String> getPermStructLongNumberWithSubInOrgTeam(AuthorizedOrgResultWithSub permOrgResult, String entityName, QFilter orgTreeFilter,
                                                                       QFilter filter, String orgIdProperty, Set<Long> otClassifies) {
        // Adds a filter on the team classification ids besides the tree, extra and permission
        // filters, and requests no sort order.
        return getAllPermissionStructLongNumbers(entityName, new QFilter[]{orgTreeFilter, filter, new QFilter("orgteam.otclassify", "in", otClassifies),
            getOrgAndSubInPermFilter(permOrgResult, orgIdProperty)}, null);
    }

    /** 关注分类的团队的长编码，及其在树中的各级上级的长编码 */
    public static List<String> getTreeOrgTypeStructLongNumber(String entityName, DynamicObjectCollection structDynCol, Set<Long> otClassifies, QFilter filter) {
        // Collects every proper ancestor by cutting at each '!', so 01!02!05 yields 01 and 01!02.
        Set<String> parentLongNumbers = new LinkedHashSet<>();
        for (DynamicObject structDyn : structDynCol) {
            String longNumber = structDyn.getString("structlongnumber");
            // index > 0 skips a '!' at position 0, and the loop ends when no further '!' is found.
            // A long number without '!' adds no ancestors.
            for (int index = longNumber.indexOf('!'); index > 0; index = longNumber.indexOf('!', index + 1)) {
                parentLongNumbers.add(longNumber.substring(0, index));
            }
        }
        // The rows' own long numbers come first, in input order, with duplicates dropped.
        Set<String> structLongNumbers = structDynCol.stream().map(dyn -> dyn.getString("structlongnumber")).collect(Collectors.toCollection(LinkedHashSet::new));
        // An ancestor is kept only when a row with that long number passes filter.
        structLongNumbers.addAll(getAllPermissionStructLongNumbers(entityName,
                new QFilter[]{filter, new QFilter("structlongnumber", "in", parentLongNumbers)}, null));
        return new ArrayList<>(structLongNumbers);
    }

    public static String getStructLongNumberByBoId(long boId, String entityName, QFilter dataStatusFilter, QFilter enableFilter, String orgType) {
        // Only the exact value orgTeam selects the team id property; any other type, null
        // included, uses the administrative organization id.
        String orgIdProperty = "orgTeam".equals(orgType) ? "orgteam.id" : "adminorg.id";
        DynamicObject structDyn = new HRBaseServiceHelper(entityName).queryOriginalOne("structlongnumber",
                new QFilter[]{new QFilter(orgIdProperty, "=", boId), dataStatusFilter, enableFilter});
        // null when no structure row matches.
        return structDyn == null ? null : structDyn.getString("structlongnumber");
    }

    public static String getHisStructLongNumberByBoId(String boId, QFilter dataStatusFilter, QFilter enableFilter, String orgIdProperty,
                                                      OrgTreeModel orgTreeModel) {
        DynamicObject structDyn = new HRBaseServiceHelper(orgTreeModel.getEntityName()).queryOriginalOne("structlongnumber",
                new QFilter[]{new QFilter(orgIdProperty, "=", Long.valueOf(boId)), dataStatusFilter, enableFilter});
        return structDyn == null ? null : structDyn.getString("structlongnumber");
    }

    /**
     * 列表按当前节点过滤的组织ID：节点的组织，包含下级时加上权限范围内的下级（直接下级或所有下级）
     */
    public static List<Long> getAllOrgBoId(ITreeModel treeModel, OrgTreeModel orgTreeModel, AuthorizedOrgResultWithSub permOrgResult,
                                           Map<String, Boolean> orgSubStructLongNumberPermMap, QFilter orgTreeFilter, String orgIdProperty,
                                           boolean isDefDirectlySubOrg, String parentProperty) {
        // The permission filter compares the organization's boid, built by replacing .id with
        // .boid, so adminorg.id becomes adminorg.boid. The returned ids still come from
        // orgIdProperty.
        return getNodeOrgIds(treeModel, orgTreeModel, new QFilter[]{orgTreeFilter, getOrgAndSubInPermFilter(permOrgResult, orgIdProperty.replace(".id", ".boid"))},
                orgIdProperty, isDefDirectlySubOrg, parentProperty);
    }

    public static List<Long> getAllOrgTeamBoId(ITreeModel treeModel, OrgTreeModel orgTreeModel, AuthorizedOrgTeamResult permOrgTeamResult,
                                               Set<Long> permOrgTeamIds, QFilter orgTeamListFilter, boolean isDefDirectlySubOrg,
                                               String parentProperty, List<Long> otClassifies) {
        // Team permission is a plain in-list on the team boid rather than a long number match, and
        // it is null under all-organization permission.
        QFilter permFilter = permOrgTeamResult.isHasAllOrgPerm() ? null : new QFilter("orgteam.boid", "in", permOrgTeamIds);
        return getNodeOrgIds(treeModel, orgTreeModel, new QFilter[]{orgTeamListFilter, permFilter}, "orgteam.id", isDefDirectlySubOrg, parentProperty);
    }

    private static List<Long> getNodeOrgIds(ITreeModel treeModel, OrgTreeModel orgTreeModel, QFilter[] filters, String orgIdProperty,
                                            boolean isDefDirectlySubOrg, String parentProperty) {
        // Uses the tree's current node. Without a node, node data or a long number there is
        // nothing to filter by, and an empty list is returned.
        TreeNode node = OrgTreeUtils.getNode(treeModel.getRoot(), treeModel.getCurrentNodeId());
        if (node == null || node.getData() == null || node.getLongNumber() == null) {
            return new ArrayList<>(0);
        }
        // Node data must be a numeric organization id, as encapsulateRootOrgTeamNode sets from
        // boid.
        long orgId = Long.parseLong(node.getData().toString());
        QFilter nodeFilter = new QFilter(orgIdProperty, "=", orgId);
        // When the tree includes children, adds either the direct children by parentProperty or
        // all descendants by long number prefix. For example, node 01!02 with all descendants adds
        // 01!02!%.
        if (orgTreeModel.isIncludeChild()) {
            nodeFilter.or(isDefDirectlySubOrg ? new QFilter(parentProperty, "=", orgId)
                    : new QFilter("structlongnumber", "like", node.getLongNumber() + "!%"));
        }
        // Copies the array into a list so the node filter can be appended; entries may be null.
        List<QFilter> allFilters = new ArrayList<>(Arrays.asList(filters));
        allFilters.add(nodeFilter);
        // Returns distinct ids in query order; no sort order is requested.
        return new HRBaseServiceHelper(orgTreeModel.getEntityName()).queryOriginalCollection(orgIdProperty, allFilters.toArray(new QFilter[0]))
                .stream().map(dyn -> dyn.getLong(orgIdProperty)).distinct().collect(Collectors.toList());
    }

    /** 用户在应用中有该权限项的业务单元 */
    public static HasPermOrgResult getHRPermOrg(Long userId, String orgViewType, String appId, String entityNumber, String permItemId) {
        HasPermOrgResult permOrgResult = PermissionServiceHelper.getAllPermOrgs(userId, orgViewType, appId, entityNumber, permItemId);
        // Rebuilds the result from only the all-organization flag and the permitted organization
        // list.
        return new HasPermOrgResultImpl(permOrgResult.hasAllOrgPerm(), permOrgResult.getHasPermOrgs());
    }
}
