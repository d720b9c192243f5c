/*
 * Builds the administrative-organization tree shown beside a list: the root node, children loaded
 * on demand, name and id search, and leaf flags. It serves both a current-version tree, queried
 * through ORM filters on the struct entity, and a history tree, queried through a hand-built SQL
 * statement whose placeholders are filled in a fixed order. Most methods override hooks of
 * TreeListTemplateBase and branch on two switches: orgTreeModel.isHisTree() and whether the struct
 * project id equals 1010. Permission data from getPermOrgResultWithSub feeds search filters, child
 * filters and leaf marking; for a past-dated history tree it is rewritten with the struct long
 * numbers valid at that date. The page cache carries state between requests: the last search date,
 * a reset mark, and a one-shot flag that queryTreeNodeChildrenByStructNumbers sets and
 * getCurrentChildFilter consumes.
 */
package kd.hr.hbp.formplugin.web.org.template;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.tree.TreeNode;
import kd.bos.entity.tree.TreeNodeLabel;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IPageCache;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.IListView;
import kd.bos.list.events.EnableCustomSumEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.business.dao.factory.HRBaseDaoFactory;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.QueryEntityServiceHelper;
import kd.hr.hbp.business.servicehelper.org.TreeTemplateHelper;
import kd.hr.hbp.business.servicehelper.org.util.OrgTreeUtils;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.constants.org.OrgTreeSearchParam;
import kd.hr.hbp.common.model.AuthorizedOrgResultWithSub;
import kd.hr.hbp.common.model.OrgSubInfo;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.common.util.org.model.OrgTreeModel;
import kd.hr.hbp.formplugin.web.org.structproject.imp.AdminOrgSpProcessor;
import kd.hr.hbp.formplugin.web.org.util.TreeNodeNameSetter;

import org.apache.commons.collections4.trie.PatriciaTrie;

/**
 * 行政组织树视图
 */
@ExcludeFromJacocoGeneratedReport
public class AdminOrgTreeListTemplate extends TreeListTemplateBase {

    /**
     * 当前生效行政组织结构树根节点结构字段
     */
    private final static String CUR_TREE_ROOT_STRUCT_FIELDS = "adminorg.id id, adminorg.boid boid,adminorg" +
        ".name name, structlongnumber, adminorg.enable enable,adminorg.tobedisableflag tobedisableflag," +
        "adminorg.sourcevid sourcevid,''  parentorg, parentorg.sourcevid psourcevid, adminorg.isvirtualorg isvirtualorg";
    /**
     * Root fields for the history tree, used by getCurDayHisDyn, getRootDynByRootId and the
     * common-parent lookup. Unlike the current-tree root list above, it maps adminorg.id to both
     * id and boid, adds number and drops the sourcevid columns; the current-tree list selects an
     * empty literal as parentorg because a root has no parent.
     */
    private final static String HIS_TREE_ROOT_STRUCT_FIELDS = "adminorg.id id, adminorg.id boid,adminorg" +
        ".name name, adminorg.number number,structlongnumber, adminorg.enable enable,adminorg.tobedisableflag tobedisableflag, adminorg.isvirtualorg isvirtualorg";

    /**
     * 当前生效行政组织结构树非根节点树结构字段
     */
    private final static String CUR_SUB_TREE_STRUCT_FIELDS = "adminorg.id id, adminorg.boid boid, adminorg" +
        ".name name, adminorg.sourcevid sourcevid, parentorg.sourcevid psourcevid,parentorg.id parentorg, " +
        "structlongnumber, isleaf, adminorg.enable enable,adminorg.tobedisableflag tobedisableflag, adminorg.isvirtualorg isvirtualorg";
    /**
     * Fields read straight from the main entity when the current tree belongs to struct project
     * 1010. isleaf is selected as an empty literal, so setOrgLeaf must fill it in after the query.
     */
    private static final String CUR_SUB_TREE_FIELDS = " id, boid , name , parentorg,'' isleaf, "
        + "structlongnumber, enable, tobedisableflag";

    /**
     * Placeholder root id built by getCustomRootDy when the page cache holds no matching
     * organizations; getDefinedDyVsCustomNode turns it into the no-data virtual node.
     */
    public static final long NO_DATA_ROOT_ID = -1L;
    /**
     * Placeholder root id used when organizations exist but no shared parent can be found at the
     * search date; its virtual node is opened so its children show at once.
     */
    public static final long NO_PARENT_ROOT_ID = -2L;
    public static final String PARENT_ORG = "parentorg";
    /**
     * Page-cache key set to "true" by the current-tree branch of
     * queryTreeNodeChildrenByStructNumbers; getCurrentChildFilter reads and removes it, so it
     * widens exactly one later child load.
     */
    public static final String SELECT_ALL_TREENODE = "select_all_treenode";
    /**
     * Property holding the "!"-separated struct long number; it is also the in-memory sort key for
     * search expansion.
     */
    public static final String STRUCT_LONG_NUMBER = "structlongnumber";
    //构造树节点名称
    private TreeNodeNameSetter treeNodeNameSetter;
    /**
     * Cache for isShowCompanyName; null means not yet resolved, and once set it holds for the life
     * of this template instance.
     */
    private Boolean companySuffixVisible;
    protected String isvirtualorg;

    /**
     * History trees read the struct number through the adminorg reference, while current trees
     * read the struct entity's own structnumber; several methods below later overwrite
     * orgStructNumberProperty with adminorg.structnumber when the tree is not project 1010.
     */
    public AdminOrgTreeListTemplate(OrgTreeModel orgTeamTreeModel) {
        super(orgTeamTreeModel, "adminOrg", PARENT_ORG, "adminorg.boid");
        if (orgTeamTreeModel.isHisTree()) {
            orgStructNumberProperty = "adminorg.structnumber";
        } else {
            orgStructNumberProperty = "structnumber";
        }
        // The processor must be set before initHisSql runs, because initHisSql casts
        // getStructProjectCapable() to AdminOrgSpProcessor to get its SQL fragment.
        this.setStructProjectCapable(new AdminOrgSpProcessor());
        // The history SQL built in initHisSql holds eight date comparisons: two on the parent
        // version A1, two on the sort code S, and four on A and B in the business where clause.
        queryHisTreeDateCount = 8;
        initHisSql();
        initTreeOrderBys();
        treeNodeNameSetter = new TreeNodeNameSetter();
    }


    /**
     * When no tree order is configured, children sort by sortcode. subTreeOrderBys is later
     * prefixed with "adminorg." in current-tree ORM queries and used as an in-memory sort key for
     * history results, so it is expected to name a single field.
     */
    private void initTreeOrderBys() {
        String treeOrderBys = getTreeOrderBys();
        //未配置树排序时，子节点按排序码排序
        if (StringUtils.isEmpty(treeOrderBys)) {
            setSubTreeOrderBys("sortcode");
        }
    }

    /**
     * Fills three SQL fragments that getHisSubTreeQuerySql joins: select/from with joins, the
     * common version and status conditions, and the business-date conditions. The first
     * placeholder is the locale id for the translated-name join; the name falls back to A.fname
     * when the translated name is null, empty or a single space.
     */
    private void initHisSql() {
        hisSubFiledFromSql.append("select A.fid as id, A.fboid as boid,A.fnumber as number,")
            .append(" AA.ftobedisableflag AS tobedisableflag,")
            .append(" A.fisvirtualorg AS isvirtualorg, ")
            .append(" CASE WHEN AL.fname IS NULL THEN A.fname " + "WHEN AL.fname = '' THEN A.fname WHEN AL.fname = ' ' THEN A.fname ELSE AL.fname END as name")
            .append(" ,B.fstructlongnumber as structlongnumber, A.fenable as enable, A1" +
                ".fid as  parentorg, B.fisleaf as isleaf , S.fsortcode as sortcode")
            .append("  FROM  T_HAOS_ADMINORG A LEFT JOIN T_HAOS_ADMINORG_A AA ON A.FID=AA.FID inner join  " +
                "T_HAOS_ADMINSTRUCT B on A.fboid = B.fadminorgid ")
            .append("  LEFT JOIN T_HAOS_ADMINORG_L AL ON (A.FId = AL.FId AND " + "AL.FLOCALEID = ?) ")
            .append("  LEFT JOIN T_HAOS_ADMINORG A1 on B.fparentid = A1.fboid ")
            .append(" AND A1.fiscurrentversion = '0' AND A1.fdatastatus in ('1','2') AND " + "A1.finitstatus = '2' AND A1.fbsed <= ? AND A1.fbsled >= ?")
            .append("  LEFT JOIN T_HAOS_ORGSORTCODE S on S.FADMINORGID = A.fboid ")
            .append(" AND S.fbsed <= ?  AND S.fbsled >= ?  AND S.fiscurrentversion = '0' " + " AND S.fdatastatus in ('1', '2')" + " AND S.finitstatus " + "in ('2') ");

        // Only rows whose current-version flag is '0', whose data status is '1' or '2' and whose
        // init status is '2' qualify, for both the organization and the struct row.
        hisSubWhereCommonSql.append("  WHERE A.fiscurrentversion = '0' AND B.fiscurrentversion = '0' ")
            .append("  AND A.fdatastatus in ('1', '2')" + " AND A.finitstatus in ('2') ")
            .append("  AND B.fdatastatus in ('1','2') AND B.finitstatus in ('2') ");

        // The struct-project fragment is appended last, so its parameters must come after the four
        // dates; getHisSubTreeQueryParamList below adds them in that position.
        hisSubWhereBizSql.append("  AND A.fbsed <= ? " + " AND A.fbsled >= ?" + "  AND B" + ".fbsed <= ?  AND B.fbsled >= ?");
        //按架构方案过滤
        hisSubWhereBizSql.append(((AdminOrgSpProcessor) getStructProjectCapable()).getHisSubWhereStructProjectSql());
    }
    /**
     * Adds isvirtualorg = '0' to the list filters only when the list's data entity has an
     * isvirtualorg property and the struct project is 1010. Checking the property first avoids
     * adding a filter on a field the entity lacks; in every other case the base filters stay as
     * they are.
     */
    @Override
    public void setFilter(SetFilterEvent setFilterEvent) {
        super.setFilter(setFilterEvent);

        IListView view = (IListView) getView();
        String billFormId = view.getBillFormId();
        String dataEntityNumber = QueryEntityServiceHelper.getDataEntityNumber(billFormId);
        MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(dataEntityNumber);
        // 实体含虚拟组织字段且为行政架构树时，过滤掉虚拟组织
        if (dataEntityType.getProperty("isvirtualorg") == null) {
            return;
        }
        if (!isAdminStructProjectTree()) {
            return;
        }
        setFilterEvent.getQFilters().add(new QFilter("isvirtualorg", "=", "0"));
    }

