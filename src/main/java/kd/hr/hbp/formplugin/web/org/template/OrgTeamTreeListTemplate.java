/*
 * Builds and queries the org-team tree behind a tree-list form, for both the current tree and a
 * historical tree at a chosen date. The current tree is read through ORM queries on the structure
 * entity. The historical tree uses raw SQL that the constructor assembles once; each history query
 * then extends it with a struct-number IN clause or a name LIKE clause and a parameter list in the
 * same placeholder order. Permission results and derived long-number lists are memoized in fields
 * or in the page cache, so later calls reuse the first computation. Node icons are chosen from
 * each row's otclassify value.
 */
package kd.hr.hbp.formplugin.web.org.template;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IPageCache;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.EnableCustomSumEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.permission.api.HasPermOrgResultImpl;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.hr.hbp.business.dao.IHRBaseDao;
import kd.hr.hbp.business.dao.factory.HRBaseDaoFactory;
import kd.hr.hbp.business.servicehelper.org.TreeTemplateHelper;
import kd.hr.hbp.business.servicehelper.org.util.OrgTreeUtils;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.constants.org.OrgTreeSearchParam;
import kd.hr.hbp.common.constants.org.TreeTemplateConstants;
import kd.hr.hbp.common.model.AuthorizedOrgResultWithSub;
import kd.hr.hbp.common.model.AuthorizedOrgTeamResult;
import kd.hr.hbp.common.model.AuthorizedStructResult;
import kd.hr.hbp.common.util.org.model.OrgTreeModel;
import kd.hr.hbp.formplugin.web.org.structproject.imp.OrgTeamSpProcessor;

/**
 * 组织团队树列表通用方法类
 *
 */
@ExcludeFromJacocoGeneratedReport
public class OrgTeamTreeListTemplate extends TreeListTemplateBase {

    /**
     * Copied from the tree model in the constructor; later changes to the model's flag do not
     * update this field.
     */
    protected boolean includeChild;

    /**
     * Aliases such as id, boid, name and otclassify are the keys later code reads from the
     * returned rows, for example treeNodeIcon reads otclassify.
     */
    private static final String CUR_TREE_ROOT_STRUCT_FIELDS = "orgteam.id id, orgteam.boid boid, orgteam.name name,structlongnumber, orgteam.otclassify.id otclassify, orgteam.enable enable";
    /**
     * Same as the root field list, plus number, the parent team id aliased parentorgteam, and
     * isleaf, which child building and setOrgLeaf rely on.
     */
    private static final String CUR_SUB_TREE_STRUCT_FIELDS = "orgteam.id id, orgteam.boid boid, orgteam.name name, orgteam.number number,parentorgteam.id parentorgteam, structlongnumber, isleaf, orgteam.otclassify.id otclassify, orgteam.enable enable";

    /**
     * The name column is not read from the database here; getRootDynByRootId overwrites id and
     * name on the struct row with the main entity record's values.
     */
    private static final String HIS_TREE_ROOT_STRUCT_FIELDS = "id, orgteam.id as boid,'' as name, structlongnumber, orgteam.otclassify.id otclassify, orgteam.enable enable";

    /**
     * Lazily filled by getPermOrgTeamResult and never reset, so the first permission lookup holds
     * for the life of this template.
     */
    protected AuthorizedOrgTeamResult permOrgTeamResult;

    /**
     * Set by setOrgBuFilter, either from a fresh lookup or by deserializing the page-cache entry.
     */
    private HasPermOrgResult hrPermOrg;

    public OrgTeamTreeListTemplate(OrgTreeModel orgTreeModel) {
        super(orgTreeModel, "orgTeam", "parentorgteam", "orgteam.boid");
        // The history SQL built in initHisSql holds six date placeholders besides the locale one:
        // two in the parent join and four in the business-date clause (2 + 4 = 6). That is the
        // count stored in queryHisTreeDateCount here.
        this.includeChild = orgTreeModel.isIncludeChild();
        this.orgStructNumberProperty = "orgteam.structnumber";
        this.queryHisTreeDateCount = 6;
        // Must run before initHisSql, which casts getStructProjectCapable() to OrgTeamSpProcessor
        // and appends its SQL; calling initHisSql first would read a processor that has not been
        // set.
        this.setStructProjectCapable(new OrgTeamSpProcessor());
        initHisSql();
    }

    @Override
    protected String getOrgParentStructLongNumberQueryFields() {
        // Besides the team id and long number, parent and isroot let the caller place each row
        // relative to its parent.
        return "orgteam.id id, parentorgteam.id parent, structlongnumber,isroot";
    }

    @Override
    protected DynamicObject getRootDynamicObjectByCommonParentSLN(String commonParentStructLongNumber) {
        // The common-parent root lookup uses the history root field list and only considers struct
        // rows whose structproject is 1010 or 1020.
        return TreeTemplateHelper.getRootDynamicObjectByCommonParentSLN(commonParentStructLongNumber, HIS_TREE_ROOT_STRUCT_FIELDS, "orgteam.id",
                orgTreeModel, this.getDateParam(),
                new QFilter("structproject", "in", Arrays.asList(1010L, 1020L)));
    }

