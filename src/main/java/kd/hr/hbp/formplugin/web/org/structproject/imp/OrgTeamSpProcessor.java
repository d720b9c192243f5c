/*
 * Handles struct projects for the org team classification, which getOtClassify gives as 1020. The
 * id set holds the active project and the project it relies on, which feed a two-id SQL fragment
 * used when preloading history staff entries. The root org is taken from the relied-on project
 * when one exists and is loaded once. While isProjectTeamTree returns true, the selector is
 * hidden, the default id is 1020, and no classification filter is applied.
 */
package kd.hr.hbp.formplugin.web.org.structproject.imp;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;

/**
 * 处理组织团队关联的组织架构信息。
 */
@ExcludeFromJacocoGeneratedReport
public class OrgTeamSpProcessor extends DefaultStructProjectProcessor {

    private static final Log LOGGER = LogFactory.getLog(OrgTeamSpProcessor.class);

    public StringBuilder getHisSubWhereStructProjectSql() {
        // Four placeholders: two struct project ids, then two fenable values, filled in that order
        // by getStructProjectSqlParamList.
        return new StringBuilder()
                // 组织架构过滤，两个
                .append(" AND B.fstructprojectid in (?,?) ")
                // 员工的有效性过滤
                .append("  AND B.fenable in (?,?)  ");
    }

    public List<Object> getStructProjectSqlParamList() {
        // The id slots are filled according to the id set size. No ids gives two 0L values. One id
        // adds the set twice and two ids add it once. Larger sets only log and add no ids.
        List<Object> result = new ArrayList<>();

        Set<Long> structProjectIdSet = getStructProjectIdSet();
        switch (structProjectIdSet.size()) {
            case 0:
                // 没查到，无所谓。
                result.add(0L);
                result.add(0L);
                break;
            case 1:
                // 如果只有一个尝试放到两套参数里面去应对
                result.add(structProjectIdSet);
                result.add(structProjectIdSet);
                break;
            case 2:
                // 如果是两个就正常参数自适应
                result.add(structProjectIdSet);
                break;
            default:
                // 超过两个时不填充组织架构参数
                LOGGER.info(String.format("setStructProjectSqlParam with more than 2 param: %s", structProjectIdSet));
                break;
        }
        // 是否已启用
        if (getStructProject().getLong("id") == 1020L) {
            result.add("1");
            result.add("0");
        } else {
            result.add("1");
            result.add("1");
        }
        return result;
    }

    /**
     * @return 启用的组织架构ID
     */
    @Override
    public Set<Long> getStructProjectIdSet() {
        // 获取启用的组织架构
        DynamicObject structProject = getStructProject();
        // Holds the active id and the relied-on id without 0 or duplicates, so its size is 0, 1 or
        // 2. Example: active 4 relying on 4 gives {4}.
        Set<Long> structProjectSet = new HashSet<>();
        if (structProject != null) {
            long structProjectId = structProject.getLong("id");
            structProjectSet.add(structProjectId);
            long relyOnStructProjectId = structProject.getLong("relyonstructproject.id");
            structProjectSet.add(relyOnStructProjectId);
            structProjectSet.removeIf(id -> id == 0L);
        }
        return structProjectSet;
    }

    @Override
    public long getDefaultFirstStructProjectId() {
        if (isProjectTeamTree()) {
            return 1020;
        } else {
            return super.getDefaultFirstStructProjectId();
        }
    }

    @Override
    public QFilter getOtClassifyStructProjectFilter() {
        // 该体系不限制分类，所以直接设置为空
        return null;
    }

    @Override
    protected boolean isStructProjectVisible() {
        if (isProjectTeamTree()) {
            return false;
        }
        return super.isStructProjectVisible();
    }

    protected boolean isProjectTeamTree() {
        // Returns true here, so the inherited branches above run only in a subclass that overrides
        // this method.
        return true;
    }

    @Override
    public long getStructProjectRootOrgId() {
        // 存在依赖的组织架构时，通过依赖的组织架构的根组织进行筛选
        if (!hasRelyOnStructProject()) {
            // 否则用基类的方式
            return super.getStructProjectRootOrgId();
        }
        DynamicObject relyOnStructProject = getRelyOnStructProject();
        return relyOnStructProject.getLong("rootorg.id");
    }

    /**
     * @return 判定存在依赖架构，且依赖架构ID不为空
     */
    private boolean hasRelyOnStructProject() {
        long relyOnStructProjectId = getStructProject().getLong("relyonstructproject.id");
        return relyOnStructProjectId != 0L;
    }


    private DynamicObject relyOnStructProject;

    /**
     * @return 获取单例依赖的组织架构
     */
    private DynamicObject getRelyOnStructProject() {
        // Loads from haos_structproject only once per processor instance and reuses the result
        // after that.
        if (relyOnStructProject == null) {
            long relyOnStructProjectId = getStructProject().getLong("relyonstructproject.id");
            HRBaseServiceHelper structProjectHelper = new HRBaseServiceHelper("haos_structproject");
            relyOnStructProject = structProjectHelper.loadSingle(relyOnStructProjectId);
        }
        return relyOnStructProject;
    }

    @Override
    protected long getOtClassify() {
        // 组织团队分类
        return 1020;
    }
}