    /**
     * Supplies the base class with the id, parent id, long number and root flag it needs to work
     * out shared parent struct long numbers.
     */
    @Override
    protected String getOrgParentStructLongNumberQueryFields() {
        return "adminorg.id id, parentorg.id parent, structlongnumber,isroot";
    }

    /**
     * Looks up the history root from a shared struct long number prefix, limited to the struct
     * project currently in use.
     */
    @Override
    protected DynamicObject getRootDynamicObjectByCommonParentSLN(String commonParentStructLongNumber) {
        return TreeTemplateHelper.getRootDynamicObjectByCommonParentSLN(commonParentStructLongNumber,
            HIS_TREE_ROOT_STRUCT_FIELDS, "adminorg.id", orgTreeModel, getDateParam(), new QFilter(
                "structproject", "=", getStructProjectCapable().getStructProject().getLong("id")));
    }

    /**
     * For a history tree whose query date is today, the model is flagged as current-day before
     * base initialization, so the base class runs with that flag already set. Afterwards the
     * client tree gets labelShowType 1, the same value resetOrgNameByEnableInfo puts on each node,
     * so node labels such as the disabled tag are shown.
     */
    @Override
    public void initializeTree(EventObject e) {
        if (orgTreeModel != null && orgTreeModel.isHisTree() && isCurNowDate()) {
            orgTreeModel.setCurNowDate(Boolean.TRUE);
        }
        super.initializeTree(e);
        IClientViewProxy service = getView().getService(IClientViewProxy.class);
        Map<String, Object> hashMap = new HashMap<>();
        hashMap.put("key", "treeview");
        hashMap.put("labelShowType", 1);
        service.addAction("u", hashMap);
    }

    /**
     * 获取根节点
     */
    @Override
    public DynamicObject getCurVerTreeNodeDynInPerm(QFilter permFilter, QFilter orgTreeFilter) {
        // Combines the permission filter, the tree filter and getCurTreeBizCommonQFilter; for
        // project 1010 the last is data status, business date and enable together.
        return TreeTemplateHelper.getCurTreeRootNodeDynamicObj(orgTreeModel.getEntityName(),
            CUR_TREE_ROOT_STRUCT_FIELDS, permFilter, orgTreeFilter, getCurTreeBizCommonQFilter());
    }

    /**
     * 获取历史树根节点信息
     * @param structLongNumberFilter 权限节点过滤
     */
    @Override
    public DynamicObject getHisTreeRootNodeDynInPerm(QFilter structLongNumberFilter) {
        // Resolution order: a missing date or a date of today or later uses today's root; then the
        // cached root; then the -2 placeholder if no organization has a parent at that date; then
        // -1 if the page cache lacks "all_conditional_org"; then the shared prefix. For example, a
        // date in the past with a cached prefix other than "no_common_parent" queries the root
        // under that prefix and caches it. Null is returned only when no prefix was cached.
        Date date1 = getDateParam();
        if (date1 == null) {
            return getCurDayHisDyn(structLongNumberFilter);
        }
        LocalDate localDate1 = date1.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
        if (date1 == null || !localDate1.isBefore(LocalDate.now())) {
            return getCurDayHisDyn(structLongNumberFilter);
        }
        // Kept in a field across calls; it is first set at the prefix lookup below, so later calls
        // skip the query.
        if (rootNodeDynamicObj != null) {
            return rootNodeDynamicObj;
        }
        if (isAllOrgDoNotHaveParentAtSearchDate()) {
            return getCustomRootDy(NO_PARENT_ROOT_ID);
        }
        if (getPageCache().get("all_conditional_org") == null) {
            return getCustomRootDy(NO_DATA_ROOT_ID);
        }
        String commonParentStructLongNumber = getPageCache().get("common_prefix_struct_long_number");
        if (commonParentStructLongNumber != null) {
            if (StringUtils.equals("no_common_parent", commonParentStructLongNumber)) {
                return getCustomRootDy(NO_PARENT_ROOT_ID);
            }
            // A cached prefix that matches no struct row in the current project also falls back to
            // the -2 placeholder instead of returning null.
            rootNodeDynamicObj = getRootDynamicObjectByCommonParentSLN(commonParentStructLongNumber);
            if (rootNodeDynamicObj == null) {
                return getCustomRootDy(NO_PARENT_ROOT_ID);
            }
            return rootNodeDynamicObj;
        }
        return null;
    }

    /**
     * For a history tree not flagged as current-day, rewrites the permission struct long numbers
     * to those valid at the query date. A query date on the same calendar day as now keeps the
     * base result, and dateChgPermResult memoizes a rewritten result for the rest of this
     * instance. Current trees and current-day trees just store and return the base result.
     */
    @Override
    protected AuthorizedOrgResultWithSub getPermOrgResultWithSub() {
        AuthorizedOrgResultWithSub permOrgResultWithSub = super.getPermOrgResultWithSub();
        //历史树且查询日期不是当天
        if (orgTreeModel.isHisTree() && !(orgTreeModel.isHisTree() && isCurNowDate())) {
            Date dateParam = getDateParam();
            Date nowTemp = HRDateTimeUtils.truncateDate(new Date());
            Date dateParamTemp = HRDateTimeUtils.truncateDate(dateParam);
            //当天生效日期就是当前日期，返回当前权限
            if (nowTemp.equals(dateParamTemp)) {
                return permOrgResultWithSub;
            }
            if (dateChgPermResult != null) {
                //当前权限已重置，直接返回
                return dateChgPermResult;
            }

            IPageCache pageCache = getPageCache();
            String oldSearchDate = pageCache.get("old_searchdate");
            // This pattern matches LocalDate.toString(), which is what is written back under
            // old_searchdate, so a stored value always parses here.
            DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd", Locale.ROOT);
            LocalDate oldLocalDate = null;
            if (HRStringUtils.isNotEmpty(oldSearchDate)) {
                oldLocalDate = LocalDate.parse(oldSearchDate, formatter);
            }
            LocalDate dateParam1 = TreeTemplateHelper.date2LocalDate(dateParam);
            // The first call on a page has no stored date; oldLocalDate stays null, which meets
            // the null-previous-date condition in resetPermDataSLNByDate.
            if (HRStringUtils.isEmpty(oldSearchDate)) {
                //如果之前的日期参数为空，重置权限
                resetPermDataSLNByDate(permOrgResultWithSub, oldLocalDate, dateParam1);
                dateChgPermResult = permOrgResultWithSub;
                pageCache.put("old_searchdate", dateParam1.toString());
            } else {
                //非首次传入参数，和之前的日期参数进行对比
                if (oldLocalDate != null && !oldLocalDate.equals(dateParam1)) {
                    // Only a changed date triggers another rewrite; the same date keeps the result
                    // already held by the caller, and dateChgPermResult stays unset.
                    resetPermDataSLNByDate(permOrgResultWithSub, oldLocalDate, dateParam1);
                    dateChgPermResult = permOrgResultWithSub;
                    pageCache.put("old_searchdate", dateParam1.toString());
                }
            }
            return permOrgResultWithSub;
        }
        // Current trees and current-day history trees store the unchanged base result in the field
        // as well.
        this.permOrgResultWithSub = permOrgResultWithSub;

        return this.permOrgResultWithSub;
    }

    /**
     * 根据日期重置权限数据结构编号
     */
    protected void resetPermDataSLNByDate(AuthorizedOrgResultWithSub permOrgResultWithSub,
                                        LocalDate defDate, LocalDate newDate) {
        //判断是否是已经重置的权限，本次会话不需要重复重置
        Object resetMark = getPageCache().get("CACHE_PERM_RESET_HIS_TREE_MARK");
        // Runs at most once per page cache: the mark is written after the first call even when
        // nothing was rewritten, for example with all-org permission, so later calls with a new
        // date return at once. A rewrite needs a partial permission, a history tree, and either no
        // previous date or two different dates.
        if (resetMark == null) {
            //如果是包含所有的，直接不用重置了。
            if (!permOrgResultWithSub.isHasAllOrgPerm() && orgTreeModel.isHisTree()
                && (defDate == null || (newDate != null
                && defDate != null
                && !defDate.equals(newDate)))) {

                // Rewrites the permission entries in place, then stores their JSON under
                // perm_org_result_withsub so later requests read the corrected numbers.
                resetPermOrgResultWithSubWithDate(permOrgResultWithSub);

                //修正后同步回页面缓存，下次不再重复修正了。
                getPageCache().put("perm_org_result_withsub",
                    SerializationUtils.toJsonString(permOrgResultWithSub));
            }
            getPageCache().put("CACHE_PERM_RESET_HIS_TREE_MARK", "true");
        }
    }