    /**
     * Fills the three inherited SQL builders that every history query starts from. Placeholders
     * occur in this order: the locale, two parent-join dates, four business dates, then whatever
     * the struct project clause needs. Callers then append a struct-number IN list or a name LIKE.
     * Any parameter list sent with this SQL must follow that exact order.
     */
    private void initHisSql() {
        // The CASE takes the localized name from AL unless it is null, empty or a single space, in
        // which case it falls back to the base name in A.
        this.hisSubFiledFromSql.append("select A.fid as id, A.fboid as boid, ")
                .append(" CASE WHEN AL.fname IS NULL THEN A.fname WHEN AL.fname = '' THEN A.fname WHEN AL.fname = ' ' THEN A.fname ELSE AL.fname END as name")
                .append(" ,B.fstructlongnumber as structlongnumber, A.fenable as enable, A1.fid as  parentorgteam, B.fisleaf isleaf, A.FOTCLASSIFY otclassify ")
                .append(" FROM  T_HAOS_ORGTEAM A INNER JOIN  T_HAOS_ORGTEAMSTRUCT B ON A.fboid = B.forgteamid ")
                .append(" LEFT JOIN T_HAOS_ORGTEAM_L AL ON (A.FId = AL.FId AND AL.FLOCALEID = ?) ")
                .append(" LEFT JOIN T_HAOS_ORGTEAM A1 ON B.fparentid = A1.fboid AND A1.fiscurrentversion = '0'")
                .append(" AND A1.fdatastatus in ('1', '2') AND A1.finitstatus in ('2') AND A1.fbsed <= ?  AND A1.fbsled >= ?");
        // Common conditions with no placeholders; only rows with team type 1010 are returned.
        this.hisSubWhereCommonSql.append(" WHERE A.fiscurrentversion = '0' AND B.fiscurrentversion = '0' ")
                .append(" AND A.fdatastatus in ('1', '2') AND A.finitstatus in ('2') ")
                .append(" AND B.fdatastatus in ('1','2') AND B.finitstatus in ('2') ")
                .append(" AND A.FTEAMTYPEID = 1010");
        // Four date placeholders: the business-date window applied to both the team row A and its
        // struct row B.
        this.hisSubWhereBizSql.append(" AND A.fbsed <= ?  AND A.fbsled >= ? ")
                .append(" AND B.fbsed <= ?  AND B.fbsled >= ? ");
        // Appended last so that the processor's parameters come after the four dates;
        // getHisSubTreeQueryParamList appends them in the same position.
        this.hisSubWhereBizSql.append(((OrgTeamSpProcessor) this.getStructProjectCapable()).getHisSubWhereStructProjectSql());
    }

    @Override
    public DynamicObject getCurVerTreeNodeDynInPerm(QFilter permFilter, QFilter commonFilter) {
        // Current-tree root under permission, selected with the root field list.
        return TreeTemplateHelper.getCurOrgTeamTreeRootNodeDyn(this.getEntityName(), CUR_TREE_ROOT_STRUCT_FIELDS, permFilter, commonFilter);
    }

    @Override
    public DynamicObject getRootDynByRootId() {
        // The current tree takes one row directly. The history tree merges two rows: the struct
        // row for long number and classify, and the main entity row for id and name.
        if (!orgTreeModel.isHisTree()) {
            QFilter dataStatusAndBSedFilter = this.getDataStatusAndBSedFilter();
            // Root is the struct row whose team id equals the struct project's root org id, within
            // the data-status and business-date window.
            return HRBaseDaoFactory.getInstance(this.getEntityName()).queryOriginalOne(CUR_TREE_ROOT_STRUCT_FIELDS,
                    dataStatusAndBSedFilter.and(new QFilter("orgteam.id", "=", getStructProjectCapable().getStructProjectRootOrgId())).toArray());
        }
        DynamicObject mainEntityInfo = TreeTemplateHelper.getHisTreeRootMainDynByRootId(this.orgTreeModel,
                this.getDataStatusAndBSedFilter(), getStructProjectCapable().getStructProjectRootOrgId());
        DynamicObject structEntityInfo = TreeTemplateHelper.getHisTreeRootStructDynByRootId(HIS_TREE_ROOT_STRUCT_FIELDS, "orgteam.id",
                orgTreeModel, getCurrentVersionVal());
        // Copies the main record's id over the struct row's id, so nodes built from the history
        // root carry the main entity's id rather than the struct row's.
        structEntityInfo.set("id", mainEntityInfo.get("id"));
        structEntityInfo.set("name", mainEntityInfo.get("name"));
        return structEntityInfo;
    }

    /**
     * 获取树顶级节点dyn
     */
    @Override
    protected DynamicObject getRootNodeDyn() {
        // The current tree root is found through the inherited helper with the root field list;
        // the history root reuses getRootDynByRootId.
        if (!orgTreeModel.isHisTree()) {
            return this.getCurTreeRootNodeDyn(CUR_TREE_ROOT_STRUCT_FIELDS);
        }
        return getRootDynByRootId();
    }

    @Override
    public DynamicObject getHisTreeRootNodeDynInPerm(QFilter structLongNumberFilter) {
        // Main-entity fields the helper reads to fill the history root under permission.
        String mainEntityFields = "id, name, boid";
        return TreeTemplateHelper.getHisTreeRootDynInPerm(HIS_TREE_ROOT_STRUCT_FIELDS, mainEntityFields,
                this.orgTreeModel, structLongNumberFilter, this.getOrgTreeFilter(), this.getOrgFilter());
    }

    /**
     * 获取当前树数据
     */
    @Override
    public DynamicObjectCollection queryCurTreeViewDynamicCollection(QFilter[] qFilters) {
        logger.info("queryCurTreeViewDynamicCollection, qFilters={}", JSON.toJSONString(qFilters));
        // Rows are fetched with the sub-tree field list, so each carries parentorgteam and isleaf
        // for tree building.
        DynamicObjectCollection dynCol = HRBaseDaoFactory.getInstance(getEntityName()).queryColl(CUR_SUB_TREE_STRUCT_FIELDS, qFilters, null);
        if (dynCol == null) {
            return null;
        }
        // Rows are sorted in memory by subTreeOrderBys after the query, since the query is issued
        // with no order.
        OrgTreeUtils.sortDynColsOrderBys(dynCol, this.subTreeOrderBys);
        logger.info("queryCurTreeViewDynamicCollection, dynCol.size={}", dynCol.size());
        return dynCol;
    }

