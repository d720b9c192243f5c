/*
 * Manages the "structproject" base-data field of an HR form view, covering its default value, its
 * visibility and the filters for its F7 selection list. The filters come from custom
 * show-parameter flags and explicit id lists. They also draw on a permission result from the hrcs
 * service and on a project configuration from the haos service, and both service results are
 * cached as JSON in the page cache. A view must be supplied, through the constructor or wrapView,
 * before any other call. afterCreateNewData sets the default first and then raises a page-cache
 * flag, after which getStructProject reads the model value instead of computing one. Whichever
 * project is chosen has its id written under "tree_perm_structprojectids" in the page cache, for
 * use by permission-aware tree code.
 */
package kd.hr.hbp.formplugin.web.org.structproject.imp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportShowParameter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.hr.hbp.business.servicehelper.AppIdServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.business.servicehelper.QueryEntityServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.constants.org.TreeTemplateConstants;
import kd.hr.hbp.common.model.AuthorizedStructResult;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.org.structproject.StructProjectCapable;
import kd.hr.hbp.formplugin.web.util.perm.HRPermUtil;

/**
 * Per-view helper holding the view, two caller-injected suppliers and two memoized project
 * objects, so one instance should serve one view.
 */
@ExcludeFromJacocoGeneratedReport
public class DefaultStructProjectProcessor implements StructProjectCapable {

    /**
     * Page-cache key set to "true" once the default project is written into a new record;
     * isStructProjectInitFinish reads it to decide whether the model value can be trusted.
     */
    private static final String STRUCT_PROJECT_INIT_FINISH = "struct_project_init_finish";
    /** 缓存结构项目信息 **/
    private static final String CACHE_PERM_STRUCT_PROJECT = "perm_struct_project";

    /**
     * Holds the JSON of the haos queryStructProConfig result list, with the same
     * at-most-once-per-page reuse.
     */
    private static final String CACHE_PERM_STRUCT_PROJECT_CONFIG = "perm_struct_project_config";
    private static final Log LOGGER = LogFactory.getLog(DefaultStructProjectProcessor.class);

    /**
     * Set by the constructor or wrapView; getView throws KDBizException while it is null.
     */
    private IFormView formView;
    /**
     * Gives the property key used in permission and configuration lookups when no custom parameter
     * or hrcs setting overrides it; list and report lookups call it without a null check, so it
     * must be set first.
     */
    private Supplier<String> propKeySupplier;
    /**
     * When this supplier yields a non-null result, that result replaces the hrcs permission lookup
     * in getStructProjectFilterFromConfigFilter.
     */
    private Supplier<AuthorizedStructResult> structProjectPermSupplier;

    /**
     * Memoized result of getValidStructProject4Init; once set it is returned unchanged for the
     * life of this instance.
     */
    private DynamicObject structProject;

    /**
     * Memoized project returned for forms whose model has no "structproject" property.
     */
    private DynamicObject noControlTempStructProject;

    public DefaultStructProjectProcessor(IFormView formView) {
        this.formView = formView;
    }

    /**
     * Leaves the view unset, so wrapView must be called before use.
     */
    public DefaultStructProjectProcessor() {
    }

    @Override
    public StructProjectCapable wrapView(IFormView formView) {
        // Replaces the view and returns this instance so the call can be chained.
        this.formView = formView;
        return this;
    }