    /**
     * 根据权限数据刷新权限编号
     */
    private void resetPermOrgResultWithSubWithDate(AuthorizedOrgResultWithSub permOrgResultWithSub) {
        // Queries haos_adminorgstruct for the permitted organizations in the current struct
        // project, filtered by data status and business date, then overwrites each OrgSubInfo's
        // long struct number in place.
        HRBaseServiceHelper structHelper = new HRBaseServiceHelper("haos_adminorgstruct");
        List<OrgSubInfo> hasPermOrgWithSub = permOrgResultWithSub.getHasPermOrgsWithSub();
        Set<Long> orgIds = hasPermOrgWithSub.stream().map(OrgSubInfo::getOrgId).collect(Collectors.toSet());
        QFilter structProjectFilter = new QFilter("structproject", "=", getStructProjectCapable().getStructProject().getLong("id"));
        QFilter adminOrgFilter = new QFilter("adminorg", "in", orgIds);
        // Collectors.toMap throws on a repeated key, so these filters must return at most one
        // struct row per adminorg.id.
        DynamicObject[] structDys = structHelper.queryOriginalArray(
            "adminorg.id, structlongnumber",
            new QFilter[]{adminOrgFilter, structProjectFilter, this.getDataStatusAndBSedFilter()});

        //构建行政组织id 到 行政组织信息映射关系，方便后续操作。
        Map<Long, DynamicObject> structInfoMap = Arrays.stream(structDys).collect(
            Collectors.toMap(structDy -> structDy.getLong("adminorg.id"),
                structDy -> structDy));

        //重置数据结构编号
        hasPermOrgWithSub.forEach(orgSubInfo -> {
            // Organizations without a struct row at the date keep their previous long struct
            // number.
            Long orgId = orgSubInfo.getOrgId();
            DynamicObject structInfo = structInfoMap.get(orgId);
            if (structInfo != null) {
                orgSubInfo.setLongStructNumber(structInfo.getString("structlongnumber"));
            }
        });

    }

    /**
     * Today's history root, read with the history struct fields plus id, name and boid from the
     * main entity, limited by the permission long-number filter, the tree filter and the
     * organization filter.
     */
    private DynamicObject getCurDayHisDyn(QFilter structLongNumberFilter) {
        String mainEntityFields = "id, name, boid";
        return TreeTemplateHelper.getHisTreeRootDynInPerm(HIS_TREE_ROOT_STRUCT_FIELDS, mainEntityFields,
            orgTreeModel, structLongNumberFilter, getOrgTreeFilter(), getOrgFilter());
    }

    /**
     * Maps placeholder root ids to virtual-node builders. getCustomRootDy produces only -1 and -2
     * here; -3 maps to the no-permission node.
     */
    @Override
    protected Map<Long, Supplier<TreeNode>> getDefinedDyVsCustomNode() {
        Map<Long, Supplier<TreeNode>> map = new HashMap<>();
        map.put(NO_DATA_ROOT_ID, this::noDataVirtualNode);
        //为了使根节点展开
        map.put(NO_PARENT_ROOT_ID, () -> {
            // The empty argument gives the no-parent virtual node no text of its own.
            TreeNode treeNode = parentVirtualNode("");
            //设置为展开节点
            treeNode.setIsOpened(true);
            return treeNode;
        });
        map.put(-3L, this::noPermDataVirtualNode);
        return map;
    }

    /**
     * The current tree reads the struct row whose adminorg.id is 100000. The history tree first
     * finds the main-entity version, returning null if none is valid, then reads the struct row
     * and copies the version's id and name onto it, so the node carries the main version's id and
     * name.
     */
    @Override
    protected DynamicObject getRootDynByRootId() {
        if (!orgTreeModel.isHisTree()) {
            return HRBaseDaoFactory.getInstance(getEntityName())
                .queryOriginalOne(
                    CUR_TREE_ROOT_STRUCT_FIELDS, new QFilter("adminorg.id", "=", 100000L).toArray());
        }
        DynamicObject mainEntityInfo = TreeTemplateHelper.getHisTreeRootMainDynByRootId(orgTreeModel,
            getDataStatusAndBSedFilter());
        if (mainEntityInfo == null) {
            return null;
        }
        DynamicObject structEntityInfo = TreeTemplateHelper.getHisTreeRootStructDynByRootId(HIS_TREE_ROOT_STRUCT_FIELDS, "adminorg" +
            ".id", orgTreeModel, getCurrentVersionVal());
        structEntityInfo.set("id", mainEntityInfo.get("id"));
        structEntityInfo.set("name", mainEntityInfo.get("name"));
        return structEntityInfo;
    }

    /**
     * 获取树的根节点
     */
    @Override
    protected DynamicObject getRootNodeDyn() {
        // The history branch goes through getHisTreeRootNodeDynInPerm with a filter that compares
        // 1 to 1, so struct long numbers are not narrowed by permission at this step.
        if (!orgTreeModel.isHisTree()) {
            return getCurTreeRootNodeDyn(CUR_TREE_ROOT_STRUCT_FIELDS);
        }
        return getHisTreeRootNodeDyn(CUR_TREE_ROOT_STRUCT_FIELDS);
    }

    protected DynamicObject getHisTreeRootNodeDyn(String curTreeRootStructFields) {
        return getHisTreeRootNodeDynInPerm(new QFilter("1", "=", 1));
    }

    /**
     * 封装root节点
     */
    @Override
    protected void encapsulateRootNode(TreeNode rootNode, DynamicObject dynamicObject) {
        //管理架构项目树不支持公司后缀
        if (!isAdminStructProjectTree()) {
            // Project 1010 trees skip the company suffix, so the name setter only prepares the
            // root record, using the query date, for other projects.
            treeNodeNameSetter.beforeEncapsulationNode(dynamicObject, getDateParam());
        }
        super.encapsulateRootNode(rootNode, dynamicObject);
    }


    /**
     * 封装树形数据
     * @param dyColl 动态对象集合
     * @return List<Map < String, String>>
     */
    @Override
    public List<Map<String, String>> encapsulationTreeMap(DynamicObjectCollection dyColl) {
        // Same gate as the per-node suffix in resetOrgNameByEnableInfo: the batch is prepared only
        // when company names are shown.
        if (isShowCompanyName()) {
            treeNodeNameSetter.beforeEncapsulationTreeMap(dyColl, getDateParam());
        }
        return super.encapsulationTreeMap(dyColl);
    }

    /**
     * Every node gets labelShowType 1. A node whose enable value is "0" has its label list
     * replaced by a single grey (#999999) localized disabled label. When company names are shown
     * and the setter returns a non-empty name, the text becomes, for example, "Sales（HQ）" with
     * full-width parentheses.
     */
    @Override
    protected void resetOrgNameByEnableInfo(TreeNode node, DynamicObject dyn) {
        if (node == null || dyn == null) {
            return;
        }
        String enable = dyn.getString("enable");
        node.setLabelShowType(1);
        if ("0".equals(enable)) {
            List<TreeNodeLabel> labelParaList = new ArrayList<>(0);
            TreeNodeLabel treeNodeLabel = new TreeNodeLabel(ResManager.loadKDString("已停用",
                "AdminOrgTreeListTemplate_1", "hrmp-hbp-formplugin", new Object[]{}), "#999999");
            labelParaList.add(treeNodeLabel);
            node.setLabelPara(labelParaList);
        }
        if (isShowCompanyName()) {
            String companyName = treeNodeNameSetter.createCompanySuffix(dyn);
            if (HRStringUtils.isNotEmpty(companyName)) {
                node.setText(String.format("%s（%s）",node.getText(), companyName));
            }
        }
    }

    /**
     * Map-based twin of the method above for nodes built from tree maps; the rules for the label
     * and company suffix are the same.
     */
    @Override
    protected void resetOrgNameByEnableInfo(TreeNode node, Map<String, String> nodeMap) {
        if (node == null || nodeMap == null) {
            return;
        }
        String enable = nodeMap.get("enable");
        node.setLabelShowType(1);
        if ("0".equals(enable)) {
            List<TreeNodeLabel> labelParaList = new ArrayList<>(0);
            TreeNodeLabel treeNodeLabel = new TreeNodeLabel(ResManager.loadKDString("已停用",
                "AdminOrgTreeListTemplate_1", "hrmp-hbp-formplugin", new Object[]{}), "#999999");
            labelParaList.add(treeNodeLabel);
            node.setLabelPara(labelParaList);
        }
        if (isShowCompanyName()) {
            String companyName = treeNodeNameSetter.createCompanySuffix(nodeMap);
            if (HRStringUtils.isNotEmpty(companyName)) {
                node.setText(String.format("%s（%s）",node.getText(), companyName));
            }
        }
    }