    /**
     * 获取历史树节点数据
     */
    @Override
    public DynamicObjectCollection queryHisTreeViewDynamicCollection(List<String> treeViewStructNumberList, Date queryDate) {
        // An empty struct-number list returns null rather than an empty collection, so callers
        // must handle null.
        if (treeViewStructNumberList.isEmpty()) {
            return null;
        }
        StringBuilder sqlStr = this.getHisSubTreeQuerySql();
        // Adds one placeholder per struct number. The parameters are then appended in the same
        // order after the date and struct-project parameters, matching the SQL's placeholder
        // order.
        OrgTreeUtils.assemblyStructNumberSql(sqlStr, "A.fstructnumber", treeViewStructNumberList.size());
        List<Object> paramList = this.getHisSubTreeQueryParamList(this.queryHisTreeDateCount);
        paramList.addAll(treeViewStructNumberList);
        DynamicObjectCollection retDynCol = TreeTemplateHelper.getHisAdminOrgDynCol(sqlStr, paramList, "hbp_orgTeamTreeQuery");
        OrgTreeUtils.sortDynColsOrderBys(retDynCol, this.subTreeOrderBys);
        return retDynCol;
    }

    /**
     * 从有权限树提取机构长编码
     *
     * @return 机构长编码
     */
    @Override
    public List<String> getAllPermissionStructLongNumbers() {
        // Permission-free long numbers: enabled, active rows whose classify is in the tree focus
        // and inside the tree filter. The helper then picks long numbers by org type, under the
        // same status and enable filters.
        Set<Long> otTreeFocus = new HashSet<>(getOTTreeFocus());
        QFilter otTreeFocusFilter = new QFilter("orgteam.otclassify", "in", otTreeFocus);
        DynamicObjectCollection structDynCol = this.getStructLongNumberDynCol(new QFilter[]{this.getDataStatusAndBSedFilter(),
                this.getOrgEnableFilter(), otTreeFocusFilter, this.getOrgTreeFilter()});
        if (structDynCol == null) {
            return new ArrayList<>(0);
        }
        QFilter filter = getDataStatusAndBSedFilter();
        List<String> treeOrgTypeList = TreeTemplateHelper.getTreeOrgTypeStructLongNumber(
                this.getEntityName(), structDynCol, otTreeFocus, filter.and(this.getOrgEnableFilter()));
        return treeOrgTypeList;
    }

    /**
     * 获取权限（含下级）范围内组织的长编码
     */
    @Override
    public List<String> getStructLongNumberInPermCache(AuthorizedOrgResultWithSub permissionModel) {
        // Results are kept in the page cache as a JSON list under all_struct_long_number_in_perm.
        // The first call computes and stores it, and later calls deserialize it. An empty result
        // is returned without caching, so it is recomputed on each call.
        IPageCache pageCache = this.getPageCache();
        String structLongNumberInPermStr = pageCache.get("all_struct_long_number_in_perm");
        List<String> structLongNumbers;
        if (!StringUtils.isEmpty(structLongNumberInPermStr)) {
            structLongNumbers = SerializationUtils.<String>fromJsonStringToList(structLongNumberInPermStr, String.class);
        } else {
            QFilter filter = this.getDataStatusAndBSedFilter();
            filter.and(this.getOrgEnableFilter());
            // Scoped by the permission model including subordinates, matched on orgteam.boid and
            // limited to the focus classifies.
            structLongNumbers = TreeTemplateHelper.getPermStructLongNumberWithSubInOrgTeam(permissionModel,
                    this.getEntityName(), this.getOrgTreeFilter(), filter, "orgteam.boid", new HashSet<>(getOTTreeFocus()));
            if (ObjectUtils.isEmpty(structLongNumbers)) {
                return Lists.newArrayList();
            }
            pageCache.put("all_struct_long_number_in_perm", SerializationUtils.toJsonString(structLongNumbers));
        }
        return structLongNumbers;
    }

    /**
     * 查询结构编码与长编码数据
     *
     * @param treeFilters 查询条件
     */
    private DynamicObjectCollection getStructLongNumberDynCol(QFilter[] treeFilters) {
        // Selects struct number, long number and team id for getAllPermissionStructLongNumbers to
        // pass to the helper.
        String selectFiled = String.join(",", "orgteam.structnumber", "structlongnumber", "orgteam.id");
        DynamicObjectCollection collection = HRBaseDaoFactory.getInstance(this.getEntityName()).queryColl(selectFiled, treeFilters, null);
        return collection;
    }

