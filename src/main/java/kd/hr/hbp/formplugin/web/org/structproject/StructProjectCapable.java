/*
 * Extends the form plugin contract with F7 selection listening. It declares how a processor
 * reports the active struct project, its id set, root org and default id, and the QFilter parts
 * that restrict struct project queries. The string constants are custom parameter keys read from
 * the form's show parameter. Two suppliers can be injected, one for a property key and one for
 * authorization results.
 */
package kd.hr.hbp.formplugin.web.org.structproject;

import java.util.List;
import java.util.Set;
import java.util.function.Supplier;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.model.AuthorizedStructResult;

/**
 * 组织架构变更适配器
 *
 */
public interface StructProjectCapable extends FormPluginCapable, BeforeF7SelectListener {

    /**
     * 用于配置要使用的组织架构ID
     */
    String CUSTOM_PARAM_STRUCT_PROJECT_IDS = "struct_project_ids";

    /**
     * 组织架构变更编码是否启用
     */
    String CUSTOM_PARAM_STRUCT_PROJECT_ENABLE = "struct_project_enable";

    /**
     * 用于标识基于组织架构变更的多维组织条件过滤，是否只过滤到启用了目标组织架构的区域
     *
     * @see AuthorizedStructResult
     */
    String CUSTOM_PARAM_STRUCT_PROJECT_IS_TO_ALL_AREAS = "struct_project_is_to_all_areas";

    /**
     * 用于区分是否要展示组织架构的特殊参数
     */
    String CUSTOM_PARAM_STRUCT_PROJECT_VISIBLE = "struct_project_visible";

    /**
     * 是否启用组织架构编码
     *
     * @return 是否启用
     */
    boolean enableStructProjectCode();


    /**
     * 获取启用的组织架构ID
     * 在进行加载实际业务数据的时候，需要进行启用的组织架构限制
     *
     * @return 组织架构Set
     */
    Set<Long> getStructProjectIdSet();


    /**
     * 获取组织架构管理员角色时涉及到的具体组织范围。
     *
     * @return 根组织范围ID
     */
    long getStructProjectRootOrgId();

    /**
     * 如果是空的话如何处理
     *
     * @return 自定义默认组织架构时，如果没找到结构时的默认结构
     */
    long getDefaultFirstStructProjectId();

    /**
     * 获取启用的组织架构
     *
     * @return 直接基于分类获取启用的组织架构
     */
    DynamicObject getStructProject();

    /**
     * 获取分类控制的过滤条件
     *
     * @return 过滤条件列表
     */
    List<QFilter> getStructProjectAllFilter();

    /**
     * 从配置中获取主结构过滤条件，用于相关控件过滤时查询组织信息控制
     *
     * @return 主结构过滤条件（如果存在主结构的话，不存在时没有过滤条件）
     */
    QFilter getStructProjectFilterFromConfigFilter();

    /**
     * 获取分类控制的过滤条件
     *
     * @return 某个分类的过滤
     */
    QFilter getOtClassifyStructProjectFilter();

    /**
     * 基于启用标识控制
     *
     * @return 启用状态过滤
     */
    QFilter getEnableStructProjectControlFilter();

    /**
     * 获取即生效标识的查询条件过滤
     *
     * @return 最大的组织范围过滤就是：是否即生效
     */
    QFilter getIsToAllAreasFilter();

    /**
     * 根据自定义ID触发过滤
     * 由{@link #CUSTOM_PARAM_STRUCT_PROJECT_IDS}参数控制
     *
     * @return 如果没有传递参数的话，实际上没有特定过滤
     */
    QFilter getStructProjectIdFilter();

    /**
     * Returns the supplier stored by setPropKeySupplier, so the property key is produced when
     * asked for rather than fixed at setup.
     */
    Supplier<String> getPropKeySupplier();

    void setPropKeySupplier(Supplier<String> propKeySupplier);

    /**
     * Takes a supplier, while the getter below returns an AuthorizedStructResult value rather than
     * the supplier itself.
     */
    void setGetStructProjectPerm(Supplier<AuthorizedStructResult> getStructProjectPerm);

    AuthorizedStructResult getGetStructProjectPerm();
}