    /**
     * Returns null, meaning no filter, when no permitted long numbers exist. Otherwise it expands
     * the permitted long numbers against the root's long number into struct numbers and filters on
     * adminorg.structnumber.
     */
    @Override
    public QFilter getSearchTreeStructFilter() {
        List<String> structLongNumbers = getOrgStructLongNumberByPermOrg();
        if (null == structLongNumbers || structLongNumbers.size() == 0) {
            return null;
        }
        List<String> allSubStructNumbers = OrgTreeUtils.getAllSubStructNumbers(
            getRootNode().getLongNumber(), structLongNumbers, true);
        return new QFilter("adminorg.structnumber", "in", allSubStructNumbers);
    }

    /**
     * Same expansion as getSearchTreeStructFilter, returning the struct number list itself, or
     * null when nothing is permitted.
     */
    @Override
    public List<String> getSearchTreeStructNumberList() {
        List<String> structLongNumbers = getOrgStructLongNumberByPermOrg();
        if (null == structLongNumbers || structLongNumbers.size() == 0) {
            return null;
        }
        List<String> allSubStructNumbers = OrgTreeUtils.getAllSubStructNumbers(
            getRootNode().getLongNumber(), structLongNumbers, true);
        return allSubStructNumbers;
    }

    /**
     * 当前生效树，根据名称搜索
     */
    @Override
    public List<TreeNode> searchCurTreeNode(String searchText, QFilter structFilter) {
        List<TreeNode> treeNodes = Lists.newArrayListWithCapacity(16);
        // The search text goes into the LIKE pattern as is, so any % or _ it contains act as
        // wildcards.
        QFilter nameFilter = new QFilter("adminorg.name", "like", "%" + searchText + "%");
        QFilter[] filters = new QFilter[]{nameFilter, structFilter, getOrgTreeFilter()};
        // With the default sortcode this becomes "adminorg.sortcode, adminorg.id"; the id makes
        // ties sort in a stable order.
        String orderBy = "adminorg." + subTreeOrderBys + ", adminorg.id";
        DynamicObjectCollection dynCol = HRBaseDaoFactory.getInstance(getEntityName())
            .queryColl(CUR_SUB_TREE_STRUCT_FIELDS, filters, orderBy);
        if (dynCol == null) {
            return treeNodes;
        }
        //查询逻辑为左关联上级组织，所以需传第二个参数PARENT_ORG，修正leaf
        setOrgLeaf(dynCol, PARENT_ORG);
        dynCol.forEach(dynamicObject -> {
            String orgId = dynamicObject.getString("id");

            // Nodes take parent id, id and name from the struct row; the data slot holds boid,
            // which getAllOrgBoIdListFast later parses as a long.
            TreeNode treeNode = new TreeNode(dynamicObject.getString(PARENT_ORG), orgId, dynamicObject.getString("name"));
            treeNode.setLongNumber(dynamicObject.getString(STRUCT_LONG_NUMBER));
            treeNode.setData(dynamicObject.getString("boid"));
            treeNodes.add(treeNode);
        });
        return treeNodes;
    }

    /**
     * 历史树,根据名称获取节点
     */
    @ExcludeFromJacocoGeneratedReport
    @Override
    public List<TreeNode> searchHisTreeNode(String searchText) {
        // Name search on the history tree matches only the translated name column AL.fname. The
        // permission clause is appended after it, so parameters follow the same order: base
        // parameters, the search text, the permitted prefixes, then the organization ids.
        StringBuilder sqlStr = getHisSubTreeQuerySql();
        sqlStr.append(" AND AL.fname like ? ");
        List<String> structLongNumberList = new ArrayList<>(16);
        List<Long> orgIdWithOutSub = new ArrayList<>(16);
        AuthorizedOrgResultWithSub permOrgResultWithSub = getPermOrgResultWithSub();
        resetPermOrgResultWitchSub(permOrgResultWithSub);
        // Each permitted prefix adds "OR B.fstructlongnumber LIKE ?", and organizations permitted
        // without subordinates become a list of "?" placeholders.
        if (orgTreeModel.isFilterTreePerm() && !permOrgResultWithSub.isHasAllOrgPerm()) {
            TreeTemplateHelper.getHisPermStructLongNumberLikeAndOutSub(permOrgResultWithSub,
                orgIdWithOutSub, structLongNumberList);
            StringBuilder structLongNumberSb = new StringBuilder();
            StringBuilder orgIdWithOutSubSb = new StringBuilder();
            if (!ObjectUtils.isEmpty(structLongNumberList)) {
                structLongNumberList.forEach(
                    s -> structLongNumberSb.append("OR B.fstructlongnumber LIKE ? "));
            }
            if (!ObjectUtils.isEmpty(orgIdWithOutSub)) {
                List<String> placeholderList = new ArrayList<>(16);
                orgIdWithOutSub.forEach(orgId -> placeholderList.add("?"));
                String join = String.join(",", placeholderList);
                orgIdWithOutSubSb.append(join);
            }
            // AND条件为：查询条件 + ( 有权限的节点结构数集合 )
            if (!StringUtils.isEmpty(structLongNumberSb) && !StringUtils.isEmpty(orgIdWithOutSubSb)) {
                sqlStr.append(" AND ( ");
                // substring(2) drops the leading "OR". With two prefixes and three ids the clause
                // reads "AND ( B.fstructlongnumber LIKE ? OR B.fstructlongnumber LIKE ?  OR
                // A.FBOID IN (?,?,?))".
                sqlStr.append(structLongNumberSb.substring(2)).append(
                    "  OR A.FBOID IN (").append(orgIdWithOutSubSb).append(")");
                sqlStr.append(")");
            } else if (!StringUtils.isEmpty(structLongNumberSb) && StringUtils.isEmpty(orgIdWithOutSubSb)) {
                sqlStr.append(" AND ( ");
                sqlStr.append(structLongNumberSb.substring(2));
                sqlStr.append(")");
            } else if (StringUtils.isEmpty(structLongNumberSb) && !StringUtils.isEmpty(orgIdWithOutSubSb)) {
                sqlStr.append(" AND A.FBOID IN ( ");
                sqlStr.append(orgIdWithOutSubSb).append(")");
            }
        }
        // Parameters must be added in the same order as the placeholders appended above, or values
        // bind to the wrong conditions.
        List<Object> paramList = getHisSubTreeQueryParamList(queryHisTreeDateCount);
        paramList.add("%" + searchText + "%");
        if (!ObjectUtils.isEmpty(structLongNumberList)) {
            paramList.addAll(structLongNumberList);
        }
        if (!ObjectUtils.isEmpty(orgIdWithOutSub)) {
            paramList.addAll(orgIdWithOutSub);
        }
        DynamicObjectCollection retDynCol = TreeTemplateHelper.getHisAdminOrgDynCol(sqlStr, paramList,
            "hbp_adminOrgHisTreeSearchByName");
        if (ObjectUtils.isEmpty(retDynCol)) {
            return new ArrayList<>(0);
        }
        // Rows are sorted in memory by the configured order field before leaf marking and node
        // building.
        OrgTreeUtils.sortDynColsOrderBys(retDynCol, subTreeOrderBys);
        //查询逻辑为左关联上级组织，所以需传第二个参数PARENT_ORG，修正leaf
        setOrgLeaf(retDynCol, PARENT_ORG);
        //转化为节点信息
        return OrgTreeUtils.buildSearchTreeNodeList(retDynCol, PARENT_ORG);
    }

    /**
     * A null id or an id whose main-entity version is not found gives an empty list. History trees
     * look up the version with the history list filter. Current trees match struct rows by the
     * version's boid; history trees hand the original id to the shared history search.
     */
    @Override
    public List<TreeNode> getSearchNodesBySearchId(Long searchIdVal) {
        List<TreeNode> treeNodes = new ArrayList<>(16);
        if (null == searchIdVal) {
            return treeNodes;
        }
        QFilter dataStatusBSedFilter = getDataStatusAndBSedFilter();
        if (orgTreeModel.isHisTree()) {
            dataStatusBSedFilter = getHisListDataStatusBSedFilter();
        }
        DynamicObject orgMainDyn = TreeTemplateHelper.getMainDynByVidAndCommonFilter(
            orgTreeModel.getMainEntityName(), getOrgEnableFilter(),
            dataStatusBSedFilter, searchIdVal);

        if (orgMainDyn == null) {
            return treeNodes;
        }

        // The search id is a version id, while struct rows reference the organization by boid,
        // hence the second lookup.
        QFilter orgIdFilter = new QFilter("adminorg.id", "=", orgMainDyn.getLong("boid"));
        if (!orgTreeModel.isHisTree()) {
            // 当前树
            QFilter[] filters = new QFilter[]{orgIdFilter, getDataStatusAndBSedFilter(),
                getOrgEnableFilter()};
            TreeTemplateHelper.assemblyCurTreeSearchNodes(treeNodes, getEntityName(),
                orgTreeModel, CUR_SUB_TREE_STRUCT_FIELDS,
                PARENT_ORG, filters, null);
            return treeNodes;
        }
        return getHisTreeSearchDynCol(searchIdVal, PARENT_ORG, queryHisTreeDateCount, subTreeOrderBys);
    }