    /**
     * 对于展开节点查询子节点
     */
    @Override
    public void queryTreeNodeChildrenByStructNumbers(OrgTreeSearchParam searchParam, List<String> structNumbers, TreeNode node) {
        // An empty list returns with no change to node. Otherwise the node's children are attached
        // lazily from rows matched by struct number, through either the current or the history
        // path.
        if (structNumbers.isEmpty()) {
            return;
        }
        if (!orgTreeModel.isHisTree()) {
            String selectFields = "orgteam.id, orgteam.boid boid, parentorgteam.id parentorgteam, structlongnumber, isleaf";
            QFilter numberFilter = new QFilter(this.orgStructNumberProperty, "in", structNumbers);
            DynamicObjectCollection structDynCols = HRBaseDaoFactory.getInstance(this.getEntityName()).queryColl(selectFields,
                    new QFilter[]{this.getDataStatusAndBSedFilter(), numberFilter}, null);
            // Sorting by long number puts a parent before its children, because an ancestor's long
            // number is a prefix: "01" sorts before "01!02".
            OrgTreeUtils.sortDynColsOrderBys(structDynCols, "structlongnumber");
            // Leaf flags are recalculated from the parentorgteam links within this result before
            // the nodes are built.
            setOrgLeaf(structDynCols, "parentorgteam");
            TreeTemplateHelper.lazyCurTreeNodeChildren(structDynCols, searchParam, node, "orgteam.id", "parentorgteam");
            return;
        }
        // The history branch uses the same SQL pattern as queryHisTreeViewDynamicCollection but
        // with its own query label; rows are sorted by subTreeOrderBys instead.
        StringBuilder sqlStr = this.getHisSubTreeQuerySql();
        OrgTreeUtils.assemblyStructNumberSql(sqlStr, "A.fstructnumber", structNumbers.size());
        List<Object> paramList = this.getHisSubTreeQueryParamList(this.queryHisTreeDateCount);
        paramList.addAll(structNumbers);
        DynamicObjectCollection retDynCol = TreeTemplateHelper.getHisAdminOrgDynCol(sqlStr, paramList, "hbp_orgTeamHisTreeNodeChildren");
        OrgTreeUtils.sortDynColsOrderBys(retDynCol, this.subTreeOrderBys);
        setOrgLeaf(retDynCol, "parentorgteam");
        TreeTemplateHelper.lazyHisTreeNodeChildren(retDynCol, searchParam, node, "parentorgteam");
    }

    /**
     * 从有权限组织中，获取所有父层结构编码，并转换为QFilter，该QFilter用于查询现行树时使用.
     *
     */
    @Override
    public QFilter getSearchTreeStructFilter() {
        // Returns null when no permitted long numbers are found, so callers must treat null as no
        // struct filter. Otherwise the long numbers, taken relative to the root node's long
        // number, are expanded into the struct numbers the IN filter admits.
        List<String> structLongNumbers = this.getOrgStructLongNumberByPermOrg();
        if (null == structLongNumbers || 0 == structLongNumbers.size()) {
            return null;
        }
        List<String> allSubStructNumbers = OrgTreeUtils.getAllSubStructNumbers(getRootNode().getLongNumber(), structLongNumbers, true);
        return new QFilter(this.orgStructNumberProperty, "in", allSubStructNumbers);
    }

    /**
     * 获取树查询允许节点种集合.
     * @return List
     */
    @Override
    public List<String> getSearchTreeStructNumberList() {
        // Same expansion as getSearchTreeStructFilter, but returned as a list, which
        // searchHisTreeNode binds into an SQL IN clause.
        List<String> structLongNumbers = this.getOrgStructLongNumberByPermOrg();
        if (null == structLongNumbers || 0 == structLongNumbers.size()) {
            return null;
        }
        List<String> allSubStructNumbers = OrgTreeUtils.getAllSubStructNumbers(getRootNode().getLongNumber(), structLongNumbers, true);
        return allSubStructNumbers;
    }

    /**
     * 从当前树中快速检索树节点
     */
    @Override
    public List<TreeNode> searchCurTreeNode(String searchText, QFilter structFilter) {
        List<TreeNode> treeNodes = Lists.newArrayListWithCapacity(16);
        // Wildcards on both sides match the search text anywhere in the team name.
        QFilter nameFilter = new QFilter("orgteam.name", "like", "%" + searchText + "%");
        QFilter[] filters = new QFilter[]{nameFilter, structFilter, this.getOrgTreeFilter()};
        // Both id and boid are taken from orgteam.id, so each built node's id is the team id.
        String selectFields = "orgteam.id id,orgteam.id as boid, orgteam.name name, parentorgteam.id parentorgteam, structlongnumber, isleaf";
        DynamicObjectCollection dynCol = HRBaseDaoFactory.getInstance(this.getEntityName()).queryColl(selectFields, filters, null);
        if (dynCol == null) {
            return treeNodes;
        }
        setOrgLeaf(dynCol, "parentorgteam");
        OrgTreeUtils.sortDynColsOrderBys(dynCol, this.subTreeOrderBys);
        dynCol.forEach(dynamicObject -> {
            String orgId = dynamicObject.getString("id");
            // Node parent id comes from parentorgteam, node id from the team id, and the label
            // from the team name.
            TreeNode treeNode = new TreeNode(dynamicObject.getString("parentorgteam"), orgId, dynamicObject.getString("name"));
            treeNode.setLongNumber(dynamicObject.getString("structlongnumber"));
            treeNodes.add(treeNode);
        });
        return treeNodes;
    }

    /**
     * 历史树快速查询名称
     */
    @Override
    public List<TreeNode> searchHisTreeNode(String searchText) {
        StringBuilder orgTeamSql =this.getHisSubTreeQuerySql();
        // The LIKE follows the struct-project clause, so its parameter is added right after the
        // date and struct-project parameters.
        orgTeamSql.append(" AND AL.fname like ? ");
        List<String> orgTeamSearchTreeStructNumberList = null;
        // The struct-number restriction is added only when permission filtering is on and the user
        // lacks full permission. A null list builds the clause with zero placeholders.
        if (this.orgTreeModel.isFilterTreePerm() && !this.getPermOrgResultWithSub().isHasAllOrgPerm()) {
            orgTeamSearchTreeStructNumberList = this.getSearchTreeStructNumberList();
            OrgTreeUtils.assemblyStructNumberSql(orgTeamSql, "A.fstructnumber", orgTeamSearchTreeStructNumberList == null ? 0 : orgTeamSearchTreeStructNumberList.size());
        }
        List<Object> paramList = this.getHisSubTreeQueryParamList(this.queryHisTreeDateCount);
        // Parameter order matches the SQL: dates and struct-project values, then the name pattern,
        // then the permitted struct numbers.
        paramList.add("%" + searchText + "%");
        if (orgTeamSearchTreeStructNumberList != null) {
            paramList.addAll(orgTeamSearchTreeStructNumberList);
        }
        DynamicObjectCollection retDynCol = TreeTemplateHelper.getHisAdminOrgDynCol(orgTeamSql, paramList, "hbp_orgTeamTreeSearchByName");
        setOrgLeaf(retDynCol, "parentorgteam");
        OrgTreeUtils.sortDynColsOrderBys(retDynCol, this.subTreeOrderBys);
        return OrgTreeUtils.buildSearchTreeNodeList(retDynCol, "parentorgteam");
    }

