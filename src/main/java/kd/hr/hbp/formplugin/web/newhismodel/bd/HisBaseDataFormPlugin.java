/*
 * Controls edit pages for history-model base data, where each record has a current row plus
 * version rows tied to master data through boid and masterid. After binding, it looks up the
 * master data's create organization, caches that organization's share and update control-strategy
 * maps in the page cache, and unlocks key fields when the page edits personalized version data.
 * propertyChanged later reads the cached update map when the effective date changes. Item clicks
 * and operations are blocked when the create organization differs from the use organization.
 * Organization ids and a personalization flag are passed to operations as option variables, and
 * the save button is hidden after a successful personalized save.
 */
package kd.hr.hbp.formplugin.web.newhismodel.bd;

import com.google.common.collect.Maps;

import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IPageCache;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.bdctrl.BdCtrlStrtgyUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.hr.hbp.business.domain.repository.HisCommonEntityRepository;
import kd.hr.hbp.business.domain.service.impl.newhismodel.HisCommonService;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.cache.HRPageCache;
import kd.hr.hbp.common.constants.newhismodel.EnumEntityTpl;
import kd.hr.hbp.common.constants.newhismodel.HisLineTimeTplConstants;
import kd.hr.hbp.common.constants.newhismodel.HisSysConstants;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.hr.hbp.formplugin.web.util.newhismodel.HisModelEditBtnGenTool;
import kd.hr.hbp.formplugin.web.util.newhismodel.HisNewDataPageFieldsHandler;

public class HisBaseDataFormPlugin extends HRDataBaseEdit implements HisLineTimeTplConstants, HisSysConstants {

    private static final Log LOGGER = LogFactory.getLog(HisBaseDataFormPlugin.class);
    private static final String CREATEORG = "createorg";
    private static final String USEORGID = "useorgId";

    private static final String ISPERSONALIZEDATA = "isPersonalizeData";

    /**
     * Operation keys for the timeline model that get the create-org check and option variables in
     * beforeDoOperation; any other key except save returns early there.
     */
    private final Set<String> hisLineOpKeys = Stream.of("confirmchange", "confirmchangenoaudit").collect(Collectors.toSet());

    /**
     * Operation keys for the non-timeline model that go through the same check path in
     * beforeDoOperation.
     */
    private final Set<String> hisNoneLineOpKeys = Stream.of("changesave", "auditconfirmchange").collect(Collectors.toSet());

    /**
     * Page cache key under which handlePersonalChangeForm stores the share map as JSON.
     */
    private final String SHARE_MAP = "mapShare";

