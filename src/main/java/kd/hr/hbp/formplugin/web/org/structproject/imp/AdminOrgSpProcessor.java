/*
 * Specializes the default struct project processor with a fixed classification filter and a
 * fallback default id, both 1010. It reduces the id set to the single active struct project. It
 * also supplies a SQL fragment and the matching positional parameters for preloading history staff
 * entries. Whether the struct project selector is shown comes from a custom parameter, or from a
 * database check when that parameter is absent.
 */
package kd.hr.hbp.formplugin.web.org.structproject.imp;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.constants.org.TreeTemplateConstants;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 处理继承体系下的管理员组织架构关联信息。
 *
 */
@ExcludeFromJacocoGeneratedReport
public class AdminOrgSpProcessor extends DefaultStructProjectProcessor {

    /**
     * 获取在HisStaffEntryAdapter中预加载内容时使用的组织架构控制SQL
     *
     * @return 预加载内容的组织架构过滤
     */
    public StringBuilder getHisSubWhereStructProjectSql() {
        // Three placeholders: one struct project id, then two fenable values.
        // getStructProjectSqlParamList must return values in this same order and count.
        return new StringBuilder()
                // 组织架构过滤
                .append("  AND B.fstructprojectid = ?  ")
                // 员工的有效性过滤
                .append("  AND B.fenable in (?,?)  ");
    }

    /**
     * 组织版本对应的参数顺序：组织架构ID/有效性
     *
     * @return 预加载内容的组织架构关联的参数列表
     */
    public List<Object> getStructProjectSqlParamList() {
        // The id comes first, then the fenable pair. When the active id is 1010 the pair is
        // "1","0", so rows with either value match. Any other id gives "1","1", so only "1"
        // matches.
        List<Object> result = new ArrayList<>();
        // 组织架构
        result.add(getStructProject().getLong("id"));
        // 是否已启用
        if (getStructProject().getLong("id") == 1010L) {
            result.add("1");
            result.add("0");
        } else {
            result.add("1");
            result.add("1");
        }
        return result;
    }

    @Override
    public Set<Long> getStructProjectIdSet() {
        // 获取启用的组织架构
        DynamicObject structProject = getStructProject();
        // Empty when no struct project is active, otherwise exactly the one active id.
        Set<Long> structProjectSet = new HashSet<>();
        if (structProject != null) {
            long structProjectId = structProject.getLong("id");
            structProjectSet.add(structProjectId);
        }
        return structProjectSet;
    }

    @Override
    protected boolean isStructProjectVisible() {
        // 由传递的自定义参数进行控制，如果没有传递，那么取决于是否存在相同分类的非预置组织架构。
        String customParam = (String) this.getView().getFormShowParameter().getCustomParam(CUSTOM_PARAM_STRUCT_PROJECT_VISIBLE);
        // A missing or empty parameter falls back to the database check. Any other value is read
        // by getBooleanCustomParam with false as its default.
        if (HRStringUtils.isEmpty(customParam)) {
            // 分类得要是管理组织，且组织架构要是非系统预置
            return existNonSystemAdminStructProject();
        }
        // 如果存在参数的话，那么则从参数中获取
        return getBooleanCustomParam(CUSTOM_PARAM_STRUCT_PROJECT_VISIBLE, false);
    }

    @Override
    public QFilter getOtClassifyStructProjectFilter() {
        return new QFilter("otclassify.id", "=", 1010L);
    }

    @Override
    public long getDefaultFirstStructProjectId() {
        return 1010L;
    }

    /**
     * 判断是否存在启用状态的组织架构且要求分类为管理员组织且为非预置
     *
     * @return 判断结果（true-存在；false-不存在）
     */
    private boolean existNonSystemAdminStructProject() {
        HRBaseServiceHelper structProjectHelper = new HRBaseServiceHelper("haos_structproject");
        // A row must match all three filters: fenable "1" or "0", issyspreset '0', and the admin
        // classification constant.
        QFilter enableFilter = new QFilter("enable", "in", new String[]{"1", "0"});
        QFilter nonSysPreset = new QFilter("issyspreset", "=", Character.valueOf('0'));
        QFilter adminClassifyFilter = new QFilter("otclassify", "=", TreeTemplateConstants.OT_CLASS_ADMIN);
        // 只需要看看是否存在即可，所以只查询id
        DynamicObject[] structProjects = structProjectHelper.query("id",
                new QFilter[]{enableFilter, nonSysPreset, adminClassifyFilter});
        // Only ids are selected because only existence matters, so a single match makes the
        // selector visible.
        return structProjects.length > 0;
    }
}