    /**
     * A null id returns an empty list. The main record found by version id supplies the boid,
     * which then selects the team's struct rows in the current or history tree.
     */
    @Override
    public List<TreeNode> getSearchNodesBySearchId(Long searchIdVal) {
        List<TreeNode> treeNodes = new ArrayList<>(16);
        if (null == searchIdVal) {
            return treeNodes;
        }
        DynamicObject orgMainDyn = TreeTemplateHelper.getMainDynByVidAndCommonFilter(this.orgTreeModel.getMainEntityName(),
                this.getOrgEnableFilter(), this.getDataStatusAndBSedFilter(), searchIdVal);
        if (orgMainDyn == null) {
            return treeNodes;
        }
        QFilter orgIdFilter = new QFilter("orgteam.id", "=", orgMainDyn.getLong("boid"));
        if (!this.orgTreeModel.isHisTree()) {
            QFilter[] filters = new QFilter[]{orgIdFilter, this.getDataStatusAndBSedFilter(), this.getOrgEnableFilter()};
            TreeTemplateHelper.assemblyCurTreeSearchNodes(treeNodes, this.getEntityName(), CUR_SUB_TREE_STRUCT_FIELDS,
                    "parentorgteam", filters, null);
            return treeNodes;
        }
        return this.getHisTreeSearchDynCol(searchIdVal, "parentorgteam", this.queryHisTreeDateCount, this.subTreeOrderBys);
    }

    /**
     * Returns the struct numbers of a node's ancestors, which are used to expand the path to it. A
     * search by id returns every segment of the long number. Example: "A!B!C" gives [A, B, C].
     */
    public List<String> getParentStructNumbers(OrgTreeSearchParam searchParam, TreeNode node) {
        List<String> structNumbers = Lists.newArrayList();
        String structLongNumbers = node.getLongNumber();
        if (searchParam.isSearchById()) {
            structNumbers.addAll(Arrays.asList(node.getLongNumber().split("!")));
            return structNumbers;
        }
        // When the node has no long number, it is loaded from the cached structure record of the
        // current version and written back onto the node. The node id must parse as a Long.
        if (StringUtils.isBlank(structLongNumbers)) {
            QFilter orgFilter = new QFilter("orgteam.id", "=", Long.valueOf(node.getId()));
            QFilter currentVersionFilter = new QFilter("iscurrentversion", "=", getCurrentVersionVal());
            QFilter[] filters = new QFilter[]{orgFilter, currentVersionFilter};
            DynamicObject structObj = BusinessDataServiceHelper.loadSingleFromCache("haos_adminorgstructure",
                    "structlongnumber", filters);
            if (structObj != null) {
                structLongNumbers = structObj.getString("structlongnumber");
                node.setLongNumber(structLongNumbers);
            }
        }
        if (StringUtils.isNotBlank(structLongNumbers)) {
            String[] numbers = structLongNumbers.split("!");
            // A parent id of "0" adds the whole long number as a single entry, unsplit.
            if ("0".equals(node.getParentid())) {
                structNumbers.add(structLongNumbers);
            }
            else {
                // Drops the node's own last segment. It keeps the first segment only when the
                // parent is the search root. Example: "A!B!C" gives [A, B] under the root and [B]
                // otherwise.
                structNumbers.addAll(Arrays.asList(numbers).subList(searchParam.getRootNode().getId().
                        equals(node.getParentid()) ? 0 : 1, numbers.length - 1));
            }
        }
        return structNumbers;
    }

    private List<String> getOrgStructLongNumberByPermOrg() {
        // Without permission filtering, long numbers come from all enabled, active rows. With it,
        // they come from the permission result including subordinates, matched on orgteam.boid.
        if (!this.orgTreeModel.isFilterTreePerm()) {
            return TreeTemplateHelper.getAllPermissionStructLongNumbers(this.getEntityName(),
                    new QFilter[]{this.getOrgEnableFilter(), this.getDataStatusAndBSedFilter()}, this.subTreeOrderBys);
        }
        return TreeTemplateHelper.getOrgStructLongNumberByPermOrg(this.orgTreeModel, this.getOrgTreeFilter(),
                this.getPermOrgResultWithSub(), "orgteam.boid", null);
    }

    @Override
    public List<Long> getAllOrgBoIdList() {
        logger.error("OrgTeamTreeListTemplate.getCurAllOrgBoId currentNodeId={}",getTreeModel().getCurrentNodeId());
        // The include-child flag is pushed into the model before the helper reads the model.
        this.orgTreeModel.setIncludeChild(isInCludeChild());
        // The helper combines the tree model, permission results, the classify list filter, the
        // direct-sub flag and the parent property to collect the team boids the list shows.
        List<Long> allOrgTeamBoId = TreeTemplateHelper.getAllOrgTeamBoId(getTreeModel(),this.orgTreeModel,
                getPermOrgTeamResult(),getPermOrgTeamIdResult(),getOrgTeamListFilter(),isDefDirectlySubOrg(),this.dynParentProperty,getOrgTreeListClassify());
        logger.error("OrgTeamTreeListTemplate.getCurAllOrgBoId allOrgTeamBoId.size={}",allOrgTeamBoId.size());
        return allOrgTeamBoId;
    }