    /**
     * 获取需要查询的所有父结构编号
     * @param searchParam 查询对象
     * @param node 当前父节点
     * @return 所有父节点编号
     */
    @ExcludeFromJacocoGeneratedReport
    public List<String> getParentStructNumbers(OrgTreeSearchParam searchParam, TreeNode node) {
        // Splits the node's "!"-separated long number into the struct numbers whose children must
        // be loaded to reach a search hit. For example, "A!B!C!D" gives [A, B, C] when the node's
        // parent is the search root and [B, C] otherwise. A node under parent "0" gives only its
        // whole long number, and a search by id gives every segment.
        List<String> structNumbers = Lists.newArrayList();
        if (searchParam.isSearchById()) {
            structNumbers.addAll(Arrays.asList(node.getLongNumber().split("!")));
            return structNumbers;
        }
        String structLongNumber = node.getLongNumber();
        if (StringUtils.isNotBlank(structLongNumber)) {
            String[] numbers = structLongNumber.split("!");
            // 如果是根节点的子节点，只有本身
            if ("0".equals(node.getParentid())) {
                structNumbers.add(structLongNumber);
            } else {
                // 如果是非根节点的子节点，则取当前编号
                String curSearchNodeId = searchParam.getRootNode().getId();
                int length = numbers.length;
                // split drops trailing empty strings, so a value made only of "!" gives zero
                // segments and an empty list.
                if (length == 0) {
                    return structNumbers;
                }
                if (length == 1) {
                    structNumbers.addAll(Arrays.asList(numbers));
                    return structNumbers;
                }
                structNumbers.addAll(
                    Arrays.asList(numbers).subList(curSearchNodeId.equals(node.getParentid()) ? 0 : 1, length - 1));
            }
        }
        return structNumbers;
    }

    /**
     * Loads the children of the given struct numbers on demand. The current tree filters on
     * adminorg.structnumber for haos_adminorgstruct and on orgStructNumberProperty for other
     * entities; the history tree appends one placeholder per struct number to the history SQL.
     */
    @Override
    public void queryTreeNodeChildrenByStructNumbers(OrgTreeSearchParam searchParam,
                                                     List<String> structNumbers, TreeNode node) {
        if (structNumbers.isEmpty()) {
            return;
        }
        if (!orgTreeModel.isHisTree()) {
            String selectFields = "adminorg.id, adminorg.boid boid, parentorg.id parentorg, " +
                "structlongnumber, isleaf";
            QFilter numberFilter = new QFilter("adminorg.structnumber", "in", structNumbers);
            if (!getEntityName().equals("haos_adminorgstruct")){
                numberFilter = new QFilter(orgStructNumberProperty, "in", structNumbers);
            }
            //管理的架构树的查询字段是主实体的，不是adminorgstruct的
            if (!isAdminStructProjectTree()) {
                // Changed after the filter above was built, so this affects only later calls that
                // read orgStructNumberProperty.
                this.orgStructNumberProperty = "adminorg.structnumber";
            }
            DynamicObjectCollection structDynCols = HRBaseDaoFactory.getInstance(getEntityName()).
                queryColl(selectFields, new QFilter[]{getDataStatusAndBSedFilter(),
                        numberFilter},
                    null);

            // Sorting by long number puts each prefix before the longer numbers that start with
            // it, for example "A" before "A!B", so parents come before their children.
            OrgTreeUtils.sortDynColsOrderBys(structDynCols, STRUCT_LONG_NUMBER);
            //查询逻辑为左关联上级组织，所以需传第二个参数PARENT_ORG，修正leaf
            setOrgLeaf(structDynCols, PARENT_ORG);
            // Lets the next getCurrentChildFilter call return the plain struct-number filter
            // instead of the permission-limited one.
            getView().getPageCache().put(SELECT_ALL_TREENODE, "true");
            TreeTemplateHelper.lazyCurTreeNodeChildren(structDynCols, searchParam, node,
                "adminorg.id", "parentorg.id");
            return;
        }
        // The struct numbers are appended after the base history parameters, matching the IN
        // placeholders added to the end of the SQL.
        StringBuilder sqlStr = getHisSubTreeQuerySql();
        OrgTreeUtils.assemblyStructNumberSql(sqlStr, "A.fstructnumber", structNumbers.size());
        List<Object> paramList = getHisSubTreeQueryParamList(queryHisTreeDateCount);
        paramList.addAll(structNumbers);

        DynamicObjectCollection retDynCol = TreeTemplateHelper.getHisAdminOrgDynCol(sqlStr, paramList,
            "hbp_adminOrgHisTreeNodeChildren");
        OrgTreeUtils.sortDynColsOrderBys(retDynCol, subTreeOrderBys);
        //查询逻辑为左关联上级组织，所以需传第二个参数PARENT_ORG，修正leaf
        setOrgLeaf(retDynCol, PARENT_ORG);
        TreeTemplateHelper.lazyHisTreeNodeChildren(retDynCol, searchParam, node, PARENT_ORG);
    }

    @Override
    public DynamicObjectCollection queryCurTreeViewDynamicCollection(QFilter[] qFilters) {
        // Current project 1010 trees read the main entity directly, ordered by the configured
        // field and then id. All other trees read the struct entity, where both the struct row and
        // the organization must be valid at the date, and the current struct project must match.
        if (!orgTreeModel.isHisTree() && isAdminStructProjectTree()) {
            //管理架构项目直接查询主实体的树即可，不用查询adminOrgstruct
            DynamicObjectCollection dynCol = HRBaseDaoFactory.getInstance(orgTreeModel.getMainEntityName()).
                queryColl(CUR_SUB_TREE_FIELDS, qFilters, subTreeOrderBys + ", id");
            return dynCol;
        }
        Date dateParam = getDateParam();
        //构建日期过滤
        if (isCurNowDate() && dateParam == null) {
            // A current-day tree without a date parameter uses the present moment.
            dateParam = new Date();
        }
        // bsed <= date <= bsled selects the version in effect on the date, for the struct row and
        // the organization alike.
        QFilter structBSedFilter = new QFilter("bsed", "<=", dateParam).and("bsled",
            ">=", dateParam);
        QFilter mainBSedFilter = new QFilter("adminorg.bsed", "<=",
            dateParam).and("adminorg.bsled", ">=", dateParam);
        List<QFilter> qFilterList = new ArrayList<>(Arrays.asList(qFilters));
        qFilterList.add(structBSedFilter);
        qFilterList.add(mainBSedFilter);
        qFilterList.add(new QFilter("structproject", "=", getStructProjectCapable().getStructProject().getLong("id")));
        DynamicObjectCollection dynCol = HRBaseDaoFactory.getInstance(orgTreeModel.getEntityName()).queryColl(
            CUR_SUB_TREE_STRUCT_FIELDS,
            qFilterList.toArray(new QFilter[0]), "adminorg." + subTreeOrderBys + ", adminorg.id");
        return dynCol;
    }

    /**
     * 根据结构编号集合查询历史树结构数据
     * @param treeViewStructNumberList 当前树节点范围
     * @param queryDate 查询时间
     * @return 树节点数据
     */
    @Override
    public DynamicObjectCollection queryHisTreeViewDynamicCollection(List<String> treeViewStructNumberList,
                                                                     Date queryDate) {
        // An empty struct number list returns null, not an empty collection, so callers must check
        // for null.
        if (treeViewStructNumberList.isEmpty()) {
            return null;
        }
        StringBuilder sqlStr = getHisSubTreeQuerySql();
        OrgTreeUtils.assemblyStructNumberSql(sqlStr, "A.fstructnumber", treeViewStructNumberList.size());
        List<Object> paramList = getHisSubTreeQueryParamList(queryHisTreeDateCount);
        paramList.addAll(treeViewStructNumberList);

        DynamicObjectCollection retDynCol =
            TreeTemplateHelper.getHisAdminOrgDynCol(sqlStr, paramList, "hbp_adminOrgTreeQuery");
        // Project 1010 results follow the configured order field; all other history results sort
        // by organization number.
        if (isAdminStructProjectTree()) {
            OrgTreeUtils.sortDynColsOrderBys(retDynCol, subTreeOrderBys);
        } else {
            OrgTreeUtils.sortDynColsOrderBys(retDynCol, "number");
        }
        return retDynCol;
    }

    /**
     * Without tree-permission filtering, every enabled and currently valid long number counts.
     * Otherwise only long numbers derived from the permission result, keyed by adminorg.boid, are
     * used.
     */
    private List<String> getOrgStructLongNumberByPermOrg() {
        if (!orgTreeModel.isFilterTreePerm()) {
            return TreeTemplateHelper.getAllPermissionStructLongNumbers(getEntityName(),
                new QFilter[]{getOrgEnableFilter(), getDataStatusAndBSedFilter()}, null);
        }
        // 有权限的节点结构数集合
        return TreeTemplateHelper.getOrgStructLongNumberByPermOrg(orgTreeModel, getOrgTreeFilter(),
            getPermOrgResultWithSub(), "adminorg.boid", null);
    }

    /**
     * Returns the long number of every row passing the tree filter, in query order; permissions
     * are not applied here.
     */
    @Override
    public List<String> getAllPermissionStructLongNumbers() {
        DynamicObjectCollection collection = HRBaseDaoFactory.getInstance(getEntityName()).queryColl("structlongnumber",
            new QFilter[]{getOrgTreeFilter()}, null);
        return collection.stream().map(dynamicObject -> dynamicObject.getString("structlongnumber"))
            .collect(Collectors.toList());
    }

