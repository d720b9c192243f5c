/*
 * Works out a company-name suffix for admin-org tree nodes by querying "haos_adminorgdetail". A
 * caller first preloads a batch through beforeEncapsulationTreeMap, or one node through
 * beforeEncapsulationNode. This fills two instance maps, org id to belonging-company name and org
 * id to show flag, which createCompanySuffix then reads for each node. A preload that finds
 * qualifying orgs replaces both maps; one that finds none leaves the earlier maps in place. With a
 * query date, the company name comes from the historical version valid on that date, otherwise
 * from the current version.
 */
package kd.hr.hbp.formplugin.web.org.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.constants.newhismodel.EnumHisDataVersionStatus;
import kd.hr.hbp.common.util.HRDateTimeUtils;

public class TreeNodeNameSetter {

    /**
     * Standard org-type ids whose orgs get their belonging company's name looked up.
     */
    Set<Long> ADMIN_ORG_TYPE_COMPANY_AND_AREA = new HashSet<>(Arrays.asList(1030L, 1040L));
    String ADMIN_ORG_TYPE_ADMIN_ORG_TYPE_STD_ID = "adminorgtype.adminorgtypestd.id";
    String BELONG_COMPANY_ID = "belongcompany.id";

    /**
     * Standard org-type ids whose orgs get no suffix.
     */
    Set<Long> ADMIN_ORG_TYPE_COMPANY_AND_GROUP = new HashSet<>(Arrays.asList(1010L, 1020L));

    HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("haos_adminorgdetail");

    Map<Long, String> idVsCompanyName = new HashMap<>();

    Map<Long, Boolean> idVsShowCompany = new HashMap<>();

    // 过滤出需要显示上级公司的组织形态
    Predicate<Long> filterSHowOrgType = ADMIN_ORG_TYPE_COMPANY_AND_AREA::contains;

    public void beforeEncapsulationTreeMap(DynamicObjectCollection dyColl, Date queryDate) {
        if (dyColl != null) {
            Set<Long> idSet = dyColl.stream().map(dy -> dy.getLong("id")).collect(Collectors.toSet());
            packageData(idSet, queryDate);
        }
    }

    public void beforeEncapsulationNode(DynamicObject dy, Date queryDate) {
        if (dy != null) {
            packageData(new HashSet<>(Collections.singletonList(dy.getLong("id"))), queryDate);
        }
    }


    public String createCompanySuffix(DynamicObject rootDy) {
        long id = rootDy.getLong("id");
        return getCompanySuffix(id);
    }

    public String createCompanySuffix(Map<String, String> nodeMap) {
        // A node map without an id falls back to 0, which yields an empty suffix unless id 0 was
        // preloaded.
        long id = Long.parseLong(nodeMap.getOrDefault("id", "0"));
        return getCompanySuffix(id);
    }

    private void packageData(Set<Long> idSet, Date queryDate) {

        DynamicObject[] adminOrgDys = queryOriginalByPks("id, belongcompany.id, adminorgtype.adminorgtypestd.id", idSet);
        // Keeps only orgs whose standard type is in ADMIN_ORG_TYPE_COMPANY_AND_AREA, each mapped
        // to its belonging company's id.
        Map<Long, Long> filteredIdVsCompanyBo = Arrays.stream(adminOrgDys).filter(adminOrg -> filterSHowOrgType.test(adminOrg.getLong(ADMIN_ORG_TYPE_ADMIN_ORG_TYPE_STD_ID)))
                .collect(Collectors.toMap(dy -> dy.getLong("id"), dy -> dy.getLong(BELONG_COMPANY_ID)));


        // When nothing in the batch qualifies, it returns before the maps are rebuilt.
        if (filteredIdVsCompanyBo.size() == 0) {
            return;
        }
        // 有待处理的数据，查询这些需要处理的节点对应的上级公司的名称信息
        DynamicObject[] belongAdminOrgs;
        if (isHis(queryDate)) {
            //有查询日期，按该日期查询有效的历史版本
            belongAdminOrgs = queryOriginalByBoAndEffDate("boid, name", filteredIdVsCompanyBo.values(), queryDate);
        } else {
            //无查询日期，查询当前版本
            belongAdminOrgs = queryOrgInfoByBoId("boid, name", new ArrayList<>(filteredIdVsCompanyBo.values()));
        }
        Map<Long, String> companyIdVsName = Arrays.stream(belongAdminOrgs).collect(Collectors.toMap(dy -> dy.getLong("boid"),
                dy -> dy.getString("name")));
        // For example, org 5 with company 9 becomes 5 -> name of 9, or 5 -> "" if company 9 had no
        // matching version.
        idVsCompanyName = filteredIdVsCompanyBo.entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey,
                entry -> companyIdVsName.getOrDefault(entry.getValue(), "")));

        // Built for every fetched org, not only the filtered ones: true unless its type is in
        // ADMIN_ORG_TYPE_COMPANY_AND_GROUP.
        idVsShowCompany = Arrays.stream(adminOrgDys).collect(Collectors.toMap(dy -> dy.getLong("id"),
                dy -> !ADMIN_ORG_TYPE_COMPANY_AND_GROUP.contains(dy.getLong(ADMIN_ORG_TYPE_ADMIN_ORG_TYPE_STD_ID))));
    }

    private String getCompanySuffix(long id) {
        // A non-empty suffix needs both a true show flag and a stored name, so only orgs typed in
        // the company-and-area set but not the company-and-group set get one. Ids that were never
        // preloaded give "".
        if (idVsShowCompany.getOrDefault(id, false)) {
            return idVsCompanyName.getOrDefault(id, "");
        }
        return "";
    }

    private boolean isHis(Date queryDate) {
        return queryDate != null;
    }

    public DynamicObject[] queryOriginalByPks(String selectFields, Collection<Long> pks) {
        QFilter idFilter = new QFilter("id", "in", pks);
        return serviceHelper.queryOriginalArray(selectFields, new QFilter[]{idFilter});
    }

    public DynamicObject[] queryOriginalByBoAndEffDate(String fields, Collection<Long> boCollection, Date effDate) {
        QFilter boFilter = new QFilter("boid", "in", boCollection);
        QFilter hisFilter = createValidHisVersionFilterByOnePoint(effDate);
        return serviceHelper.queryOriginalArray(fields, new QFilter[]{boFilter, hisFilter});
    }

    public DynamicObject[] queryOrgInfoByBoId(String selectFields, List<Long> boIds) {
        QFilter filter = new QFilter("iscurrentversion", "=", "1");
        filter.and("boid", "in", boIds);
        return serviceHelper.query(selectFields, new QFilter[]{filter});
    }

    /**
     * Truncates the date to its day, then keeps versions whose bsed to bsled range contains that
     * day, with both ends inclusive.
     */
    public static QFilter createValidHisVersionFilterByOnePoint(Date bsed) {
        Date date = HRDateTimeUtils.truncateDate(bsed);
        return createValidHisVersionFilter().and(new QFilter("bsed", "<=", date)).and(new QFilter("bsled", ">=", date));
    }

    /**
     * Matches non-current versions whose datastatus is EFFECTING or INVALIDED.
     */
    public static QFilter createValidHisVersionFilter() {
        return new QFilter("iscurrentversion", "=", '0').and(new QFilter("datastatus", "in",
                new String[]{EnumHisDataVersionStatus.EFFECTING.getStatus(), EnumHisDataVersionStatus.INVALIDED.getStatus()}));
    }

}