    /**
     * The model's classify list; getOrgTeamListFilter falls back to getOrgTeamTreeClassify only
     * when this is null.
     */
    protected List<Long> getOrgTreeListClassify() {
        return orgTreeModel.getTreeOtClassify();
    }

    /**
     * A non-null list, even an empty one, is used as is. Only null switches to the tree classify
     * set, which always includes the admin classify.
     */
    private QFilter getOrgTeamListFilter() {
        QFilter dataStatusAndBSedFilter = getDataStatusAndBSedFilter();
        List<Long> orgTreeListClassify = getOrgTreeListClassify();
        if (orgTreeListClassify != null) {
            dataStatusAndBSedFilter.and(new QFilter("orgteam.otclassify", "in", orgTreeListClassify));
        }else {
            dataStatusAndBSedFilter.and(new QFilter("orgteam.otclassify", "in", getOrgTeamTreeClassify()));
        }
        return dataStatusAndBSedFilter;
    }

    protected QFilter getListOrgTeamEnableFilter(){
        return null;
    }

    /**
     * Passed to getAllOrgTeamBoId as the direct-sub flag.
     */
    @Override
    protected boolean isDefDirectlySubOrg() {
        return true;
    }

    @Override
    public List<Object> getHisSubTreeQueryParamList(int queryDateCount) {
        // Struct-project parameters go after the inherited ones, matching initHisSql, which
        // appends the processor's SQL after the business-date placeholders.
        List<Object> hisSubTreeQueryParamList = super.getHisSubTreeQueryParamList(queryDateCount);
        hisSubTreeQueryParamList.addAll(((OrgTeamSpProcessor) getStructProjectCapable()).getStructProjectSqlParamList());
        return hisSubTreeQueryParamList;
    }

    /**
     * The current tree looks up by boid, so parentId must parse as a Long. The history tree passes
     * the id string with the team-id property.
     */
    public String getCurOrgStructLongNumberByNodeId(String parentId) {
        if (!this.orgTreeModel.isHisTree()) {
            return TreeTemplateHelper.getStructLongNumberByBoId(Long.parseLong(parentId), this.orgTreeModel.getEntityName(),  this.getDataStatusAndBSedFilter(),
                    this.getOrgEnableFilter(), "orgTeam");
        } else {
            return TreeTemplateHelper.getHisStructLongNumberByBoId(parentId, this.getDataStatusAndBSedFilter(), this.getOrgEnableFilter(), "orgteam.id", this.orgTreeModel);
        }
    }

    @Override
    protected void treeNodeIcon(TreeNode treeNode, DynamicObject dynamicObject){
        String orgTeamClassify =dynamicObject.getString("otclassify");
        setNodeIconByOtcClassify(treeNode,orgTeamClassify);
    }
    /**
     * Empty or "1010" gets the shitizuzhi icon, and "1020" gets the xiangmutuandui4 icon. Any
     * other value leaves the node's icon unchanged.
     */
    protected void setNodeIconByOtcClassify(TreeNode treeNode, String orgTeamClassify) {
        if (StringUtils.isEmpty(orgTeamClassify)){
            treeNode.setIcon("kdfont kdfont-shitizuzhi");
            return;
        }
        switch (orgTeamClassify) {
            case "1020" :
                treeNode.setIcon("kdfont kdfont-xiangmutuandui4");
                break;
            case "1010" :
                treeNode.setIcon("kdfont kdfont-shitizuzhi");
                break;
            default :break;
        }
    }

    @Override
    protected void treeNodeIcon(TreeNode treeNode, Map<String, String> map) {
        // Reads the otclassify key that encapsulationOrgTreeOtherFiled puts into the data map.
        String otClassify = map.get("otclassify");
        setNodeIconByOtcClassify(treeNode,otClassify);
    }

    @Override
    public void encapsulationOrgTreeOtherFiled(Map<String, String> dataMap, DynamicObject colDyn) {
        // Copies otclassify into the node data map so that map-based icon selection can find it.
        dataMap.put("otclassify",colDyn.getString("otclassify"));
    }

    @Override
    public DynamicObjectCollection getCurChildDynCol(Set<Long> orgBoIdSet) {
        // An empty or null set returns null.
        if(ObjectUtils.isEmpty(orgBoIdSet)){
            return null;
        }
        QFilter parentBoIdFilter = new QFilter("parentorgteam", "in", orgBoIdSet);
        QFilter[] qFilters = new QFilter[]{getOrgTreeFilter(), parentBoIdFilter};
        // The parent's boid is aliased parentorgteam, so rows link to parents by boid.
        DynamicObjectCollection dynCol = HRBaseDaoFactory.getInstance(getEntityName()).queryColl(
                "structlongnumber, isleaf,orgteam.boid boid, parentorgteam.boid parentorgteam",
                qFilters,null);
        // Children are pruned only when permission filtering is on and the user lacks full
        // permission.
        if (orgTreeModel.isFilterTreePerm() && !this.isHasAllOrgPerm()) {
            return getPermOrgTeamDynCol(dynCol);
        }
        return dynCol;
    }