    @Override
    public List<Long> getAllOrgBoIdList() {
        Object currentNodeId = this.getTreeModel().getCurrentNodeId();
        logger.error(String.format("AdminOrgTreeListTemplate.getCurAllOrgBoId currentNodeId=:%s", currentNodeId));
        // The include-child flag is copied onto the model before delegating, since the helper
        // reads it from the model.
        orgTreeModel.setIncludeChild(this.isInCludeChild());
        return TreeTemplateHelper.getAllOrgBoId(this.getTreeModel(), orgTreeModel, getPermOrgResultWithSub(),
            getOrgSubStructLongNumberPermMap(), getOrgTreeFilter(), "adminorg.id", this.isDefDirectlySubOrg(),
            dynParentProperty);
    }

    /**
     * 补充查询历史树的架构方案参数
     */
    @Override
    public List<Object> getHisSubTreeQueryParamList(int queryDateCount) {
            // The struct-project parameters are added after the base parameters, the same position
            // initHisSql gives the struct-project fragment at the end of the business where
            // clause.
            List<Object> hisSubTreeQueryParamList = super.getHisSubTreeQueryParamList(queryDateCount);
            hisSubTreeQueryParamList.addAll(((AdminOrgSpProcessor)getStructProjectCapable()).getStructProjectSqlParamList());
            return hisSubTreeQueryParamList;
    }

    /**
     * 当前节点为根组织、包含下级且拥有其全部下级权限时返回 null，省去一次数据库查询
     * @return 当前树节点所有 id 集合
     */
    public List<Long> getAllOrgBoIdListFast() {
        // Returns null to mean that no organization id list is needed. That holds only when the
        // selected node's boid is the root organization id, include-child is on, and the user has
        // all-org permission or a permission entry for the root that covers subordinates. A
        // missing current node, node or node data gives an empty list; every other case runs the
        // full helper query.
        Object currentNodeId = this.getTreeModel().getCurrentNodeId();
        logger.error(String.format("AdminOrgTreeListTemplate.getAllOrgBoIdListFast currentNodeId=:%s", currentNodeId));
        orgTreeModel.setIncludeChild(this.isInCludeChild());
        if (currentNodeId == null) {
            return new ArrayList<>(16);
        }
        String curNodeIdStr = currentNodeId.toString();
        TreeNode treeNode = OrgTreeUtils.getNode(this.getTreeModel().getRoot(), curNodeIdStr);
        if (treeNode == null) {
            logger.info("TreeTemplateHelper.getAllOrgBoId, rootNode is null");
            return new ArrayList<>(16);
        }
        if (treeNode.getData() == null) {
            logger.info("TreeTemplateHelper.getAllOrgBoId, treeNode.getData() is null,treeNode={}", SerializationUtils.toJsonString(treeNode));
            return new ArrayList<>(16);
        }
        AuthorizedOrgResultWithSub permOrgResultWithSub = this.getPermOrgResultWithSub();
        // Node data holds the boid written when the node was built, for example by
        // searchCurTreeNode.
        Long orgBoId = Long.parseLong(treeNode.getData().toString());
        Long rootOrgId = OrgUnitServiceHelper.getRootOrgId();
        // A node other than the root organization always takes the full computation, whatever the
        // permission.
        if (!orgBoId.equals(rootOrgId)) {
            return TreeTemplateHelper.getAllOrgBoId(this.getTreeModel(), orgTreeModel, permOrgResultWithSub,
                getOrgSubStructLongNumberPermMap(), getOrgTreeFilter(), "adminorg.id", this.isDefDirectlySubOrg(),
                dynParentProperty);
        }
        if (orgTreeModel.isIncludeChild()) {
            if (permOrgResultWithSub.isHasAllOrgPerm()) {
                return null;
            }
            List<OrgSubInfo> orgSubInfoList = permOrgResultWithSub.getHasPermOrgsWithSub();
            for (OrgSubInfo orgSubInfo : orgSubInfoList) {
                if (orgSubInfo.getOrgId().equals(rootOrgId)) {
                    if (orgSubInfo.isContainsSub()) {
                        return null;
                    }
                }
            }
        }
        return TreeTemplateHelper.getAllOrgBoId(this.getTreeModel(), orgTreeModel, permOrgResultWithSub,
            getOrgSubStructLongNumberPermMap(), this.getOrgTreeFilter(), "adminorg.id", this.isDefDirectlySubOrg(),
            dynParentProperty);
    }

    /**
     * Returns null for an empty id set, which setOrgLeaf treats as "mark everything as a leaf".
     * With partial permission the children are limited to permitted organizations and their
     * subordinates; parentorg.boid is aliased to parentorg so setOrgLeaf can group children by it.
     */
    @Override
    public DynamicObjectCollection getCurChildDynCol(Set<Long> orgBoIdSet) {
        if (ObjectUtils.isEmpty(orgBoIdSet)) {
            return null;
        }

        // 有权限的节点结构数集合
        AuthorizedOrgResultWithSub permOrgResultWithSub = getPermOrgResultWithSub();

        QFilter structLongNumberAndSubFilter = null;
        // 如果需要过滤树权限并且不包含所有权限时，需要加上过滤条件，保证查询出来的下级节点都在有权限的节点范围内。
        if (orgTreeModel.isFilterTreePerm() && !permOrgResultWithSub.isHasAllOrgPerm()) {
            structLongNumberAndSubFilter =
                TreeTemplateHelper.getOrgAndSubInPermFilter(getPermOrgResultWithSub(), "adminorg.boid");
        }
        // 根据传入的节点id集合，查询子节点
        QFilter parentBoIdFilter = new QFilter(PARENT_ORG, "in", orgBoIdSet);
        // The permission filter stays null when no narrowing is needed; that null sits in the
        // array beside the other filters.
        QFilter[] qFilters = new QFilter[]{getOrgTreeFilter(), parentBoIdFilter, structLongNumberAndSubFilter};
        return HRBaseDaoFactory.getInstance(getEntityName())
            .queryColl("structlongnumber, isleaf,"
                + "adminorg.boid boid, parentorg.boid parentorg", qFilters, null);
    }

    /**
     * 当前生效树，根据上级组织查询子组织，判断组织是否是叶子，并填充isleaf字段
     * @param dynObjCol 待设置 leaf 的节点集合
     * @param dynParentProperty 主实体对应的父节点的属性名称
     */
    @Override
    public void setOrgLeaf(DynamicObjectCollection dynObjCol, String dynParentProperty) {
        // Fills isleaf for each row. With partial permission a node is a leaf only when no
        // permitted long number lies below it. Otherwise a node is a leaf when the child query
        // finds no row with it as parent; the child query is the history variant when the page
        // cache holds the no-parent marker.
        if (dynObjCol == null) {
            return;
        }
        // 构建待设置isleaf的行政组织信息映射，orgboid -> orgDynamicObject
        Map<Long, DynamicObject> notLeafDynMap = new HashMap<>(dynObjCol.size());
        // Keyed by boid; when two rows share a boid, the later one replaces the earlier in the
        // map.
        for (DynamicObject dyn : dynObjCol) {
            notLeafDynMap.put(dyn.getLong("boid"), dyn);
        }
        // 当前待查询结构编码
        Map<Long, DynamicObject> queryChildDynMap = getNeedQueryToSetLeafDynMap(notLeafDynMap);

        //查询修改范围内，是否有子组织
        // 仅显示有权限节点&该节点不是作为有权限的上级组织存在
        if (orgTreeModel.isFilterTreePerm() && !getPermOrgResultWithSub().isHasAllOrgPerm()) {
            // 判断当前节点是否叶子时，仅基于有权限组织的结构长编码前缀判断当前节点下是否还有子节点
            Map<Long, Boolean> boIdVsIsLeaf = queryIsLeaf(queryChildDynMap.keySet());
            // Organizations missing from the queryIsLeaf result default to not being leaves, so
            // they remain expandable.
            Set<Map.Entry<Long, DynamicObject>> curOrgColEntry = queryChildDynMap.entrySet();
            for (Map.Entry<Long, DynamicObject> curOrgMap : curOrgColEntry) {
                Long curOrgId = curOrgMap.getKey();
                DynamicObject curOrgDyn = curOrgMap.getValue();
                curOrgDyn.set("isleaf", boIdVsIsLeaf.getOrDefault(curOrgId, Boolean.FALSE));
            }
        } else {
            DynamicObjectCollection childDynCol;
            // 如果是正常查询树，则走原逻辑
            String doNotHaveParentCache = getPageCache().get("do_not_have_parent_org_structlongnumber");
            // The cached no-parent marker switches the child query to getHisChildDynColl, which
            // adds a boid-in filter built from permitted rows.
            if (doNotHaveParentCache != null) {
                childDynCol = getHisChildDynColl(queryChildDynMap.keySet());
            } else {
                childDynCol = getCurChildDynCol(queryChildDynMap.keySet());
            }
            if (childDynCol == null) {
                //childdyn为null的场景是下方入参boIdSet为空的场景
                for (DynamicObject dyn : notLeafDynMap.values()) {
                    // Marks every row in the input as a leaf, not only the subset chosen for
                    // querying, because a null child collection means there were no ids to query.
                    dyn.set("isleaf", Boolean.TRUE);
                }
            } else {
                // Children are grouped by the parent property the caller passes in, for example
                // parentorg, which both child queries select as the parent's boid.
                Map<Long, List<DynamicObject>> curOrgGroupParentCol = childDynCol.stream().collect(
                    Collectors.groupingBy(dyn -> dyn.getLong(dynParentProperty)));
                Set<Map.Entry<Long, DynamicObject>> curOrgColEntry = queryChildDynMap.entrySet();
                for (Map.Entry<Long, DynamicObject> curOrgMap : curOrgColEntry) {
                    Long curOrgId = curOrgMap.getKey();
                    DynamicObject curOrgDyn = curOrgMap.getValue();
                    List<DynamicObject> childDynList = curOrgGroupParentCol.get(curOrgId);
                    if (ObjectUtils.isEmpty(childDynList)) {
                        curOrgDyn.set("isleaf", Boolean.TRUE);
                    } else {
                        curOrgDyn.set("isleaf", Boolean.FALSE);
                    }
                }
            }
        }
    }