    /**
     * Page cache key for the update map as JSON; propertyChanged reads it back to handle
     * personalized fields when the effective date changes.
     */
    private final String UPDATE_MAP = "mapUpdate";

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        String fromPage = (String) this.getView().getFormShowParameter().getCustomParam("fromPage");
        Boolean isPersonalizeData = (Boolean) this.getView().getFormShowParameter().getCustomParam(ISPERSONALIZEDATA);
        // The null test guards the unboxing, so the save button is only generated when the flag is
        // explicitly true and the page was opened neither from a history action nor from revise.
        if (isPersonalizeData != null && (isPersonalizeData && !HRStringUtils.equals("fromHisAction", fromPage) && !"revise".equals(fromPage))) {
            // 个性化数据，且不是从历史操作或修订打开时，生成保存按钮
            HisModelEditBtnGenTool.createBdBillEditSaveBtn(this.getView());
        }
        // Runs on every bind, after the button decision, so the control-strategy maps are
        // refreshed in the page cache each time data is bound.
        handlePersonalChangeForm();
    }

    @Override
    @ExcludeFromJacocoGeneratedReport
    public void propertyChanged(PropertyChangedArgs args) {
        // 非时间轴模型不处理生效日期变更
        if (!isHisLine()) {
            return;
        }
        String propKey = args.getProperty().getName();
        // 获取his_action参数
        String action = (String) this.getView().getFormShowParameter().getCustomParam("his_action");
        if (HRStringUtils.equals(propKey, "bsed")
                && (HRStringUtils.equals(action, "open_insert_data_page")
                    || HRStringUtils.equals(action, "open_copy_his_data_page")
                    || HRStringUtils.equals(action, "open_insert_new_data_page"))) {
            // Only pages opened with the string "true" in this show parameter react to
            // effective-date changes; a Boolean true here does not match.
            String isPersonalizeSaveData = (String) this.getView().getFormShowParameter().getCustomParam("isPersonalizeSaveData");
            if (!HRStringUtils.equals(isPersonalizeSaveData, "true")) {
                return;
            }

            HRPageCache pageCache = new HRPageCache(getPageCache());
            // This holds whatever handlePersonalChangeForm last cached; when that method returned
            // early because boid was 0, nothing was stored under this key.
            Map<String, Boolean> updateMap = pageCache.get(UPDATE_MAP, Map.class);
            // Only the first change-set entry is used; clearing the date yields null and nothing
            // is recalculated.
            Date newStartDate = (Date) args.getChangeSet()[0].getNewValue();
            if (newStartDate == null) {
                return;
            }
            HisNewDataPageFieldsHandler.getInstance().handlePersonalizedFieldsForChangeBsed(getModel(), getView(), newStartDate, updateMap);
        }
    }

    /**
     * 根据主数据创建组织的管控策略获取共享、更新信息并存入缓存；版本数据时在缓存参数中标记个性化保存，
     * 并按页面打开方式处理个性化数据的编辑状态
     */
    private void handlePersonalChangeForm() {
        if (isHisLine()) {
            Object id = this.getModel().getValue("id");
            Object masterId = this.getModel().getValue("masterid");
            // 没有boid不作处理
            Long boid = (Long) this.getModel().getValue("boid");
            // A boid of 0 means the record has no business object yet, so no strategy maps are
            // cached and no edit state is adjusted.
            if (boid == 0) {
                return;
            }
            Map<String, Boolean> mapShare = Maps.newHashMapWithExpectedSize(16);
            Map<String, Boolean> mapUpdate = Maps.newHashMapWithExpectedSize(16);
            Long masterCurrentDyOrgId = getMasterCurrentDyOrgId();
            // Both maps are filled as out-parameters from the control strategy of the entity and
            // the master's create organization; an organization id of 0 comes back when the master
            // has none.
            BdCtrlStrtgyUtils.getShareInfoFromBdCtrlStrtgy(this.getModel().getDataEntityType().getName(),
                    masterCurrentDyOrgId, mapShare, mapUpdate);
            // Stored as JSON strings because the page cache keeps strings; HRPageCache
            // deserializes them back into maps when read.
            getPageCache().put(SHARE_MAP, SerializationUtils.toJsonString(mapShare));
            getPageCache().put(UPDATE_MAP, SerializationUtils.toJsonString(mapUpdate));
            // 有id、有masterId、且不相同是版本数据
            if (!Objects.equals(id, 0L) && !Objects.equals(masterId, 0L) && !Objects.equals(id, masterId)) {
                HRPageCache pageCache = new HRPageCache(getPageCache());
                Map<String, Object> customParamMap = pageCache.get("customParamMap", Map.class);
                if (customParamMap == null) {
                    customParamMap = new HashMap<>(16);
                }
                customParamMap.put("isPersonalizeSaveData", "true");
                // The map is written back because it may have been newly created above, and any
                // existing entries are kept.
                pageCache.put("customParamMap", customParamMap);
            }
            // 获取his_action参数
            String action = (String) this.getView().getFormShowParameter().getCustomParam("his_action");
            String fromPage = (String) this.getView().getFormShowParameter().getCustomParam("fromPage");
            // 版本修改页面：打开、修改、插入、复制记录或修订
            if (isHisLineVersionChangePage(action, fromPage)) {
                handlePersonalizeDataChangePage();
            } else if (HRStringUtils.equals(action, "open_insert_new_data_page")) {
                Object isPersonalizeSaveData = this.getView().getFormShowParameter().getCustomParam("isPersonalizeSaveData");
                if (!HRStringUtils.equals((String) isPersonalizeSaveData, "true")) {
                    return;
                }
                
                
                // Personalized fields are only adjusted when the strategy returned at least one
                // share or update entry.
                if (!mapShare.isEmpty() || !mapUpdate.isEmpty()) {
                    HisNewDataPageFieldsHandler.getInstance().handlePersonalizedFields(getModel(), getView(),
                            mapShare, mapUpdate);
                }
            }
        } else {
            String fromPage = (String) this.getView().getFormShowParameter().getCustomParam("fromPage");
            // 从非时间轴模型的变更打开的数据
            Object isChangeFromNonLineParam = this.getView().getFormShowParameter().getCustomParam("isChange");
            // For the non-timeline model, both a change opened with isChange true and a revise
            // page lead to the same edit-state handling.
            if (Objects.nonNull(isChangeFromNonLineParam) && (Boolean) isChangeFromNonLineParam) {
                handlePersonalizeDataChangePage();
            } else if ("revise".equals(fromPage)) { // 修订打开的页面
                handlePersonalizeDataChangePage();
            }
        }
    }

    /**
     * 是否是时间轴模型中数据的版本修改页面：打开、修改、插入、复制记录或修订
     *
     * @param action   当前页面的打开方式标识
     * @param fromPage 当前页面的打开来源标识
     * @return 是否是版本修改页面
     */
    private boolean isHisLineVersionChangePage(String action, String fromPage) {
        // Any one of these four actions qualifies, and a revise source qualifies whatever the
        // action is.
        return HRStringUtils.equals(action, "open_data_page")
                || HRStringUtils.equals(action, "modify_data_page")
                || HRStringUtils.equals(action, "open_insert_data_page")
                || HRStringUtils.equals(action, "open_copy_his_data_page")
                || HRStringUtils.equals(fromPage, "revise");
    }

    /**
     * 个性化数据修改页面的界面控制：
     * 1. 校验是否需要保存个性化数据
     * 2. 根据主数据创建组织的管控策略设置字段可见性
     * 3. 设置生效日期、失效日期、变更说明为可编辑状态
     */
    @ExcludeFromJacocoGeneratedReport
    private void handlePersonalizeDataChangePage() {
        Object isPersonalizeSaveData = this.getView().getFormShowParameter().getCustomParam("isPersonalizeSaveData");
        // 无个性化数据保存需求时终止流程
        if (isPersonalizeSaveData instanceof String) {
            if (!HRStringUtils.equals((String) isPersonalizeSaveData, "true")) {
                return;
            }
        } else {
            if (!(isPersonalizeSaveData instanceof Boolean)) {
                return;
            }
            if (!((Boolean) isPersonalizeSaveData)) {
                return;
            }
        }

        // 获取主数据的创建组织ID
        String billFormId = this.getModel().getDataEntityType().getName();
        Long masterCurrentDyOrgId = getMasterCurrentDyOrgId();
        // 根据组织的管控策略配置表单字段
        BdCtrlStrtgyUtils.setVisibleByBdCtrlStrtgy(billFormId, masterCurrentDyOrgId, this.getView(), OperationStatus.EDIT);
        // 设置关键字段为可编辑状态
        this.getView().setEnable(Boolean.TRUE, "bsed", "bsled", "changedescription");
        // Clears the dirty flag so the setup above does not make the freshly opened page count as
        // modified.
        this.getModel().setDataChanged(false);
    }

    /**
     * 获取历史基础资料对应的主数据的创建组织
     *
     * @return 主数据的创建组织id，没有时为0
     */
    private Long getMasterCurrentDyOrgId() {
        String billFormId = this.getModel().getDataEntityType().getName();
        // The master-id property name differs per entity, so it is looked up from the form id
        // rather than fixed.
        String masteridPropName = BaseDataServiceHelper.getMasterIdPropName(billFormId);
        HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper(billFormId);
        Long boid = (Long) this.getModel().getValue("boid");
        // Loads the current row by boid with all fields, then the master record by that row's
        // master id, from cache, to reach its createOrg.
        DynamicObject personalCurDy = HisCommonEntityRepository.getAllFieldsDy(hrBaseServiceHelper, boid);
        DynamicObject originalData = BusinessDataServiceHelper.loadSingleFromCache(personalCurDy.getLong(masteridPropName), billFormId);
        if (originalData != null && originalData.getDynamicObject("createOrg") != null) {
            DynamicObject org = originalData.getDynamicObject("createOrg");
            return org.getLong("id");
        }
        return 0L;
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        // Lowercased so the comparisons below match whatever case the button's operation key uses.
        String operationKey = evt.getOperationKey().toLowerCase();

        // The use organization from the show parameters takes priority; the model's useOrg is only
        // a fallback when that parameter is absent.
        String useOrgID = (String) this.getView().getFormShowParameter().getCustomParam(USEORGID);
        DynamicObject createorg = (DynamicObject) this.getModel().getValue(CREATEORG);
        // 如果创建组织为空，则不处理
        if (null == createorg) {
            // Without a create organization, no organization check runs and no parameters are
            // cached.
            return;
        }

        if (null == useOrgID && null != this.getView().getModel().getValue("useOrg")) {
            useOrgID = ((DynamicObject) this.getView().getModel().getValue("useOrg")).getPkValue().toString();
        }
        String createorgId = String.valueOf(createorg.getPkValue());

        // History viewing only records the organizations in the cached custom parameters and is
        // never blocked.
        if (HRStringUtils.equals(operationKey, "showhisversion") || HRStringUtils.equals(operationKey, "hisinfo")) {
            setParams(useOrgID, createorgId);
        } else {

            // 修订操作校验组织一致性
            if (HRStringUtils.equals("revise", operationKey) && !createorgId.equals(useOrgID)) {
                this.getView().showTipNotification(ResManager.loadKDString("不允许修订非本组织创建的数据。", "HisBaseDataFormPlugin_4", "hrmp-hbp-formplugin", new Object[0]));
                evt.setCancel(true);
            }
            // 时间轴
            if (isHisLine()) {
                // 禁用、插入数据按钮校验创建组织
                switch (operationKey) {
                    case "his_disable":
                        if (!createorgId.equals(useOrgID)) {
                            this.getView().showTipNotification(ResManager.loadKDString("当前组织不是基础数据的创建组织，禁用失败。", "HisBaseDataFormPlugin_0", "hrmp-hbp-formplugin", new Object[0]));
                            evt.setCancel(true);
                        }
                        break;
                    case "insertdata_his":
                        if (!createorgId.equals(useOrgID)) {
                            this.getView().showTipNotification(ResManager.loadKDString("不允许变更非本组织创建的数据。", "HisBaseDataFormPlugin_1", "hrmp-hbp-formplugin", new Object[0]));
                            evt.setCancel(true);
                        }
                        break;
                    default:
                        break;
                }
            } else {
                if (HRStringUtils.equals("change", operationKey) && !createorgId.equals(useOrgID)) {
                    this.getView().showTipNotification(ResManager.loadKDString("不允许变更非本组织创建的数据。", "HisBaseDataFormPlugin_1", "hrmp-hbp-formplugin", new Object[0]));
                    evt.setCancel(true);
                }
            }
        }
    }

    /**
     * 判断实体是否时间轴模板
     *
     * @return boolean
     */
    private boolean isHisLine() {
        // entityInhRelation returns the template number the entity inherits from, which is
        // compared with the timeline template's number.
        String entityType = HisCommonService.getInstance().entityInhRelation(this.getModel().getDataEntityType().getName());
        return EnumEntityTpl.LINETIMESEQ_TPL.getNumber().equals(entityType);
    }

    /**
     * 设置参数到页面缓存的customParamMap中
     *
     * @param useOrgID    使用组织id
     * @param createorgId 创建组织id
     */
    private void setParams(String useOrgID, String createorgId) {
        HRPageCache pageCache = new HRPageCache(getPageCache());
        // Merges into any existing customParamMap so entries written elsewhere, such as
        // isPersonalizeSaveData, are kept.
        Map<String, Object> customParamMap = pageCache.get("customParamMap", Map.class);
        if (customParamMap == null) {
            customParamMap = Maps.newHashMapWithExpectedSize(16);
        }
        Object isPersonalizeData = this.getView().getFormShowParameter().getCustomParam(ISPERSONALIZEDATA);

        customParamMap.put(USEORGID, useOrgID);
        customParamMap.put(CREATEORG, createorgId);
        customParamMap.put(ISPERSONALIZEDATA, isPersonalizeData);
        pageCache.put("customParamMap", customParamMap);
    }

    /***
     * 数据操作前校验：修订、变更
     * @param args 参数
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        FormOperate operate = (FormOperate) args.getSource();
        Object isPersonalizeData = this.getView().getFormShowParameter().getCustomParam(ISPERSONALIZEDATA);
        if (isHisLine()) {
            // Save on the timeline model only sets the personalization flag and returns, skipping
            // the organization check.
            if (HRStringUtils.equals(operate.getOperateKey(), "save")) {
                setOpParam(operate, isPersonalizeData);
                return;
            }

            if (!hisLineOpKeys.contains(operate.getOperateKey())) {
                return;
            }

            DynamicObject createorg = (DynamicObject) this.getModel().getValue(CREATEORG);
            if (createorg != null) {
                String createorgId = String.valueOf(createorg.getPkValue());
                // Confirm-change operations receive the create organization id as an option
                // variable before the shared checks below.
                operate.getOption().setVariableValue(CREATEORG, createorgId);
            }

        } else {
            if (!hisNoneLineOpKeys.contains(operate.getOperateKey())) {
                return;
            }
        }
        // 复制打开的页面首次操作时清空序列信息
        restoreBitIndexOnCopyOperation();
        String useOrgID = (String) this.getView().getFormShowParameter().getCustomParam(USEORGID);

        DynamicObject createorg = (DynamicObject) this.getModel().getValue(CREATEORG);
        if (null == useOrgID && null != this.getModel().getValue("useOrg")) {
            useOrgID = ((DynamicObject) this.getModel().getValue("useOrg")).getPkValue().toString();
        }
        // The check is skipped when the use organization is empty, whereas beforeItemClick blocks
        // in that case.
        if (null != createorg && HRStringUtils.isNotEmpty(useOrgID)) {
            String createorgId = String.valueOf(createorg.getPkValue());
            if (!createorgId.equals(useOrgID)) {
                // The message depends on the key: changesave gets the revise wording, every other
                // key reaching here gets the change wording; both show a tip and set the cancel
                // message.
                if (HRStringUtils.equals(operate.getOperateKey(), "changesave")) {
                    this.getView().showTipNotification(ResManager.loadKDString("不允许修订非本组织创建的数据。", "HisBaseDataFormPlugin_2", "hrmp-hbp-formplugin", new Object[0]));
                    args.cancel = true;
                    args.setCancelMessage(ResManager.loadKDString("不允许修订非本组织创建的数据。", "HisBaseDataFormPlugin_2", "hrmp-hbp-formplugin", new Object[0]));
                    return;
                } else {
                    this.getView().showTipNotification(ResManager.loadKDString("不允许变更非本组织创建的数据。", "HisBaseDataFormPlugin_1", "hrmp-hbp-formplugin", new Object[0]));
                    args.cancel = true;
                    args.setCancelMessage(ResManager.loadKDString("不允许变更非本组织创建的数据。", "HisBaseDataFormPlugin_1", "hrmp-hbp-formplugin", new Object[0]));
                    return;
                }
            }
        }

        // Passes the resolved use organization and the personalization flag to the operation
        // before the base class handler runs.
        operate.getOption().setVariableValue("useOrgID", useOrgID);
        setOpParam(operate, isPersonalizeData);
        super.beforeDoOperation(args);
    }

    private void setOpParam(FormOperate operate, Object isPersonalizeData) {
        Boolean isCurrentVersion = (Boolean) this.getModel().getValue("iscurrentversion");
        String fromPage = (String) this.getView().getFormShowParameter().getCustomParam("fromPage");
        // The flag is "1" only for the current version of personalized data not opened from
        // revise; for example, a current version with isPersonalizeData true on a revise page gets
        // "0".
        if (isCurrentVersion == Boolean.TRUE && null != isPersonalizeData
                && (Boolean) isPersonalizeData && !"revise".equals(fromPage)) {
            operate.getOption().setVariableValue(ISPERSONALIZEDATA, "1");
        } else {
            operate.getOption().setVariableValue(ISPERSONALIZEDATA, "0");
        }
    }

    /**
     * 复制打开的页面首次操作时，清空bitindex、sourcedata、srcindex。
     */
    @ExcludeFromJacocoGeneratedReport
    private void restoreBitIndexOnCopyOperation() {
        Object param = this.getView().getFormShowParameter().getCustomParam("iscopy");
        boolean isCopy = false;
        // Only a Boolean true counts as a copy; a missing or string parameter leaves isCopy false.
        if (param instanceof Boolean) {
            isCopy = (Boolean) param;
        }
        IPageCache pageCache = this.getPageCache();
        String wasSave = pageCache.get("bd_was_save");
        // The bd_was_save marker makes the clearing happen once per page, so later operations keep
        // the values set by the first save.
        if (isCopy && !Boolean.parseBoolean(wasSave)) {
            pageCache.put("bd_was_save", Boolean.TRUE.toString());
            this.getModel().setValue("bitindex", null);
            this.getModel().setValue("sourcedata", null);
            this.getModel().setValue("srcindex", null);
        }
    }

    /***
     * 保存成功后，如果是个性化数据，隐藏保存按钮
     * @param args 参数
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        // Only a successful save hides the button, which afterBindData may have generated for
        // personalized data.
        if ("save".equals(operateKey) && args.getOperationResult().isSuccess()) {
            Object isPersonalizeData = this.getView().getFormShowParameter().getCustomParam(ISPERSONALIZEDATA);
            if (Objects.nonNull(isPersonalizeData) && (Boolean) isPersonalizeData) {
                this.getView().setVisible(Boolean.FALSE, "bar_save");
            }
        }
    }

}