    /**
     * Keeps each child that is a permitted node or an ancestor of one, so expanding the tree never
     * shows a branch with nothing permitted below it. A null input returns null.
     */
    private DynamicObjectCollection getPermOrgTeamDynCol(DynamicObjectCollection dynObjCol){
        if(dynObjCol == null){
            return null;
        }
        DynamicObjectCollection retDynCol = new DynamicObjectCollection();
        // The permitted long numbers are cached as a JSON set under
        // CACHE_PERM_ORG_TEAM_LONG_NUMBER, so the permission query runs once per page cache.
        String orgTeamResultCacheStr = getPageCache().get("CACHE_PERM_ORG_TEAM_LONG_NUMBER");
        Set<String> permStructLongNumberSet = new HashSet<>(16);
        if (ObjectUtils.isEmpty(orgTeamResultCacheStr)) {
            Set<Long> permOrgTeamIdResult = this.getPermOrgTeamIdResult();
            QFilter parentBoIdFilter = new QFilter("orgteam.boid", "in", permOrgTeamIdResult);
            DynamicObjectCollection dynCol = HRBaseDaoFactory.getInstance(getEntityName()).queryColl(
                    "structlongnumber", new QFilter[]{getOrgTreeFilter(), parentBoIdFilter},null);
            // A null query result returns an empty collection and caches nothing, so the lookup
            // runs again next time.
            if(dynCol == null){
                return retDynCol;
            }
            for (DynamicObject dyn : dynCol) {
                permStructLongNumberSet.add(dyn.getString("structlongnumber"));
            }
            getPageCache().put("CACHE_PERM_ORG_TEAM_LONG_NUMBER", SerializationUtils.toJsonString(permStructLongNumberSet));

        }else {
            permStructLongNumberSet = SerializationUtils.fromJsonString(orgTeamResultCacheStr, Set.class);
        }

        // Each child is checked against every permitted long number, which costs children ×
        // permitted numbers.
        for (DynamicObject dyn : dynObjCol) {
            String dynLongNumber = dyn.getString("structlongnumber");
            boolean isHasChildInPerm = false;
            for (String permLongNumber : permStructLongNumberSet) {
                // A child is kept when some permitted long number is its own long number or one
                // below it. That means it is a permitted node or an ancestor of one. For example,
                // child "01!02" is kept for permitted "01!02!05", but not for "01!023".
                if ((permLongNumber + "!").startsWith(dynLongNumber + "!")) {
                    isHasChildInPerm = true;
                    break;
                }
            }
            if (isHasChildInPerm) {
                retDynCol.add(dyn);
            }
        }
        return retDynCol;
    }

    @Override
    protected QFilter getCurTreeBizQFilter() {
        // Classifies shown in the current tree; the set always contains the admin classify.
        return new QFilter("orgteam.otclassify", "in", getOrgTeamTreeClassify());
    }

    @Override
    Set<Long> getOrgTeamTreeClassify() {
        // Uses the focus, or the model's classify list when the focus is empty. Here both read the
        // model, so the fallback differs only in subclasses that override getOTTreeFocus.
        List<Long> otTreeFocus = getOTTreeFocus();
        if (ObjectUtils.isEmpty(otTreeFocus)){
            otTreeFocus=this.orgTreeModel.getTreeOtClassify();
        }
        Set<Long> queryOrgTypeClassifySet = otTreeFocus == null ? new HashSet<>(16) : new HashSet<>(otTreeFocus);
        // Admin is always added. Example: focus [PRO] gives {PRO, ADMIN}, and a null list gives
        // {ADMIN}.
        queryOrgTypeClassifySet.add(TreeTemplateConstants.OT_CLASS_ADMIN);
        return queryOrgTypeClassifySet;
    }
    @Deprecated
    protected Set<Long> getLeafTreeOtClassify() {
        return null;
    };

    protected String getTreePermDimensionField() {
        return null;
    }

    @Override
    protected AuthorizedOrgTeamResult getPermOrgTeamResult() {
        // The superclass is asked only while the field is null. If it returns null, an all-org
        // result is stored so later checks see full permission.
        if (permOrgTeamResult == null) {
            permOrgTeamResult = super.getPermOrgTeamResult();
        }
        if (permOrgTeamResult == null) {
            permOrgTeamResult = AuthorizedOrgTeamResult.allOrg();
        }
        return permOrgTeamResult;
    }

    /**
     * Memo for getPermOrgTeamIdResult. It is checked by emptiness, so an empty result, including
     * the full-permission case, is recomputed on each call.
     */
    protected Set<Long> hasPermOrgTeamIdSet = new HashSet<>(16);