    /**
     * 基于所有生效且有权限的组织及下级，判断传入的当前节点结构数集合是否有子组织
     * @param orgBoIdSet 节点id集合
     * @return 当前节点是否有子组织结果集合
     */
    @ExcludeFromJacocoGeneratedReport
    private Map<Long, Boolean> queryIsLeaf(Set<Long> orgBoIdSet) {
        // Loads every permitted struct row's long number into a PATRICIA trie. An organization is
        // a leaf when no stored long number starts with its own number followed by "!". For
        // example, "A!B" is not a leaf if "A!B!C" is stored, while "A!BX" does not count because
        // of the appended separator.
        if (ObjectUtils.isEmpty(orgBoIdSet)) {
            return new HashMap<>();
        }
        QFilter structLongNumberAndSubFilter =
            TreeTemplateHelper.getOrgAndSubInPermFilter(getPermOrgResultWithSub(), "adminorg.boid");
        QFilter[] qFilters = new QFilter[] {getOrgTreeFilter(), structLongNumberAndSubFilter};
        // adminorg is aliased to adminorg.id so the stream below can read the organization id
        // under that name.
        DynamicObjectCollection dynamicObjectCollection = HRBaseDaoFactory.getInstance(
            getEntityName()).queryColl("structlongnumber, adminorg as adminorg.id", qFilters, null);
        // boId vs 结构数集合，用于遍历
        Map<Long, String> orgBoIdVsSLN =
            dynamicObjectCollection.stream().filter(dy -> orgBoIdSet.contains(dy.getLong("adminorg.id")))
            .collect(Collectors.toMap(dy -> dy.getLong("adminorg.id"),
                dy -> dy.getString("structlongnumber")));
        // sln vs 临时对象（无意义值对象，用于占位）构建结构数集合映射关系，用于前缀查找
        Object place = new Object();
        // Duplicate long numbers keep the first placeholder; only the keys matter for prefix
        // lookup.
        PatriciaTrie<Object> SLNPatriciaTrie =
            dynamicObjectCollection.stream().collect(Collectors.toMap(
                dy -> dy.getString("structlongnumber"), dy -> place, (oldValue, newValue) -> oldValue, PatriciaTrie<Object>::new));
        // Only organizations found among the permitted rows appear in the result; any others are
        // left to setOrgLeaf's default of false.
        return orgBoIdVsSLN.entrySet().stream()
            .collect(Collectors.toMap(Map.Entry::getKey, entry -> {
                String SLN = entry.getValue();
                SortedMap<String, Object> prefixSLNSortedMap = SLNPatriciaTrie.prefixMap(SLN + "!");
                return prefixSLNSortedMap.size() == 0;
            }));
    }

    /**
     * 判断是否是行政架构项目树
     */
    public final boolean isAdminStructProjectTree() {
        // True only when a struct project is set and its id equals 1010; no struct project means
        // false.
        if (getStructProjectCapable().getStructProject() == null) {
            return false;
        }
        return getStructProjectCapable().getStructProject().getLong("id") == 1010L;
    }

    /**
     * 历史树查询子节点
     * @param orgBoIdSet 当前节点id集合
     * @return 子节点集合
     */
    @ExcludeFromJacocoGeneratedReport
    private DynamicObjectCollection getHisChildDynColl(Set<Long> orgBoIdSet) {
        // Returns null for an empty id set, like getCurChildDynCol. Permission narrowing needs a
        // non-empty permission list: it first collects the boids of permitted organizations and
        // their subordinates, then limits children to that set.
        if (ObjectUtils.isEmpty(orgBoIdSet)) {
            return null;
        }
        // 有权限的节点结构数集合
        AuthorizedOrgResultWithSub permOrgResultWithSub = getPermOrgResultWithSub();

        QFilter adminOrgBoIdFilter = null;
        // 如果需要过滤树权限并且不包含所有权限时，需要加上过滤条件，保证查询出来的下级节点都在有权限的节点范围内。
        if (orgTreeModel.isFilterTreePerm() && !permOrgResultWithSub.isHasAllOrgPerm() && CollectionUtils.isNotEmpty(permOrgResultWithSub.getHasPermOrgsWithSub())) {
            QFilter structLongNumberAndSubFilter =
                TreeTemplateHelper.getOrgAndSubInPermFilter(getPermOrgResultWithSub(), "adminorg.boid");
            HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(getEntityName());
            DynamicObjectCollection originalDynColl = serviceHelper.queryOriginalCollection("adminorg.boid",
                    structLongNumberAndSubFilter.toArray());
            Set<Long> adminOrgBoIdSet = originalDynColl.stream().map(dyn -> dyn.getLong("adminorg.boid")).collect(Collectors.toSet());
            adminOrgBoIdFilter = new QFilter("adminorg.boid", "in", adminOrgBoIdSet);
        }

        // 根据传入的节点id集合，查询子节点
        QFilter parentBoIdFilter = new QFilter(PARENT_ORG, "in", orgBoIdSet);
        QFilter[] qFilters = new QFilter[]{getOrgTreeFilter(), parentBoIdFilter, adminOrgBoIdFilter};
        return HRBaseDaoFactory.getInstance(getEntityName())
            .queryColl("structlongnumber, isleaf,adminorg.boid boid, parentorg.boid parentorg", qFilters, null);
    }

    /**
     * Builds an in-memory record of a sub-type of haos_adminorgdetail with only id, boid and name.
     * Id and boid both get the placeholder value and name stays unset, so getDefinedDyVsCustomNode
     * can recognize the record by id.
     */
    private DynamicObject getCustomRootDy(long id) {
        DynamicObjectType subDataEntityType =
            EntityMetadataCache.getSubDataEntityType("haos_adminorgdetail", Arrays.asList("id", "boid", "name"));
        DynamicObject rootDy = new DynamicObject(subDataEntityType);
        rootDy.set("id", id);
        rootDy.set("boid", id);
        return rootDy;
    }

    /**
     * 获取查询相关信息
     * @param entityName 实体名称
     * @param currentNodeId 当前子节点id
     * @return 树视图节点信息，对应一级节点
     */
    @Override
    public DynamicObjectCollection getTreeViewCollection(String entityName, String currentNodeId) {
        // Current project 1010 trees use getCurrentTreeViewCollection. Every other tree resets the
        // struct number property to adminorg.structnumber and defers to the base class.
        if (!orgTreeModel.isHisTree() && isAdminStructProjectTree()) {
            return getCurrentTreeViewCollection(currentNodeId);
        }
        this.orgStructNumberProperty = "adminorg.structnumber";
        return super.getTreeViewCollection(entityName, currentNodeId);
    }

    /**
     * Finds the node in the tree model, returning null when the node or its long number is
     * missing. It then queries children through getCurrentChildFilter and the business filter,
     * fills leaf flags and logs the elapsed time.
     */
    public DynamicObjectCollection getCurrentTreeViewCollection(String currentNodeId) {
        TreeNode currentNode = OrgTreeUtils.getNode(this.getTreeModel().getRoot(), currentNodeId);
        long startTime = System.currentTimeMillis();
        logger.info("TreeListTemplateBase.getTreeViewCollection,currentNodeId={}", currentNodeId);
        if (currentNode == null) {
            logger.info("TreeListTemplateBase.getTreeViewCollection, currentNode is null");
            return null;
        }
        String currentStructLongNumber = currentNode.getLongNumber();
        if (currentStructLongNumber == null) {
            logger.info("TreeListTemplateBase.getTreeViewCollection, currentStructLongNumber is null");
            return null;
        }
        QFilter currentChildFilter =
            getCurrentChildFilter(currentStructLongNumber, Long.valueOf(currentNodeId));
        DynamicObjectCollection treeViewDynObjColl =
            queryCurTreeViewDynamicCollection(new QFilter[]{getBaseAndCurrentCustomQFilter(), currentChildFilter});

        setOrgLeaf(treeViewDynObjColl, this.dynParentProperty);
        logger.info("TreeListTemplateBase.getTreeViewCollection,currentNodeId={},cost={}", currentNodeId,
            System.currentTimeMillis() - startTime);
        return treeViewDynObjColl;
    }
    /**
     * Reads a serialized filter from the bizQFilterKey custom parameter; a missing or empty value
     * returns null. Property names are rewritten on the top filter and on every nested filter, so
     * main-entity fields can be queried without the adminorg prefix.
     */
    protected QFilter getCurrentCustomQFilter() {
        QFilter qFilter = null;
        String qFilterStr = (String) this.getView().getFormShowParameter().getCustomParam("bizQFilterKey");
        if (HRStringUtils.isEmpty(qFilterStr)) {
            return qFilter;
        } else {
            this.logger.info(String.format("TreeListTemplateBase_bizQFilterKey: param is %s", qFilterStr));
            qFilter = QFilter.fromSerializedString(qFilterStr);
            this.setQfProperty(qFilter);
            qFilter.getNests(true).forEach((nest) -> {
                this.setQfProperty(nest.getFilter());
            });
            return qFilter;
        }
    }
    private void setQfProperty(QFilter qFilter) {
        String replaceKey = "adminorg.";
        String value = qFilter.getProperty();
        if (value != null) {
            String newValue;
            // A bare "adminorg" property means the organization reference, which the main entity
            // stores as boid.
            if ("adminorg".equals(value)) {
                newValue = "boid";
            } else {
                // String.replace removes every occurrence, so "adminorg.name" becomes "name".
                newValue = value.replace(replaceKey, "");
            }

            qFilter.__setProperty(newValue);
        }
    }
    /**
     * Only the business common filter is returned; no custom filter is added.
     */
    private QFilter getBaseAndCurrentCustomQFilter() {
        QFilter qFilter = getCurTreeBizCommonQFilter();
        return qFilter;
    }

