/*
 * Builds organisation-based permission data. Two methods turn the current user's permitted
 * organisations into DimValueResultDTO objects holding an all-access flag and an id list. Three
 * methods turn a list of organisation ids into QFilter conditions for grades, levels and standard
 * positions. The grade and level filters take two steps: first find the ids of schemes usable by
 * those organisations, then filter on the scheme field.
 */
package kd.hr.hbp.business.domain.odc.service;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.basedata.service.BaseDataServiceImpl;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.business.servicehelper.HRPermissionServiceHelper;
import kd.hr.hbp.common.odc.DimValueResultDTO;

/**
 * 组织设计(odc)的数据权限：当前用户的组织设计权限、组织团队(行政组织)权限，及由有权限的组织得到的过滤条件
 */
public class DataFilterService {

    private static final DataFilterService INSTANCE = new DataFilterService();

    public static DataFilterService getInstance() {
        return INSTANCE;
    }

    /**
     * 组织设计权限：用户在实体上有权限的组织
     */
    public DimValueResultDTO getOrgDesignPerm(String entityNum) {
        HasPermOrgResult permOrgs = HRPermissionServiceHelper.getPermOrgs(null, entityNum);
        DimValueResultDTO result = new DimValueResultDTO();
        result.setAll(permOrgs.hasAllOrgPerm());
        result.setOrgIds(permOrgs.getHasPermOrgs());
        return result;
    }

    /**
     * 组织团队权限：用户的权限档案在实体上授予的行政组织，超级管理员有全部权限
     */
    public DimValueResultDTO getOrgTeamPerm(String entityNum, String adminOrgFieldName) {
        long userId = RequestContext.get().getCurrUserId();
        DimValueResultDTO result = new DimValueResultDTO();
        // The all-access flag comes only from the super-user check. The id list is filled
        // regardless, so a super user also gets the ids the service returns.
        result.setAll(PermissionServiceHelper.isSuperUser(userId));
        // The remote result is cast to Set<Long> and then copied into a new list, so the DTO does
        // not hold the service's own set.
        Set<Long> orgIds = (Set<Long>) HRMServiceHelper.invokeHRMPService("hbss", "IHBSSPermService",
                "getAdminOrgSetByPermItem", new Object[] {userId, null, entityNum, null, Boolean.TRUE});
        result.setOrgIds(new ArrayList<>(orgIds));
        return result;
    }

    /**
     * 职级方案可被这些组织使用的职级
     */
    public QFilter getJobGradeScmQFilterWithUseOrgIdList(List<Long> orgIds) {
        return usableScheme("jobgradescm", "hbjm_jobgradescmhr", orgIds);
    }

    /**
     * 职等方案可被这些组织使用的职等
     */
    public QFilter getJobLevelScmQFilterWithUseOrgIdList(List<Long> orgIds) {
        return usableScheme("joblevelscm", "hbjm_joblevelscmhr", orgIds);
    }

    /**
     * 适用行政组织在这些组织中的标准岗位
     */
    public QFilter getQFilterWithStdposition(List<Long> orgIds) {
        // Standard positions are filtered directly on their adminorg field, with no scheme lookup.
        return new QFilter("adminorg", "in", orgIds);
    }

    private QFilter usableScheme(String schemeProp, String schemeEntity, List<Long> orgIds) {
        // The base-data filter limits the scheme entity to rows usable by the given organisations.
        QFilter usable = new BaseDataServiceImpl().getBaseDataFilter(schemeEntity, orgIds, true);
        List<Object> schemeIds = new ArrayList<>();
        // The usable scheme ids become the filter values. For example, usable schemes 11 and 12
        // give "jobgradescm in (11, 12)".
        for (DynamicObject scheme : QueryServiceHelper.query(schemeEntity, "id", usable.toArray())) {
            schemeIds.add(scheme.get("id"));
        }
        return new QFilter(schemeProp, "in", schemeIds);
    }
}