    @Override
    protected Set<Long> getPermOrgTeamIdResult() {
        logger.info("OrgTeamTreeListTemplate.getPermOrgTeamIdResult is start.");
        if (!ObjectUtils.isEmpty(hasPermOrgTeamIdSet)){
            return hasPermOrgTeamIdSet;
        }
        AuthorizedOrgTeamResult teamResult = getPermOrgTeamResult();
        // Full permission returns the empty memo set without filling it.
        if(teamResult.isHasAllOrgPerm()){
            logger.info("OrgTeamTreeListTemplate.getPermOrgTeamIdResult isHasAllOrgPerm");
            return hasPermOrgTeamIdSet;
        }
        ListShowParameter listParameter = (ListShowParameter) getView().getFormShowParameter();
        Boolean isF7 = listParameter.isLookUp();
        // In lookup (F7) mode, the ids of every classify in the permission map are flattened into
        // a new set that is not stored in the memo.
        if (isF7){
            Map<Long, List<Long>> hasPermOrgTeamMap = teamResult.getHasPermOrgTeamMap();
            if (hasPermOrgTeamMap != null){
                return hasPermOrgTeamMap.values().stream().flatMap(Collection::stream).collect(Collectors.toSet());
            }
        }
        Map<Long, List<Long>> hasPermOrgTeamMap = teamResult.getHasPermOrgTeamMap();
        List<Long> otTreeFocus = this.getOTTreeFocus();
        // Applies when the focus is exactly two classifies: admin plus either project or work
        // group. The ids are then the admin-classify permitted ids plus the boids of list-entity
        // rows that pass the list permission filter.
        if (!ObjectUtils.isEmpty(otTreeFocus) && otTreeFocus.size() == 2
                && otTreeFocus.contains(TreeTemplateConstants.OT_CLASS_ADMIN)
                && (otTreeFocus.contains(TreeTemplateConstants.OT_CLASS_PRO) || otTreeFocus.contains(TreeTemplateConstants.OT_CLASS_WORK_GROUP))){
            List<Long> hasOrgPerIdList = hasPermOrgTeamMap == null ? null : hasPermOrgTeamMap.get(TreeTemplateConstants.OT_CLASS_ADMIN);
            // A missing admin entry becomes a new empty list so boids can be added.
            hasOrgPerIdList = (List<Long>)Optional.ofNullable(hasOrgPerIdList).orElseGet(Lists::newArrayList);
            QFilter listPermFilter = this.getListPermFilter();
            // The current-version condition is applied whether or not a list permission filter
            // exists.
            if (listPermFilter == null){
                listPermFilter = new QFilter("iscurrentversion", "=", getCurrentVersionVal());
            }else {
                listPermFilter.and(new QFilter("iscurrentversion", "=", getCurrentVersionVal()));
            }
            // May narrow the filter further to the user's permitted business orgs.
            setOrgBuFilter(listPermFilter);
            IHRBaseDao bizDao = HRBaseDaoFactory.getInstance(getListEntityNumber());
            DynamicObject[] queryData = bizDao.query("boid", listPermFilter);
            // A null query keeps just the admin-classify ids.
            if (queryData == null){
                hasPermOrgTeamIdSet = new HashSet<>(hasOrgPerIdList);
                logger.info("OrgTeamTreeListTemplate.getPermOrgTeamIdResult,hasPermOrgTeamIdSet={}",hasPermOrgTeamIdSet);
                return hasPermOrgTeamIdSet;
            }
            for (DynamicObject dyn : queryData) {
                hasOrgPerIdList.add(dyn.getLong("boid"));
            }
            hasPermOrgTeamIdSet = new HashSet<>(hasOrgPerIdList);
            logger.info("OrgTeamTreeListTemplate.getPermOrgTeamIdResult,hasPermOrgTeamIdSet={}",hasPermOrgTeamIdSet);
            return hasPermOrgTeamIdSet;
        }
        // An empty permission map returns the empty memo set.
        if (ObjectUtils.isEmpty(hasPermOrgTeamMap)){
            logger.info("OrgTeamTreeListTemplate.getPermOrgTeamIdResult,hasPermOrgTeamMap is isEmpty");
            return hasPermOrgTeamIdSet;
        }
        // Outside the two-classify case, the memo becomes the union of the ids of every classify
        // in the permission map.
        for (List<Long> ids : hasPermOrgTeamMap.values()) {
            hasPermOrgTeamIdSet.addAll(ids);
        }
        logger.info("OrgTeamTreeListTemplate.getPermOrgTeamIdResult,hasPermOrgTeamIdSet={}",hasPermOrgTeamIdSet);
        return hasPermOrgTeamIdSet;
    }
    /**
     * Only acts when isCheckOrgBu is true. It adds an org IN filter with the user's permitted orgs
     * unless the result is null or grants all orgs.
     */
    private void setOrgBuFilter(QFilter listPermFilter) {
        if (isCheckOrgBu()){
            // The HR org permission result is cached in serialized form under hr_org_perm_result,
            // so the lookup runs once per page cache.
            String orgPermString = getPageCache().get("hr_org_perm_result");
            if(orgPermString == null){
                String appId = getView().getFormShowParameter().getAppId();
                hrPermOrg = TreeTemplateHelper.getHRPermOrg(RequestContext.get().getCurrUserId(),getOrgViewType(),
                        appId,getListEntityNumber(),"47150e89000000ac");
                getPageCache().put("hr_org_perm_result", ((HasPermOrgResultImpl) hrPermOrg).toSerializeStr());
            }else {
                hrPermOrg = HasPermOrgResultImpl.fromSerializeStr(orgPermString);
                if (!hrPermOrg.hasAllOrgPerm()){
                    List<Long> hasPermOrgs = hrPermOrg.getHasPermOrgs();
                    // Each cached id is rewritten as a Long parsed from its string form, so the
                    // list holds Long values whatever numeric type it was read back as.
                    for (int i = 0; i < hasPermOrgs.size(); i++) {
                        hasPermOrgs.set(i, Long.parseLong(hasPermOrgs.get(i) + ""));
                    }
                }
            }
            if (hrPermOrg == null || hrPermOrg.hasAllOrgPerm()){
                return;
            }
            listPermFilter.and(new QFilter("org", "in", hrPermOrg.getHasPermOrgs()));
        }
    }
    @Override
    protected AuthorizedStructResult getPermStructProject() {
        // A fixed result: not all structs, with only the project classify authorized.
        AuthorizedStructResult authorizedStructResult = new AuthorizedStructResult();
        authorizedStructResult.setHasAllStruct(false);
        authorizedStructResult.setAuthorizedStructs(Collections.singletonList(TreeTemplateConstants.OT_CLASS_PRO));
        return authorizedStructResult;
    }

    @Override
    public List<Long> getOTTreeFocus(){
        // The tree focus is the model's classify list, which getOrgTeamTreeClassify and
        // getAllPermissionStructLongNumbers read.
        return this.orgTreeModel.getTreeOtClassify();
    }

    protected String getOrgViewType() {
        // The view type passed to the HR org permission lookup in setOrgBuFilter.
        return "21";
    };

    protected boolean isCheckOrgBu(){
        // Turns the business-org check in setOrgBuFilter on.
        return true;
    }

    @Override
    public void setEnableCustomSum(EnableCustomSumEvent args) {
        // The superclass runs first and the flag is then forced to false, so custom sum stays off
        // whatever the superclass set.
        super.setEnableCustomSum(args);
        args.setEnableCustomSum(false);
    }
}