    /**
     * Project 1010 uses data status, business date and enable together; other trees keep the base
     * filter.
     */
    @Override
    protected QFilter getCurTreeBizCommonQFilter() {
        if (isAdminStructProjectTree()) {
            return getDataStatusAndBSedFilter().and(getOrgEnableFilter());
        }
        return super.getCurTreeBizCommonQFilter();
    }

    @Override
    protected QFilter getOrgTreeEnableFilter() {
        // Outside project 1010, showing disabled organizations accepts enable "1" or "0";
        // otherwise only "1" passes.
        if (isAdminStructProjectTree()) {
            return super.getOrgTreeEnableFilter();
        }

        if (isShowDisable()) {
            return new QFilter("adminorg.enable", "in", new String[] {"1", "0"});
        } else {
            return new QFilter("adminorg.enable", "=", "1");
        }
    }

    /**
     * 获取当前节点的下级节点过滤条件，仅显示有权限节点时按有权限组织限定下级范围
     * @param currentStructLongNumber 当前节点结构数
     * @param currentOrgId 当前节点id
     * @return 当前下级节点范围
     */
    @ExcludeFromJacocoGeneratedReport
    public QFilter getCurrentChildFilter(String currentStructLongNumber, Long currentOrgId) {
        // The flag is removed right after it is read, so it applies to exactly one call even when
        // it held no value.
        String selectAll = getView().getPageCache().get(SELECT_ALL_TREENODE);
        getView().getPageCache().remove(SELECT_ALL_TREENODE);
        if (!isAdminStructProjectTree()) {
            this.orgStructNumberProperty = "adminorg.structnumber";
        }
        if (HRStringUtils.equals(selectAll, "true")) {
            return super.getTreeViewStructNumberFilter(currentStructLongNumber);
        }
        // With partial permission, if the current node or any ancestor is permitted with
        // subordinates, all direct children are shown. Otherwise children are limited to struct
        // numbers derived from permitted long numbers under the current one. If none apply,
        // organizations with no struct numbers are used, and if neither exists a filter that
        // matches nothing is returned.
        if (orgTreeModel.isFilterTreePerm() && !getPermOrgResultWithSub().isHasAllOrgPerm()) {
            List<OrgSubInfo> hasPermOrgsWithSub = getPermOrgResultWithSub().getHasPermOrgsWithSub();
            //父节点以及本身 ，如果当前节点不在父结点列表以及本身节点列表中，则此时的逻辑等同于有权限的树列表
            Set<Long> parentOrgSet = Sets.newHashSet();
            // The current node is added before the ancestors, so a permission on the node itself
            // also unlocks all of its children.
            parentOrgSet.add(currentOrgId);
            getParentTreeNodeIdSet(currentOrgId, parentOrgSet);
            //加载当前节点的parent以及本身
            for (OrgSubInfo orgSubInfo:hasPermOrgsWithSub){
                if (parentOrgSet.contains(orgSubInfo.getOrgId()) && orgSubInfo.isContainsSub()) {
                    return new QFilter(PARENT_ORG, "=", currentOrgId);
                }
            }

            List<String> childStructNumbers = Lists.newArrayList();
            List<Long> currentChildIds = Lists.newArrayList();
            for (OrgSubInfo orgSubInfo : hasPermOrgsWithSub) {
                String structNumber = orgSubInfo.getStructNumber();
                String longStructNumber = orgSubInfo.getLongStructNumber();

                // Permission entries without a struct number or long number are collected by
                // organization id and only used when no struct number was derived.
                if (HRStringUtils.isEmpty(structNumber) || HRStringUtils.isEmpty(longStructNumber)) {
                    currentChildIds.add(orgSubInfo.getOrgId());
                    continue;
                }
                //否则只处理当前结构数下的组织，分三种情况
                //第一种，结构数刚好比当前结构数多指定长度
                if (!longStructNumber.startsWith(currentStructLongNumber)) {
                    // Permitted long numbers outside the current node's subtree are skipped.
                    continue;
                }
                // Worked numbers: with a current long number of length 12, a permitted long number
                // of length 25 gives a difference of 13 and adds its own struct number. Length 40
                // gives 28 and takes characters 13 through 24. Length 20 gives 8 and adds its own
                // struct number.
                int lengthDiff = longStructNumber.length() - currentStructLongNumber.length();
                int numberLength = 13;
                //刚好相差一个编号
                if (lengthDiff == numberLength) {
                    // A difference of exactly 13 characters means a permitted organization one
                    // level below, so its own struct number is used.
                    childStructNumbers.add(structNumber);
                    continue;
                    //第二种，结构数比当前结构编号相差大于指定长度
                } else if (lengthDiff > numberLength) {
                    //相差大于一个编号长度,则截取相差的第一个编号，启动懒加载
                    structNumber = longStructNumber.substring(currentStructLongNumber.length() + 1,
                            currentStructLongNumber.length() + numberLength);
                    // For a deeper organization, the 12 characters after the separator that
                    // follows the current prefix are taken, so that level's node is loaded and can
                    // be expanded on demand.
                    childStructNumbers.add(structNumber);
                    continue;
                }
                //第三种，相差小于一个编号长度，直接加入自身结构编号
                childStructNumbers.add(structNumber);
            }

            // Struct numbers take precedence; when some were derived, ids from entries without
            // numbers are ignored.
            if (CollectionUtils.isNotEmpty(childStructNumbers)) {
                QFilter qFilter = new QFilter("structnumber", "in", childStructNumbers);
                return qFilter.and(new QFilter(PARENT_ORG, "=", currentOrgId));
            }

            if (CollectionUtils.isNotEmpty(currentChildIds)) {
                QFilter qFilter = new QFilter("boid", "in", currentChildIds);
                return qFilter.and(new QFilter(PARENT_ORG, "=", currentOrgId));

            }
            // Comparing 1 with 1 for inequality matches no row, so the node shows no children.
            return new QFilter("1", "!=", 1);
        }
        // Without permission narrowing, all direct children of the current organization are
        // returned.
        return new QFilter(PARENT_ORG, "=", currentOrgId);
    }

    /**
     * 获取当前节点的parent节点集合以及自身集合。
     * @param treeParentId 当前节点id
     * @param parentTreeNodeIdSet 待填充集合
     */
    private void getParentTreeNodeIdSet(Long treeParentId, Set<Long> parentTreeNodeIdSet) {
        // Walks up the model from the given node, adding each parent id until it reaches a node
        // with an empty parent id. For example, C under B under A adds B, then A.
        TreeNode treeNode = this.getTreeModel().getRoot().getTreeNode(String.valueOf(treeParentId), 20);
        if (HRStringUtils.isNotEmpty(treeNode.getParentid())) {
            parentTreeNodeIdSet.add(Long.valueOf(treeNode.getParentid()));
            getParentTreeNodeIdSet(Long.valueOf(treeNode.getParentid()), parentTreeNodeIdSet);
        }
    }

    /**
     * The company_name_visible custom parameter decides when it parses; otherwise names are shown
     * unless the tree belongs to project 1010. The answer is cached in the field.
     */
    private boolean isShowCompanyName() {
        if (this.companySuffixVisible == null) {
            Boolean companyNameVisibleCustomParam = this.getCompanyNameVisibleCustomParam();
            if (companyNameVisibleCustomParam != null) {
                this.companySuffixVisible = companyNameVisibleCustomParam;
            } else {
                this.companySuffixVisible = !isAdminStructProjectTree();
            }
        }
        return this.companySuffixVisible;
    }

    /**
     * A value that does not parse as a JSON boolean is logged and yields null, so
     * isShowCompanyName falls back to its default.
     */
    private Boolean getCompanyNameVisibleCustomParam() {
        Boolean flag = null;
        String customParam =
            (String) this.getView().getFormShowParameter().getCustomParam("company_name_visible");
        if (customParam != null) {
            logger.info(String.format("getCustomStructProjectControlFilter custom param: %s", customParam));
            try {
                flag = (Boolean) SerializationUtils.fromJsonString(customParam, Boolean.class);
            } catch (Exception ex) {
                logger.error(ex);
                logger.error(String.format("getCustomStructProjectControlFilter error with param: %s", customParam));
            }
        }
        return flag;
    }

    /**
     * 设置不计算合计值
     */
    @Override
    public void setEnableCustomSum(final EnableCustomSumEvent args) {
        // The base handling runs first and the flag is then forced to false, so custom totals stay
        // off whatever the base class set.
        super.setEnableCustomSum(args);
        args.setEnableCustomSum(false);
    }
}
