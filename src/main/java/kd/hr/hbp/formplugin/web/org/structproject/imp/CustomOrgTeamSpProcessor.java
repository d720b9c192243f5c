/*
 * Handles org team struct projects that may rely on another struct project. The id set holds the
 * active project and the one it relies on, and the history preload SQL has two id placeholders for
 * them. The root org is taken from the relied-on project when there is one. While
 * isProjectTeamTree returns true, the selector is hidden and the default id is 1020. There is no
 * classification filter, and the full filter list holds only the filter built from the
 * struct_project_ids custom parameter.
 */
package kd.hr.hbp.formplugin.web.org.structproject.imp;

import java.util.ArrayList;
import java.util.Collections;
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
 * 处理自定义体系下组织团队关联的组织架构信息。
 *
 */
@ExcludeFromJacocoGeneratedReport
public class CustomOrgTeamSpProcessor extends DefaultStructProjectProcessor {

    private static final Log LOGGER = LogFactory.getLog(CustomOrgTeamSpProcessor.class);

    /**
     * 在HisStaffEntryAdapter中预加载内容时使用的组织架构控制SQL
     * 当前组织架构以及所依赖的组织架构，作为查询条件
     *
     * @return 预加载内容的组织架构过滤
     */
    public StringBuilder getHisSubWhereStructProjectSql() {
        // Four placeholders: two struct project ids, then two fenable values, filled in that order
        // by getStructProjectSqlParamList.
        return new StringBuilder()
                // 组织架构过滤，两个
                .append(" AND B.fstructprojectid in (?,?) ")
                // 员工的有效性过滤
                .append("  AND B.fenable in (?,?)  ");
    }

    /**
     * 组织团队对应的参数顺序：组织架构ID（当前与依赖）/有效性
     * 此处传递的组织架构ID，可能会存在重复，所以这里通过{@code Set}限制重复
     *
     * @return 预加载内容的组织架构关联的参数列表
     */
    public List<Object> getStructProjectSqlParamList() {
        // The id slots are filled according to the id set size. With no ids, two 0L values keep
        // the parameter count at four. With one id, for example {5}, the set is added twice. With
        // two ids, the set is added once. Sets larger than two add no id values and are only
        // logged.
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
        if (getStructProject() != null && getStructProject().getLong("id") == 1020L) {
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
        // Adds the active id and the relied-on id, then removes 0, which marks no reference; the
        // set also drops duplicates. Example: active 7 relying on 0 gives {7}, and active 7
        // relying on 3 gives {3, 7}.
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
        // This method returns 1020 while isProjectTeamTree holds and otherwise uses the inherited
        // default.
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
        // Project team trees never show the struct project selector.
        if (isProjectTeamTree()) {
            return false;
        }
        return super.isStructProjectVisible();
    }

    /**
     * Returns true here, so the inherited branches in the methods above run only in a subclass
     * that overrides this method.
     */
    protected boolean isProjectTeamTree() {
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
        // Needs an active struct project. A relied-on id of 0 means there is none.
        long relyOnStructProjectId = getStructProject().getLong("relyonstructproject.id");
        return relyOnStructProjectId != 0L;
    }

    /**
     * 启用组织架构编码时，按自定义参数传递的组织架构ID进行过滤。
     *
     * @return 组织架构过滤条件列表
     */
    @Override
    public List<QFilter> getStructProjectAllFilter() {
        // Empty when coding is disabled. Otherwise it holds one element, which is null when the
        // parameter is absent or cannot be parsed.
        if (!enableStructProjectCode()) {
            return Collections.emptyList();
        }
        return Collections.singletonList(getStructProjectIdFilter());
    }

    /**
     * 根据自定义参数中的组织架构ID进行F7中的筛选。
     *
     * @return 由 {@link #CUSTOM_PARAM_STRUCT_PROJECT_IDS}信息构建的过滤条件
     */
    @Override
    public QFilter getStructProjectIdFilter() {
        // The parameter must parse as a single long: "123" gives id in 123. A value such as "1,2"
        // makes Long.valueOf throw, so the error is logged and null is returned, which means no
        // restriction.
        String customParam = (String) this.getView().getFormShowParameter().getCustomParam(CUSTOM_PARAM_STRUCT_PROJECT_IDS);
        if (customParam != null) {
            LOGGER.info(String.format("getCustomStructProjectControlFilter custom param: %s", customParam));
            QFilter customFilter = null;
            try {
                customFilter = new QFilter("id", "in", Long.valueOf(customParam));
            } catch (Exception ex) {
                LOGGER.error(ex);
                LOGGER.error(String.format("getCustomStructProjectControlFilter error with param: %s", customParam));
                return null;
            }
            return customFilter;
        }
        // 没有参数表示没有限制
        return null;
    }

    /**
     * Caches the relied-on project after its first load, and it stays for the life of this
     * processor instance.
     */
    private DynamicObject relyOnStructProject;

    /**
     * @return 获取单例依赖的组织架构
     */
    private DynamicObject getRelyOnStructProject() {
        // Queries haos_structproject only on the first call, using the active project's relied-on
        // id.
        if (relyOnStructProject == null) {
            long relyOnStructProjectId = getStructProject().getLong("relyonstructproject.id");
            HRBaseServiceHelper structProjectHelper = new HRBaseServiceHelper("haos_structproject");
            relyOnStructProject = structProjectHelper.loadSingle(relyOnStructProjectId);
        }
        return relyOnStructProject;
    }


}