    @Override
    public void registerListener(EventObject eventObject) {
        BasedataEdit structProjectBdEdit = this.getControl("structproject");
        // Forms without the control simply get no F7 listener.
        if (structProjectBdEdit != null) {
            structProjectBdEdit.addBeforeF7SelectListener(this);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        if (enableStructProjectCode()) {
            // The default is set before the flag is raised, so getStructProject inside
            // setDefaultStructProject takes the computing path rather than reading the still-empty
            // model field.
            setDefaultStructProject();
            markStructProjectInitFinish();
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        if (enableStructProjectCode()) {
            // When enabled only the "flexstructproject" container is toggled; when disabled the
            // field itself is hidden.
            setStructProjectVisible();
        } else {
            this.getView().setVisible(false, "structproject");
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String properName = beforeF7SelectEvent.getProperty().getName();
        // Other F7 fields on the same form pass through untouched.
        if (enableStructProjectCode() && "structproject".equals(properName)) {
            List<QFilter> structProjectControlFilterList = getStructProjectAllFilter();
            // The same filter list used to pick the default is applied, so the user can select
            // only projects the default could also have been.
            structProjectControlFilterList.forEach(beforeF7SelectEvent::addCustomQFilter);
            ((ListShowParameter) beforeF7SelectEvent.getFormShowParameter()).getListFilterParameter()
                    .setOrderBy("issyspreset desc, number asc");
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs changedArgs) {
        String propertyName = changedArgs.getProperty().getName();
        if ("structproject".equals(propertyName)) {
            // Keeps the cached permission id in step with a project the user picks by hand.
            cacheStructProject4perm();
        }
    }


    @Override
    public long getStructProjectRootOrgId() {
        // Goes through getStructProject, so on a form without the field this yields the root org
        // of the fixed default project.
        return getStructProject().getLong("rootorg.id");
    }

    @Override
    public long getDefaultFirstStructProjectId() {
        // Fixed default id, also preferred by getValidStructProject4Init when it is among the
        // valid projects.
        return 1010L;
    }

    @Override
    public boolean enableStructProjectCode() {
        return true;
    }

    @Override
    public Set<Long> getStructProjectIdSet() {
        // Returns a new single-element set on each call, so callers may change it freely.
        Set<Long> structProjectIdSet = new HashSet<>();
        structProjectIdSet.add(1010L);
        return structProjectIdSet;
    }

    @Override
    public DynamicObject getStructProject() {
        // Three paths: the model value after init, the computed valid project before init, and a
        // fixed project when the form has no such property.
        if (hasStructProjectControl()) {
            if (isStructProjectInitFinish()) {
                DynamicObject dynamicObject;
                try {
                    // If reading the model throws KDException, the computed project is used and
                    // the exception is logged.
                    dynamicObject = getModel().getDataEntity().getDynamicObject("structproject");
                } catch (KDException ex) {
                    dynamicObject = getValidStructProject4Init();
                    LOGGER.error(ex);
                }
                return dynamicObject;
            } else {
                return getValidStructProject4Init();
            }
        }
        return getNoControlTempStructProject();
    }

    @Override
    public List<QFilter> getStructProjectAllFilter() {
        // Always false here unless a subclass overrides enableStructProjectCode, in which case no
        // filters apply.
        if (!enableStructProjectCode()) {
            return Collections.emptyList();
        }
        // 结构项目id过滤，优先
        QFilter structProjectIdFilter = getStructProjectIdFilter();
        // An explicit id list bypasses the enable, all-areas and classify filters and is combined
        // only with the permission/config filter.
        if (structProjectIdFilter != null) {
            return Stream.of(structProjectIdFilter, getStructProjectFilterFromConfigFilter()).filter(Objects::nonNull)
                    .collect(Collectors.toList());
        }
        // Null filters are dropped; with no custom parameters this gives four filters: enable in
        // ("1","0"), istoallareas = '1', otclassify.id = 1010, and id in the permitted set.
        return Stream.of(getEnableStructProjectControlFilter(), getIsToAllAreasFilter(),
                getOtClassifyStructProjectFilter(),
                getStructProjectFilterFromConfigFilter()).filter(Objects::nonNull)
                .collect(Collectors.toList());
    }

    @Override
    public QFilter getStructProjectFilterFromConfigFilter() {
        // Precedence is the injected supplier result, then the page-cached or freshly queried hrcs
        // result, then an empty AuthorizedStructResult so the branch below never sees null.
        AuthorizedStructResult getPermConfig = getGetStructProjectPerm();
        AuthorizedStructResult permStructProject;
        if (getPermConfig != null) {
            permStructProject = getPermConfig;
        } else {
            permStructProject = getPermStructProject();
            if (permStructProject == null) {
                permStructProject = new AuthorizedStructResult();
            }
        }

        // A user with all projects is limited to the haos-configured ids; an empty configuration
        // gives "id in" an empty set, so no project matches.
        if (permStructProject.isHasAllStruct()) {
            // 拥有全部结构项目权限时，取HAOS中配置的结构项目
            return new QFilter("id", "in", getConfigStructProject());
        } else {
            return new QFilter("id", "in", permStructProject.getAuthorizedStructs());
        }
    }

    /**
     * 从自定义配置获取有权限的结构项目
     */
    private Set<Long> getConfigStructProject() {
        // A null or empty configuration list yields an empty set.
        List<Map<String, Object>> structProjectConfigList = getStructProjectConfig();
        if (structProjectConfigList == null || structProjectConfigList.size() == 0) {
            return Collections.emptySet();
        }
        Set<Long> structFromHaos = new HashSet<>();
        // Only the first configuration entry is read; any further entries are ignored.
        Map<String, Object> structProjectConfig = structProjectConfigList.get(0);
        List<Map<String, Object>> structProjectList = (List<Map<String, Object>>) structProjectConfig.get("structproject");
        if (structProjectList != null) {
            for (Map<String, Object> structProjectMap : structProjectList) {
                Object structProjectId = structProjectMap.get("id");
                if (structProjectId != null) {
                    // The id is parsed from its string form, so both numeric and numeric-string
                    // values work, for example 1010 or "1010" both become 1010L.
                    structFromHaos.add(Long.valueOf(structProjectId.toString()));
                }
            }
        }
        return structFromHaos;
    }

    /**
     * 找到当前标识配置的结构项目
     */
    private List<Map<String, Object>> getStructProjectConfig() {
        String structProjectConfigResultString = (String) getPageCache().get(CACHE_PERM_STRUCT_PROJECT_CONFIG);
        // A cache hit deserializes the stored JSON and skips the service call.
        if (!HRStringUtils.isEmpty(structProjectConfigResultString)) {
            LOGGER.info(String.format("getStructProjectConfig： %s ", structProjectConfigResultString));
            return (List<Map<String, Object>>) SerializationUtils.fromJsonString(structProjectConfigResultString, List.class);
        }
        // List views, including F7 lookups, take the entity from the list's bill form.
        if (getView().getFormShowParameter() instanceof ListShowParameter) {
            ListShowParameter listParameter = (ListShowParameter) getView().getFormShowParameter();
            Boolean isF7 = listParameter.isLookUp();

            String permEntityId = listParameter.getBillFormId();
            String propKey = getPermPropKey(isF7);
            // In an F7 the entity is replaced by the custom or parent-form entity, because the
            // permission belongs to the form that opened the lookup.
            if (isF7) {
                permEntityId = getPermEntity();

            }

            // Normalized to the data entity number before it is used in the metadata and service
            // calls.
            permEntityId = QueryEntityServiceHelper.getDataEntityNumber(permEntityId);


            String baseDataType = getBaseDataType4ListView(permEntityId, propKey);
            long otClassify = getOtClassify();
            LOGGER.info(String.format("getStructProjectConfig param: {permEntityId: %1$s, propKey: %2$s, otClassifyId: %3$s, baseDataType: %4$s}",
                    permEntityId, propKey, otClassify, baseDataType));
            // Asks haos for the project configuration matching this entity, field, classification
            // and base-data type; the result is cached before it is returned.
            List<Map<String, Object>> result = (List<Map<String, Object>>) HRMServiceHelper.invokeHRMPService("haos",
                    "IHAOSStructProjectService", "queryStructProConfig",
                    new Object[]{permEntityId, propKey, otClassify, baseDataType});
            getPageCache().put(CACHE_PERM_STRUCT_PROJECT_CONFIG,  SerializationUtils.toJsonString(result));
            return result;
        } else if (getView().getFormShowParameter() instanceof ReportShowParameter) {
            // Report views start from "haos_adminorgdetail"; the "permParams" custom map, when
            // present, replaces both entity and prop key, and these replacements are used without
            // normalization.
            ReportShowParameter formShowParameter = (ReportShowParameter) getView().getFormShowParameter();
            String permEntityId = null;
            String propKey = getPropKeySupplier().get();
            permEntityId = "haos_adminorgdetail";


            Map<String, String> permParams = (Map<String, String>) formShowParameter.getCustomParam("permParams");
            permEntityId = QueryEntityServiceHelper.getDataEntityNumber(permEntityId);
            if (permParams != null) {
                permEntityId = permParams.get("permEntityId");
                propKey = permParams.get("propKey");
            }
            String baseDataType = getBaseDataType4ReportView(permEntityId, propKey);
            long otClassify = getOtClassify();
            LOGGER.info(String.format("getStructProjectConfig param: {permEntityId: %1$s, propKey: %2$s, otClassifyId: %3$s, baseDataType: %4$s}",
                    permEntityId, propKey, otClassify, baseDataType));
            List<Map<String, Object>> result = (List<Map<String, Object>>) HRMServiceHelper.invokeHRMPService("haos",
                    "IHAOSStructProjectService", "queryStructProConfig",
                    new Object[]{permEntityId, propKey, otClassify, baseDataType});
            getPageCache().put(CACHE_PERM_STRUCT_PROJECT_CONFIG,  SerializationUtils.toJsonString(result));
            return result;
        }
        // Any other show parameter type gives null, which getConfigStructProject treats as no
        // configuration.
        return null;
    }

    /**
     * Returns the base-data entity id behind the field propKey, or null when either input is null
     * or the field is not a base-data field.
     */
    private String getBaseDataType4ListView(String permEntityId, String propKey) {
        if (permEntityId == null || propKey == null) {
            return null;
        }
        ListShowParameter listParameter = (ListShowParameter) getView().getFormShowParameter();
        boolean isF7 = listParameter.isLookUp();

        // 查基础资料实体
        String baseDataType = getBaseDataEntityFromCache(permEntityId, propKey);
        LOGGER.info(String.format("getBaseDataType4ListView find baseDataType: %1$s: ", baseDataType));
        if (baseDataType == null) {
            IDataEntityProperty property;
            if (isF7) {
                // F7弹窗时取父页面的字段
                property = getView().getParentView().getModel().getDataEntityType().getAllFields().get(propKey);
            } else {
                property = getView().getModel().getDataEntityType().getAllFields().get(propKey);
            }
            if (property instanceof BasedataProp) {
                baseDataType = ((BasedataProp) property).getBaseEntityId();
            } else if (property instanceof MulBasedataProp) {
                baseDataType = ((MulBasedataProp) property).getBaseEntityId();
            }
        }
        return baseDataType;
    }

    /**
     * Same resolution as the list variant, except the fallback always reads the parent view, since
     * the report is opened from another form.
     */
    private String getBaseDataType4ReportView(String permEntityId, String propKey) {
        if (permEntityId == null || propKey == null) {
            return null;
        }

        // 查基础资料实体
        String baseDataType = getBaseDataEntityFromCache(permEntityId, propKey);
        if (baseDataType == null) {
            DynamicProperty property = getView().getParentView().getModel().getDataEntityType().getProperty(propKey);
            if (property instanceof BasedataProp) {
                baseDataType = ((BasedataProp) property).getBaseEntityId();
            } else if (property instanceof MulBasedataProp) {
                baseDataType = ((MulBasedataProp) property).getBaseEntityId();
            }
        }
        return baseDataType;
    }

    /**
     * 获取当前用户有权限的结构项目
     */
    private AuthorizedStructResult getPermStructProject() {
        // Returns the cached result when present; otherwise queries hrcs according to the view
        // type and caches the JSON.
        String structProjectResultString = (String) getPageCache().get(CACHE_PERM_STRUCT_PROJECT);
        if (!HRStringUtils.isEmpty(structProjectResultString)) {
            LOGGER.info(String.format("getPermStructProject： %s ", structProjectResultString));
            return (AuthorizedStructResult) SerializationUtils.fromJsonString(structProjectResultString, AuthorizedStructResult.class);
        }
        Long userId = RequestContext.get().getCurrUserId();
        if (getView().getFormShowParameter() instanceof ListShowParameter) {
            ListShowParameter listParameter = (ListShowParameter) getView().getFormShowParameter();
            Boolean isF7 = listParameter.isLookUp();

            String permEntityId = listParameter.getBillFormId();
            // Default permission item for plain lists; F7 lookups replace it with the parent's
            // item.
            String permItemId = "47150e89000000ac";
            if (isF7) {
                permEntityId = getPermEntity();
                permItemId = getPermItem();
            }

            permEntityId = QueryEntityServiceHelper.getDataEntityNumber(permEntityId);
            // The app id comes from the show parameter and is then mapped for the entity by
            // AppIdServiceHelper.getPermAppId.
            String appId = getAppIdWithDealThirdApp(listParameter, permEntityId);
            String propByEntity = (String) HRMServiceHelper.invokeHRMPService("hrcs", "IHRCSBizDataPermissionService",
                    "getOrgTreePermPropCfg", new Object[]{permEntityId});
            LOGGER.info("getPropByEntity entityNumber:{},propKey:{}", permEntityId, propByEntity);
            // A non-empty per-entity property setting from hrcs wins over the custom or supplied
            // prop key.
            String propKey = HRStringUtils.isNotEmpty(propByEntity) ? propByEntity : getPermPropKey(isF7);

            Map<String, Object> inParam = new HashMap<>();
            // The input map carries "needToAllAreasStructProject" only when the all-areas custom
            // flag is true; otherwise it stays empty.
            setIsToAllAreasParam(inParam);

            AuthorizedStructResult permResult;
            // F7 lookups use getUserStructProjectsF7, plain lists use getUserStructProjects, with
            // the same argument order.
            if (isF7) {
                permResult = (AuthorizedStructResult) HRMServiceHelper.invokeHRMPService("hrcs", "IHRCSBizDataPermissionService",
                        "getUserStructProjectsF7", new Object[]{userId, appId, permEntityId, permItemId, propKey, inParam});
            } else {
                permResult = (AuthorizedStructResult) HRMServiceHelper.invokeHRMPService("hrcs", "IHRCSBizDataPermissionService",
                        "getUserStructProjects", new Object[]{userId, appId, permEntityId, permItemId, propKey, inParam});
            }

            String permResultStr = SerializationUtils.toJsonString(permResult);
            getPageCache().put(CACHE_PERM_STRUCT_PROJECT, permResultStr);
            LOGGER.info(String.format("getPermStructProject： %s ", permResultStr));
            return permResult;
        } else if (getView().getFormShowParameter() instanceof ReportShowParameter) {
            ReportShowParameter formShowParameter = (ReportShowParameter) getView().getFormShowParameter();
            String permEntityId = null;
            String permItemId = "47150e89000000ac";
            String propKey = getPropKeySupplier().get();
            permEntityId = "haos_adminorgdetail";
            // The app id is derived from the default entity before the override, and permParams
            // replaces entity, item, app id and prop key together.
            String appId = getAppIdWithDealThirdApp(formShowParameter, permEntityId);
            // 移交权限控制相关参数
            Map<String, String> permParams = (Map<String, String>) formShowParameter.getCustomParam("permParams");
            permEntityId = QueryEntityServiceHelper.getDataEntityNumber(permEntityId);
            if (permParams != null) {
                permEntityId = permParams.get("permEntityId");
                permItemId = permParams.get("permItemId");
                appId = permParams.get("appId");
                propKey = permParams.get("propKey");
            }

            AuthorizedStructResult permResult;

            // Reports pass null instead of the all-areas input map.
            permResult = (AuthorizedStructResult) HRMServiceHelper.invokeHRMPService("hrcs", "IHRCSBizDataPermissionService",
                    "getUserStructProjects", new Object[]{userId, appId, permEntityId, permItemId, propKey, null});


            String permResultStr = SerializationUtils.toJsonString(permResult);
            getPageCache().put(CACHE_PERM_STRUCT_PROJECT, permResultStr);
            LOGGER.info(String.format("getPermStructProject： %s ", permResultStr));
            return permResult;
        }
        return null;
    }

    private void setIsToAllAreasParam(Map<String, Object> inParam) {
        // Missing or non-"true" values leave the map unchanged.
        boolean flag = getBooleanCustomParam("struct_project_is_to_all_areas", false);
        if (flag) {
            inParam.put("needToAllAreasStructProject", Boolean.TRUE);
        }
    }

    @Override
    public QFilter getOtClassifyStructProjectFilter() {
        // Uses the literal 1010 rather than getOtClassify, so overriding getOtClassify does not
        // change this filter.
        return new QFilter("otclassify.id", "=", 1010L);
    }

    @Override
    public QFilter getEnableStructProjectControlFilter() {
        // "true" keeps only enabled projects ("1"); anything else admits both "1" and "0".
        boolean flag = getBooleanCustomParam("struct_project_enable", false);
        QFilter customFilter;
        if (flag) {
            customFilter = new QFilter("enable", "=", "1");
        } else {
            customFilter = new QFilter("enable", "in", new String[]{"1", "0"});
        }
        return customFilter;
    }

    @Override
    public QFilter getIsToAllAreasFilter() {
        // "true" returns null, so getStructProjectAllFilter drops the filter; otherwise only
        // projects with istoallareas '1' match.
        boolean flag = getBooleanCustomParam("struct_project_is_to_all_areas", false);
        QFilter customFilter;
        if (flag) {
            customFilter = null;
        } else {
            customFilter = new QFilter("istoallareas", "=", '1');
        }
        return customFilter;
    }

    @Override
    public QFilter getStructProjectIdFilter() {
        // 从自定义配置内获取结构项目id集合
        String customParam = (String) getView().getFormShowParameter().getCustomParam("struct_project_ids");
        if (customParam != null) {
            LOGGER.info(String.format("getCustomStructProjectControlFilter custom param: %s", customParam));
            QFilter customFilter = null;
            try {
                List<?> value = SerializationUtils.fromJsonStringToList(customParam, Long.class);
                if (value.size() != 0) {
                    customFilter = new QFilter("id", "in", value);
                }
            } catch (Exception ex) {
                LOGGER.error(ex);
                LOGGER.error(String.format("getCustomStructProjectControlFilter error with param: %s", customParam));
            }
            return customFilter;
        }
        return null;
    }

    @Override
    public Supplier<String> getPropKeySupplier() {
        return propKeySupplier;
    }

    @Override
    public void setPropKeySupplier(Supplier<String> propKeySupplier) {
        this.propKeySupplier = propKeySupplier;
    }

    @Override
    public void setGetStructProjectPerm(Supplier<AuthorizedStructResult> structProjectPermSupplier) {
        this.structProjectPermSupplier = structProjectPermSupplier;
    }

    @Override
    public AuthorizedStructResult getGetStructProjectPerm() {
        // Called unconditionally by getStructProjectFilterFromConfigFilter, so the supplier must
        // be set before any filter is built.
        return structProjectPermSupplier.get();
    }

    private void setStructProjectVisible() {
        this.getView().setVisible(isStructProjectVisible(), "flexstructproject");
    }

    protected boolean isStructProjectVisible() {
        // An explicit "struct_project_visible" parameter decides; otherwise the field is shown
        // only when some usable project is neither id 0 nor in
        // TreeTemplateConstants.SYSTEM_STRUCT_PROJECT.
        String customParam = (String) this.getView().getFormShowParameter().getCustomParam("struct_project_visible");
        if (HRStringUtils.isEmpty(customParam)) {
            List<Long> list = this.getStructProjectUsableList();
            Optional<Long> otherStructProjectOpt = list.stream().filter(structProjectId -> structProjectId != 0L).filter((structProjectId) -> {
                return !TreeTemplateConstants.SYSTEM_STRUCT_PROJECT.contains(structProjectId);
            }).findAny();
            return otherStructProjectOpt.isPresent();
        }
        return getBooleanCustomParam("struct_project_visible", false);
    }

    private List<Long> getStructProjectUsableList() {
        HRBaseServiceHelper structProjectHelper = new HRBaseServiceHelper("haos_structproject");
        // Reads every enabled or disabled project with no permission filter, so visibility
        // reflects what exists rather than what the user may pick.
        DynamicObject[] structProjects = structProjectHelper.query("id", new QFilter[]{new QFilter("enable", "in", new String[]{"1", "0"})});

        return Arrays.stream(structProjects).map((structProject) -> {
            return structProject.getLong("id");
        }).collect(Collectors.toList());
    }

    private void setDefaultStructProject() {
        // 表单存在结构项目字段时设置默认值
        if (hasStructProjectControl()) {
            this.getModel().setValue("structproject", this.getStructProject());
            cacheStructProject4perm();
        }
    }

    private DynamicObject getNoControlTempStructProject() {
        // form中不存在字段，返回默认的结构项目信息
        if (this.noControlTempStructProject == null) {
            // Loaded once, in two steps: first the id is confirmed, then the full object is loaded
            // with the shape of hbp_orgtreelist's structproject property.
            DynamicObject idDy = BusinessDataServiceHelper.loadSingle("haos_structproject", "id",
                    new QFilter[]{new QFilter("id", "=", getDefaultFirstStructProjectId())});

            DynamicObjectType dyType = (DynamicObjectType) ((BasedataProp) EntityMetadataCache
                    .getDataEntityType("hbp_orgtreelist").getProperty("structproject")).getComplexType();
            this.noControlTempStructProject = BusinessDataServiceHelper.loadSingle(idDy.get("id"), dyType);
        }
        // Written on every call, so each read also refreshes the page-cache permission id.
        cacheStructProject4perm(noControlTempStructProject.getString("id"));
        return this.noControlTempStructProject;
    }

    /**
     * 获取结构项目
     *
     * @return 结构项目
     */
    private DynamicObject getValidStructProject4Init() {
        if (structProject == null) {
            long defaultFirstStructProjectId = getDefaultFirstStructProjectId();
            // The same filters as the F7 list, so the default is always a project the user could
            // also select, when any exists.
            List<QFilter> structProjectControlFilter = getStructProjectAllFilter();

            // Sorted by number, so the fallback "first" project is the lowest-numbered valid one.
            DynamicObject[] validStructProjects = BusinessDataServiceHelper.load(
                    "haos_structproject", "id", structProjectControlFilter.toArray(new QFilter[0]), "number");

            // The full object is loaded with the form's own field type so it can be set directly
            // into the model.
            DynamicObjectType dyType = (DynamicObjectType) ((BasedataProp) getModel().getProperty("structproject")).getComplexType();

            if (validStructProjects.length != 0) {
                // 存在有效数据时，优先取默认id，否则取过滤后的第一个
                Optional<DynamicObject> validDataHasDefaultOpt = Arrays.stream(validStructProjects)
                        .filter(dy -> dy.getLong("id") == defaultFirstStructProjectId).findAny();

                // Example: valid ids [1005, 1010, 1020] pick 1010, the default; [1005, 1020] pick
                // 1005.
                DynamicObject idDy = validDataHasDefaultOpt.orElseGet(() -> validStructProjects[0]);
                this.structProject = BusinessDataServiceHelper.loadSingle(idDy.get("id"), dyType);
            } else {
                // 无有效数据时，按默认id加载
                this.structProject = BusinessDataServiceHelper.loadSingle(defaultFirstStructProjectId, dyType);
                LOGGER.info(String.format("getValidStructProject4Init has not been gotten valid struct, struct project id: %s", defaultFirstStructProjectId));
            }
            cacheStructProject4perm(structProject.getString("id"));
        }
        return structProject;


    }

    public final boolean hasStructProjectControl() {
        // True exactly when the form model declares a "structproject" property.
        return this.getModel().getProperty("structproject") != null;
    }

    private void markStructProjectInitFinish() {
        this.getPageCache().put(STRUCT_PROJECT_INIT_FINISH, "true");
    }

    public final boolean isStructProjectInitFinish() {
        Object structProjectInitFinish = this.getPageCache().get(STRUCT_PROJECT_INIT_FINISH);
        // Only a cached value parsing as true, case-insensitively, counts as finished.
        return structProjectInitFinish != null && Boolean.parseBoolean(structProjectInitFinish.toString());
    }

    public final boolean getBooleanCustomParam(String paramKey, boolean defaultVal) {
        boolean flag = defaultVal;
        // A missing parameter returns defaultVal; any present value other than "true", ignoring
        // case, yields false.
        String customParam = (String) this.getView().getFormShowParameter().getCustomParam(paramKey);
        if (customParam != null) {
            LOGGER.info(String.format("%s custom param: %s", paramKey, customParam));
            try {
                flag = Boolean.parseBoolean(customParam);
            } catch (Exception ex) {
                LOGGER.error(ex);
                LOGGER.error(String.format("%s custom param error with param: %s", paramKey, customParam));
            }
        }
        return flag;
    }

    private void cacheStructProject4perm() {
        List<String> list = new ArrayList<>();
        // getStructProject may itself write this key first; the value written here is the last
        // one.
        list.add(getStructProject().getString("id"));
        getView().getPageCache()
                .put("tree_perm_structprojectids", SerializationUtils.toJsonString(list));
    }
    private void cacheStructProject4perm(String id) {
        List<String> list = new ArrayList<>();
        list.add(id);
        // Stores a one-element JSON array of the id under the same key the no-argument variant
        // uses.
        getView().getPageCache()
                .put("tree_perm_structprojectids", SerializationUtils.toJsonString(list));
    }

    private String getAppIdWithDealThirdApp(FormShowParameter showParameter, String entityNumber) {
        // Resolves the permission app id for the entity from the app id carried by the show
        // parameter.
        String entryAppId = HRPermUtil.getAppIdFromShowParam(showParameter);
        return AppIdServiceHelper.getPermAppId(entryAppId, entityNumber);
    }


    @Override
    public IFormView getView() {
        if (formView == null) {
            throw new KDBizException("form view is null, please check your code.");
        }
        return formView;
    }

    /**
     * 获取权限校验实体标识
     */
    private String getPermEntity() {
        // The "customHREntityNumber" parameter overrides the F7 parent form's entity.
        String customEntityNumber = (String) getView().getFormShowParameter().getCustomParam("customHREntityNumber");
        if (HRStringUtils.isNotEmpty(customEntityNumber)) {
            return customEntityNumber;
        }
        return HRPermUtil.getF7ParentEntityId(getView());
    }

    private String getPermPropKey(Boolean isF7) {
        // "custom_parent_f7_prop" is honoured only in F7 mode; other cases fall back to the
        // supplier.
        String propKey = (String) getView().getFormShowParameter().getCustomParam("custom_parent_f7_prop");
        if (isF7 && HRStringUtils.isNotEmpty(propKey)) {
            return propKey;
        }
        return getPropKeySupplier().get();
    }

    /**
     * 获取权限校验项
     */
    private String getPermItem() {
        // The "customHRPermItemId" parameter overrides the F7 parent form's permission item.
        String customPermItemId = (String) getView().getFormShowParameter().getCustomParam("customHRPermItemId");
        if (HRStringUtils.isNotEmpty(customPermItemId)) {
            return customPermItemId;
        }
        return HRPermUtil.getF7ParentPermItemId(getView());
    }

    /**
     * 分类，子类可重写
     */
    protected long getOtClassify() {
        // Passed to the haos configuration query; subclasses may override it.
        return 1010L;
    }

    /**
     * Returns the base-data entity id of propKey on entity entityName, or null when the metadata
     * lookup throws or the field is not a base-data field.
     */
    private String getBaseDataEntityFromCache(String entityName, String propKey) {
        MainEntityType dataEntityType = null;
        try {
            dataEntityType = MetadataServiceHelper.getDataEntityType(entityName);
        } catch (Exception e) {
            LOGGER.error(e);
            LOGGER.error(String.format("getBaseDataEntityFromCache not found valid entity: %s", entityName));
            return null;
        }

        IDataEntityProperty property = dataEntityType.getAllFields().get(propKey);
        if (property instanceof BasedataProp) {
            return ((BasedataProp) property).getBaseEntityId();
        } else if (property instanceof MulBasedataProp) {
            return ((MulBasedataProp) property).getBaseEntityId();
        } else {
            return null;
        }
    }
}
