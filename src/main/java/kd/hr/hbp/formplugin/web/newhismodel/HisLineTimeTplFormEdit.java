/*
 * Backs the edit page of a time-line history record and drives it through the platform form
 * events, from open and bind to operations and the callbacks of child windows. Pages opened to
 * insert or copy a version are first filled from a stored record, and the bound page then has its
 * number, bill status and toolbar set from the custom parameters "his_action" and "fromPage". The
 * page cache carries state between events, such as pageStatus, needAudit, openrevise,
 * hisCurrentNumberCode, currentDataEffDate, hasRight and hisReviseConfirm. beforeDoOperation runs
 * the checks and copies these values onto the operation options, and afterDoOperation switches
 * button bars, titles and attachment state once an operation succeeds.
 */
package kd.hr.hbp.formplugin.web.newhismodel;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.IBillView;
import kd.bos.bill.OperationStatus;
import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.coderule.service.cache.CodeRuleCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.SaveAndNew;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.SubEntryProp;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operate.FormOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.StringUtils;
import kd.hr.hbp.business.application.impl.common.HRLongValueParseService;
import kd.hr.hbp.business.domain.repository.HisCommonEntityRepository;
import kd.hr.hbp.business.domain.repository.HisLineTimeDao;
import kd.hr.hbp.business.domain.service.attachment.HisAttachmentFiledService;
import kd.hr.hbp.business.domain.service.impl.newhismodel.HisCommonService;
import kd.hr.hbp.business.domain.service.impl.newhismodel.hisversion.HisVersionReviseService;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.business.util.HRBaseDataConfigUtil;
import kd.hr.hbp.common.cache.HRPageCache;
import kd.hr.hbp.common.constants.newhismodel.EnumHisDataVersionStatus;
import kd.hr.hbp.common.constants.newhismodel.EnumHisVersionSource;
import kd.hr.hbp.common.constants.newhismodel.EventOperateEnums;
import kd.hr.hbp.common.constants.newhismodel.HisLineTimeTplConstants;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.hr.hbp.formplugin.web.newhismodel.pluginservice.impl.HisCommonEditPluginService;
import kd.hr.hbp.formplugin.web.newhismodel.pluginservice.impl.HisLineTimeChangeTitleService;
import kd.hr.hbp.formplugin.web.util.newhismodel.HisAttachmentTool;
import kd.hr.hbp.formplugin.web.util.newhismodel.HisDisableTool;
import kd.hr.hbp.formplugin.web.util.newhismodel.HisLineChangeValidator;
import kd.hr.hbp.formplugin.web.util.newhismodel.HisModelEditBtnGenTool;
import kd.hr.hbp.formplugin.web.util.newhismodel.HisModelEditBuTool;
import kd.hr.hbp.formplugin.web.util.newhismodel.HisNewDataPageFieldsHandler;
import kd.hr.hbp.formplugin.web.util.newhismodel.HisShowFormHandler;

import org.apache.commons.lang3.ObjectUtils;

/**
 * 变更历史记录界面插件模板基类
 */
public class HisLineTimeTplFormEdit extends HRDataBaseEdit implements HisLineTimeTplConstants, UploadListener {
    /**
     * Written to only once, when dataDeleteValidate finds boid held as an Integer rather than a
     * Long.
     */
    private static final Log LOGGER = LogFactory.getLog(HisLineTimeTplFormEdit.class);

    /**
     * super runs first, and then this plugin registers itself as upload listener on the page's
     * attachment panels so that their remove events reach remove below.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        HisAttachmentTool.registerAttachments(this.getView(), this);
    }


    /**
     * Removal is first passed to the attachment tool. When the page cache holds
     * "changeAttachments", the key of the panel that fired the event goes into the JSON set
     * "attachDeleteFlag", so several removals on one panel leave a single entry. The revise-side
     * removal runs last whatever the cache held.
     */
    @ExcludeFromJacocoGeneratedReport
    @Override
    public void remove(UploadEvent evt) {
        HisAttachmentTool.remove(evt, this.getView(), this.getModel());
        String changeAttachmentStr = getPageCache().get("changeAttachments");
        if (HRStringUtils.isNotEmpty(changeAttachmentStr)) {
            String attachDeleteFlagStr = getPageCache().get("attachDeleteFlag");
            Set<String> attachDeleteFlag;
            if (attachDeleteFlagStr != null) {
                // The cached JSON is read back as a raw Set, and its elements are panel keys
                // written by the put below.
                attachDeleteFlag = SerializationUtils.fromJsonString(attachDeleteFlagStr, Set.class);
            } else {
                attachDeleteFlag = Sets.newHashSetWithExpectedSize(16);
            }
            // The callback key of the upload event is the key of the panel control, so this lookup
            // returns that panel.
            AttachmentPanel attachmentpanel = (AttachmentPanel) this.getControl(evt.getCallbackKey());
            attachDeleteFlag.add(attachmentpanel.getKey());
            getPageCache().put("attachDeleteFlag", SerializationUtils.toJsonString(attachDeleteFlag));
        }
        HisAttachmentTool.removeFromRevise(evt, this.getView(), this.getModel());
    }

    /**
     * setNewData runs after super so that it can overwrite the defaults the base class has just
     * created.
     */
    @Override
    public void afterCreateNewData(EventObject event) {
        super.afterCreateNewData(event);
        setNewData();
    }

    /**
     * Version pages opened with fromPage "openVersionPage" return before the slide-out setup.
     * Every other page hands its client proxy to ReviseRecordEdit.setSlideBill.
     */
    @Override
    public void beforeBindData(EventObject evt) {
        super.beforeBindData(evt);
        String fromPage = this.getFromPage();
        if (HRStringUtils.equals("openVersionPage", fromPage)) {
            return;
        }
        //设置滑出层
        IClientViewProxy proxy = (IClientViewProxy) this.getView().getService(IClientViewProxy.class);
        ReviseRecordEdit.setSlideBill(proxy);
    }

    /**
     * Makes the page read-only by switching the bill status to AUDIT in two cases. Without
     * fromPage, this happens when the service says the data needs no edit, the entity declares a
     * bill status field and the page was opened in EDIT. With fromPage "fromHisAction", it happens
     * when datastatus is not the temporary change status.
     */
    @Override
    public void afterLoadData(EventObject event) {
        super.afterLoadData(event);
        String fromPage = this.getFromPage();

        if (fromPage == null) {
            // The service decides from the page cache and the model, so the result depends on what
            // earlier events have cached.
            boolean needEdit = kd.hr.hbp.formplugin.web.newhismodel.pluginservice.impl.HisLineTimeTplFormEditService.getInstance().needEdit(getView().getPageCache(), getModel());
            if (!needEdit) {
                //设置单据状态，只读
                String statusField = ((BasedataEntityType) this.getModel().getDataEntityType()).getBillStatus();
                if (HRStringUtils.isNotEmpty(statusField) && this.getView().getFormShowParameter().getStatus() == OperationStatus.EDIT) {
                    ((BillShowParameter) this.getView().getFormShowParameter()).setBillStatus(BillOperationStatus.AUDIT);
                }
            }
        } else if (HRStringUtils.equals("fromHisAction", fromPage)) {
            String dataStatus = (String) this.getModel().getValue("datastatus");
            boolean isTemp = HRStringUtils.equals(dataStatus, EventOperateEnums.CHANGE_BEFORE_STATUS_TEMP.getValue());
            if (!isTemp) {
                //设置单据状态，只读
                ((BillShowParameter) this.getView().getFormShowParameter()).setBillStatus(BillOperationStatus.AUDIT);
            }
        }
    }

    /**
     * The order matters. The number is set first, then attachments, and then handlePageStatus
     * writes pageStatus, needAudit and openrevise into the cache for later events. BU and revise
     * field states follow, then the custom parameters are cached and the title is set. Clearing
     * the changed flag last keeps these programmatic writes from counting as user edits when the
     * page is closed.
     */
    @Override
    public void afterBindData(EventObject event) {
        super.afterBindData(event);
        // 设置自动编号
        setNumberField();
        //附件前端处理
        HisAttachmentTool.newPageProcessAttachments(this.getView());
        //处理单据状态和显示字段
        this.handlePageStatus();
        //设置BU字段的可编辑性
        HisModelEditBuTool.setBuFieldsEnable(this.getView(), this.getModel());
        //版本修订界面字段置灰
        HisModelEditBuTool.setReviseFieldsEnable(this.getView(), this.getModel());
        this.putCustomParamsToPageCache();
        HisLineTimeChangeTitleService.getInstance().setHisModelTitle(getView(), null, getModel(), false);
        this.getModel().setDataChanged(false);
    }

    /**
     * 历史模型页面 设置自动编号
     */
    @ExcludeFromJacocoGeneratedReport
    private void setNumberField() {
        // Runs only for the insert, insert-new and copy actions, and only when the entity has at
        // least one code rule. The stored number of the business object with id boid is read from
        // the database and written into the number property. When the first rule is not
        // modifiable, the number is also cached as hisCurrentNumberCode, and beforeSaveDo and
        // processCommonSaveOp read it back from there.
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String action = (String) customParams.get("his_action");
        if (HRStringUtils.equals(action, "open_insert_data_page")
                || HRStringUtils.equals(action, "open_insert_new_data_page")
                || HRStringUtils.equals(action, "open_copy_his_data_page")) {
            String entityId = getModel().getDataEntityType().getName();

            // Code rules are looked up by entity name. Only the first rule in the returned list is
            // consulted below.
            List<CodeRuleInfo> allCodeRule = CodeRuleCache.getAllCodeRuleByEntity(entityId);
            if (null != allCodeRule && !allCodeRule.isEmpty()) {
                String codeField = ((BasedataEntityType) this.getModel().getDataEntityType()).getNumberProperty();
                Long boId = HRLongValueParseService.getInstance().getLongValueFromMap(customParams, "boid");
                // 从库中查询
                HRBaseServiceHelper helper = new HRBaseServiceHelper(entityId);
                // Queries the original stored row of the business object and reads only its number
                // property.
                DynamicObject currentBo = helper.queryOriginalOne(codeField, new QFilter("id", "=", boId));
                String currentNumber = currentBo.getString(codeField);
                Boolean isModifiable = allCodeRule.get(0).getIsModifiable();
                // A null modifiable flag is treated the same as false, so the number is locked in
                // the cache in both cases.
                if (isModifiable == null || !allCodeRule.get(0).getIsModifiable()) {
                    getPageCache().put("hisCurrentNumberCode", currentNumber);
                }
                // When the entity declares no number property, nothing is written to the model,
                // though the number may still have been cached above.
                if (StringUtils.isNotEmpty(codeField)) {
                    getModel().setValue(codeField, currentNumber);
                }
            }
        }
    }


    /**
     * 当打开插入数据界面时，根据currentDataId查询出数据填充
     */
    private void setNewData() {
        // Works in two phases. For the insert and copy actions, the record named by currentDataId
        // is loaded and copied into the model, except for the fields listed in the JSON parameter
        // "fromCopyHis". For the insert-new and copy actions, boid and the related flags then come
        // from the show parameters. The copy action therefore runs both phases, insert runs only
        // the first, and insert-new runs only the second.
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String action = (String) customParams.get("his_action");
        if (HRStringUtils.equals(action, "open_insert_data_page")
                || HRStringUtils.equals(action, "open_copy_his_data_page")) {
            Object currentDataId = customParams.get("currentDataId");
            //从库中查询
            DynamicObject dataDy = HisCommonEntityRepository.queryHisLineDy(getModel().getDataEntity().getDataEntityType().getName(), currentDataId);
            if (dataDy != null) {
                // With no "fromCopyHis" parameter, nothing is ignored beyond the system fields
                // that setAllField always skips.
                Set<String> ignoreFields = Collections.emptySet();
                String ignoreFieldStr = (String) customParams.get("fromCopyHis");
                if (HRStringUtils.isNotEmpty(ignoreFieldStr)) {
                    ignoreFields = SerializationUtils.fromJsonString(ignoreFieldStr, Set.class);
                }
                setAllField(dataDy, ignoreFields);
                // The copied record may have been the current version, but the new record always
                // starts as a non-current one.
                getModel().setValue("iscurrentversion", Boolean.FALSE);
                Date effStartDate = dataDy.getDate("bsed");
                if (effStartDate != null) {
                    String date = HRDateTimeUtils.format(effStartDate, "yyyy-MM-dd");
                    // The start date is kept as a yyyy-MM-dd string because beforeSaveDo and
                    // beforeConfirmDo pass it on as the option currentDataEffDate.
                    getPageCache().put("currentDataEffDate", date);
                }
                getPageCache().put("his_action", action);
                // 记录带入数据的可用状态
                if (getModel().getDataEntityType().getProperty("enable") != null) {
                    getPageCache().put("hisPageEnable", dataDy.getString("enable"));
                }
            }
        }
        if (HRStringUtils.equals(action, "open_insert_new_data_page")) {
            Long boId = HRLongValueParseService.getInstance().getLongValueFromMap(customParams, "boid");
            getModel().setValue("boid", boId);
            if (getModel().getDataEntityType().getProperty("enable") != null) {
                // On an insert-new page, the enable value comes from the caller's parameters
                // instead of a stored record.
                getPageCache().put("hisPageEnable", (String) customParams.get("hisPageEnable"));
            }
            if (getModel().getDataEntityType().getProperty("issyspreset") != null) {
                // Entities with an issyspreset property take the preset flag of the current data
                // of the same business object from the DAO.
                getModel().setValue("issyspreset", HisLineTimeDao.getInstance().queryCurrentDataIsSysPreset(getModel().getDataEntityType().getName(), boId));
            }
            HisNewDataPageFieldsHandler.getInstance().handleInsertNewDataPageFields(getModel(), getView());
        } else if (HRStringUtils.equals(action, "open_copy_his_data_page")) {
            Long boId = HRLongValueParseService.getInstance().getLongValueFromMap(this.getView().getFormShowParameter().getCustomParams(), "boid");
            getModel().setValue("boid", boId);
            // The flag "1" under the action name marks the page cache as belonging to a copy page.
            getPageCache().put("open_copy_his_data_page", "1");
            HisNewDataPageFieldsHandler.getInstance().handleInsertNewDataPageFields(getModel(), getView());
        }

    }


    /**
     * 保存按钮点击事件
     */
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        // Only the save item is checked. The check also writes or clears the hasRight cache entry
        // that beforeSaveDo forwards to the operation.
        if (HRStringUtils.equals("save", evt.getOperationKey())) {
            setPermItemForHisPage(evt);
        }
    }

    /**
     * Implements a two-pass confirmation for saves on the revise page, and does nothing on other
     * pages. On the first pass hisReviseConfirm is absent. Save is then either re-invoked at once
     * with the flag set, when skipHisVersionChangeTips is true, or the user is asked to confirm,
     * and in both cases the current save is cancelled. On the second pass the flag is "1", so the
     * revise permission is checked, status is set to "C", and the save goes on uncancelled.
     */
    private void setConfirmCallBack(BeforeDoOperationEventArgs evt) {
        String fromPage = this.getFromPage();
        //历史记录修订界面保存
        if (HRStringUtils.equals(fromPage, "revise")) {
            String hisReviseConfirm = this.getPageCache().get("hisReviseConfirm");
            if (HRStringUtils.equals(hisReviseConfirm, "1")) {
                // The flag is removed before the permission check, so each save round needs a
                // fresh confirmation even when the check fails.
                this.getPageCache().remove("hisReviseConfirm");
                boolean hasPerm = validRevisePerm(evt);
                if (!hasPerm) {
                    return;
                }
                // Only entities with a status field are touched. The ordinal of the dirty status
                // property indexes its business-changed bit, and clearing that bit leaves the
                // status write outside the business change.
                if (this.getModel().getDataEntityType().getAllFields().containsKey("status")) {
                    this.getModel().setValue("status", "C");
                    // 状态字段不标记为业务变更
                    List<IDataEntityProperty> iDataEntityProperties = this.getModel().getDataEntity().getDataEntityState().GetDirtyProperties();
                    for (IDataEntityProperty property : iDataEntityProperties) {
                        if (HRStringUtils.equals(property.getName(), "status")) {
                            int ordinal = property.getOrdinal();
                            this.getModel().getDataEntity().getDataEntityState().setBizChanged(ordinal, false);
                            break;
                        }
                    }
                }
                return;
            }
            //跳过版本变更提示时直接保存
            Boolean skipHisVersionChangeTips = (Boolean) this.getView().getFormShowParameter().getCustomParam("skipHisVersionChangeTips");
            // A null parameter is treated like false, so the confirm dialog is shown.
            if (skipHisVersionChangeTips != null && skipHisVersionChangeTips) {
                this.getView().getPageCache().put("hisReviseConfirm", "1");
                this.getView().invokeOperation("save");
            } else {
                ConfirmCallBackListener confirmListener = new ConfirmCallBackListener("saveConfirm",this);
                this.getView().showConfirm(ResManager.loadKDString("保存后，将更新当前版本数据。确定保存吗？","HisLineTimeTplFormEdit_13", "hrmp-hbp-formplugin", new Object[0]),
                        MessageBoxOptions.OKCancel, confirmListener);
            }
            // The original save is always dropped here. The real save is the one invoked with the
            // flag set, either directly above or from confirmCallBack.
            evt.setCancel(true);
        }
    }

    /**
     * Only the "saveConfirm" dialog answered with Yes sets the flag and invokes save again, and
     * that save then takes the second branch of setConfirmCallBack. Any other answer leaves the
     * cancelled save as it is.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        String actionId = event.getCallBackId();
        if (actionId.equals("saveConfirm") && (event.getResult() == MessageBoxResult.Yes)) {
            this.getView().getPageCache().put("hisReviseConfirm", "1");
            this.getView().invokeOperation("save");
        }
    }


    /**
     * dataDeleteValidate runs before the switch and throws when the business object no longer
     * exists, which aborts every operation key, including those the switch ignores.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // 校验脉冲数据是否已被删除
        this.dataDeleteValidate();
        AbstractOperate op = (AbstractOperate) args.getSource();
        String operateKey = op.getOperateKey();
        HisLineChangeValidator validator = new HisLineChangeValidator(this.getView(), this.getModel(), this);
        String fromPage = this.getFromPage();
        switch (operateKey) {
            case "save":
                //历史记录保存之前提示确认
                if (HRStringUtils.equals(fromPage, "revise")) {
                    // 保存时弹出确认窗口
                    setConfirmCallBack(args);
                    if (args.isCancel()) {
                        return;
                    }
                    ((AbstractOperate) args.getSource()).getOption().setVariableValue("fromPage", "revise");
                    if (this.getView().getFormShowParameter().getCustomParams().containsKey("preAttachments")) {
                        ((AbstractOperate) args.getSource()).getOption().setVariableValue("preAttachments", JSONObject.toJSONString(this.getView().getFormShowParameter().getCustomParam("preAttachments")));
                    }
                    return;
                }
                beforeSaveDo(op, args, validator);
                break;
            case "confirmchange":
            case "confirmchangenoaudit":
                beforeConfirmDo(op, args, validator);
                break;
            case "audit":
                {
                    FormOperate operate = (FormOperate) args.getSource();
                    operate.getOption().setVariableValue("opFromFormEdit", "true");
                }
                break;
            case "his_disable":
                // The model id is replaced by boid so that the operation acts on the business
                // object row. For his_disable, the enable field is reset and a date page is
                // opened. The setDisableDate case in closedCallBack caches the chosen date and
                // invokes his_disable again.
                getModel().setValue("id", getModel().getValue("boid"));
                HisDisableTool.resetEnableField(this.getModel());
                HisDisableTool.showSetDisableDatePage(args, getModel().getDataEntityType().getName(), this.getView(), this);
                break;
            case "enable":
                getModel().setValue("id", getModel().getValue("boid"));
                break;
            case "reviserecord":
                String pkId ;
                // On the current version, the revise record page is keyed by sourcevid, and on any
                // other version by the record's own id. All three parameters are passed as strings
                // inside a showSlideBill client action for the hbp_revisepage form.
                if ((Boolean)getModel().getValue("iscurrentversion")){
                    pkId = String.valueOf(getModel().getValue("sourcevid"));
                } else {
                    pkId = String.valueOf(getModel().getValue("id"));
                }
                IClientViewProxy proxy = (IClientViewProxy) this.getView().getService(IClientViewProxy.class);
                Map<String, Object> showAction = new HashMap(8);
                showAction.put("formId", "hbp_revisepage");
                Map<String, Object> params = new HashMap();
                params.put("entity", this.getView().getModel().getDataEntityType().getName());
                params.put("boid", String.valueOf(getModel().getValue("boid")));
                params.put("pkId", pkId);

                showAction.put("params", params);
                proxy.addAction("showSlideBill", showAction);
                break;
            default:
                break;
        }
    }

    /**
     * Guards against concurrent confirmation on insert, view and modify pages. A record not yet
     * saved, with id null or 0, passes. Otherwise datastatus is read back from the database, and
     * if it is no longer the temporary status, the error names the stored hisversion and the
     * method returns false. Other actions always pass.
     */
    @ExcludeFromJacocoGeneratedReport
    private boolean validateBeforeChangeData() {
        String action = (String) this.getView().getFormShowParameter().getCustomParam("his_action");
        if (HRStringUtils.equals(action, "open_insert_data_page")
                || HRStringUtils.equals(action, "open_data_page")
                || HRStringUtils.equals(action, "modify_data_page")) {
            Long id = (Long) this.getModel().getValue("id");
            if (id == null || id == 0) {
                return true;
            }
            HRBaseServiceHelper helper = new HRBaseServiceHelper(this.getModel().getDataEntityType().getName());
            DynamicObject dy = helper.queryOriginalOne("datastatus, hisversion", id);
            if (dy != null && !HRStringUtils.equals(EnumHisDataVersionStatus.TEMP.getStatus(), dy.getString("datastatus"))) {
                String version = dy.getString("hisversion");
                this.getView().showErrorNotification(String.format(ResManager.loadKDString("该数据已被他人确认变更，生成%s版本，无法继续操作，请重新打开页面。", "HisLineTimeTplFormEdit_14", "hrmp-hbp-formplugin", new Object[0]), version));
                return false;
            }
        }
        return true;
    }

    /**
     * The four checks short-circuit in order: an earlier cancel, the insert-new data-rule right,
     * the concurrent-change check, then the validator. Only when all pass are the option values
     * set; any failure cancels the save.
     */
    private void beforeSaveDo(AbstractOperate op, BeforeDoOperationEventArgs args,
                              HisLineChangeValidator validator) {
        String operateKey = op.getOperateKey();
        OperateOption option = op.getOption();
        if (!args.isCancel()
                && this.newHisDataPageSaveValidatePerm()
                && validateBeforeChangeData()
                && validator.validateVersionChange(operateKey)) {
            long boId = this.getModel().getDataEntity().getLong("boid");
            if (boId == 0) {
                // A boid of 0 means the model never got one, so it is taken from the show
                // parameters.
                this.getModel().setValue("boid", HRLongValueParseService.getInstance().getLongValueFromMap(this.getView().getFormShowParameter().getCustomParams(), "boid"));
            }

            option.setVariableValue("opFromFormEdit", "true");
            // hasRight exists only when the save item passed the permission check in
            // setPermItemForHisPage.
            if (ObjectUtils.isNotEmpty(this.getPageCache().get("hasRight"))) {
                option.setVariableValue("hasRight", this.getPageCache().get("hasRight"));
            }
            option.setVariableValue("his_action", (String) this.getView().getFormShowParameter().getCustomParam("his_action"));
            String currentNumberCode = this.getPageCache().get("hisCurrentNumberCode");
            IDataEntityType dataEntityType = this.getModel().getDataEntity().getDataEntityType();
            // The bill number field name decides the number options. When it is empty, no
            // hisCurrentNumberCode is sent and the loop below can match nothing.
            String numberFiled = ((BillEntityType) dataEntityType).getBillNo();
            if (StringUtils.isNotEmpty(numberFiled)) {
                // A number cached by setNumberField takes precedence over the value currently in
                // the model.
                if (HRStringUtils.isNotEmpty(currentNumberCode)) {
                    option.setVariableValue("hisCurrentNumberCode", currentNumberCode);
                } else {
                    option.setVariableValue("hisCurrentNumberCode", String.valueOf(getModel().getValue(numberFiled)));
                }
            }
            // Becomes true only when the number field is among the business-changed properties. A
            // user who edits the number sends "true", while a number set only programmatically
            // after the changed state was reset sends "false".
            boolean numberFieldChanged = false;
            for (IDataEntityProperty bizChangedProperty : this.getModel().getDataEntity().getDataEntityState().getBizChangedProperties()) {
                if (HRStringUtils.equals(bizChangedProperty.getName(), numberFiled)) {
                    numberFieldChanged = true;
                    break;
                }
            }
            option.setVariableValue("hisCurrentNumberCodeIsChanged", String.valueOf(numberFieldChanged));

            String action = (String) this.getView().getFormShowParameter().getCustomParam("his_action");
            String currentEffDate = this.getPageCache().get("currentDataEffDate");
            option.setVariableValue("his_action", action);
            option.setVariableValue("currentDataEffDate", currentEffDate);
            HisAttachmentTool.saveAttachmentInfoToOp(args, getView());
            // Runs last so that hisPageEnable is also forwarded when the page came from a history
            // action.
            this.setEnable(option);
        } else {
            args.setCancel(true);
        }
    }

    /**
     * Only insert-new pages are checked, against the data-rule right on boid for this entity. The
     * error names the entity's localized display name. Every other action returns true without a
     * check.
     */
    private boolean newHisDataPageSaveValidatePerm() {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String action = (String) customParams.get("his_action");
        if (HRStringUtils.equals(action, "open_insert_new_data_page")) {
            // 校验数据规则权限
            Long boId = HRLongValueParseService.getInstance().getLongValueFromMap(customParams, "boid");
            boolean hasDataRuleRight = HisCommonService.getInstance().hasDataRuleRight(boId, this.getView().getEntityId());
            if (hasDataRuleRight) {
                return true;
            }
            String entityName = EntityMetadataCache.getDataEntityType(this.getView().getEntityId()).getDisplayName().getLocaleValue();
            this.getView().showErrorNotification(String.format(ResManager.loadKDString("无“%s”的“修改”权限，请联系管理员。", "HisLineTimeTplFormEdit_15", "hrmp-hbp-formplugin", new Object[0]), entityName));
            return false;
        } else {
            return true;
        }
    }

    /**
     * The five history actions check the modify permission item for the current user, app and
     * entity. A failed check cancels the click and removes hasRight, and a passed check stores
     * "true". Other actions leave the cache as it was.
     */
    private void setPermItemForHisPage(BeforeItemClickEvent evt) {
        String action = (String) this.getView().getFormShowParameter().getCustomParam("his_action");
        long userId = RequestContext.get().getCurrUserId();
        String appId = this.getView().getFormShowParameter().getAppId();
        String entityName = this.getModel().getDataEntityType().getName();
        // The caption comes from the form metadata and is used only in the error text.
        String caption = FormMetadataCache.getFormConfig(entityName).getCaption().getLocaleValue();
        if (HRStringUtils.equals(action, "open_insert_data_page")
                || HRStringUtils.equals(action, "open_copy_his_data_page")
                || HRStringUtils.equals(action, "open_insert_new_data_page")
                || HRStringUtils.equals(action, "open_data_page")
                || HRStringUtils.equals(action, "modify_data_page")) {
            boolean hasPermission = PermissionServiceHelper.checkPermission(userId, appId, entityName, "4715a0df000000ac");
            if (!hasPermission) {
                this.getView().showErrorNotification(String.format(ResManager.loadKDString("无“%s”的“修改”权限，请联系管理员。", "HisLineTimeTplFormEdit_12", "hrmp-hbp-formplugin", new Object[0]), caption));
                evt.setCancel(true);
                this.getView().getPageCache().remove("hasRight");
            } else {
                // The cache entry is written only when the check has passed.
                this.getView().getPageCache().put("hasRight", "true");
            }
        }
    }

    /**
     * Checks the revise permission item. On failure it shows an error and cancels the operation
     * itself, so the caller only needs the returned flag to stop.
     */
    private boolean validRevisePerm(BeforeDoOperationEventArgs args) {
        long userId = RequestContext.get().getCurrUserId();
        String appId = this.getView().getFormShowParameter().getAppId();
        String entityName = this.getModel().getDataEntityType().getName();
        String caption = FormMetadataCache.getFormConfig(entityName).getCaption().getLocaleValue();
        boolean hasPermission = PermissionServiceHelper.checkPermission(userId, appId, entityName, "2OPEM0HF65UC");
        if (!hasPermission) {
            this.getView().showErrorNotification(String.format(ResManager.loadKDString("无“%s”的“版本修订”权限，请联系管理员。", "HisLineTimeTplFormEdit_11", "hrmp-hbp-formplugin", new Object[0]), caption));
            args.setCancel(true);
        }
        return hasPermission;
    }

    /**
     * Uses the same four guarded checks as beforeSaveDo. It then fills boid, forwards the action
     * and effective date, and both stores attachment info on the operation and persists attachment
     * fields through processAttachmentFields. Empty entry rows are cleared last so that they are
     * not submitted with the change.
     */
    private void beforeConfirmDo(AbstractOperate op, BeforeDoOperationEventArgs args,
                                 HisLineChangeValidator validator) {
        String operateKey = op.getOperateKey();
        OperateOption option = op.getOption();
        if (!args.isCancel()
                && this.newHisDataPageSaveValidatePerm()
                && validateBeforeChangeData()
                && validator.validateVersionChange(operateKey)) {

            // 获取历史数据页生成的bo，并存储到model上
            setCurrentBoId();
            option.setVariableValue("opFromFormEdit", "true");

            String action = (String) this.getView().getFormShowParameter().getCustomParam("his_action");
            String currentEffDate = this.getPageCache().get("currentDataEffDate");

            option.setVariableValue("his_action", action);
            option.setVariableValue("currentDataEffDate", currentEffDate);
            HisAttachmentTool.saveAttachmentInfoToOp(args, getView());
            processAttachmentFields(op.getOption());
            this.setEnable(option);

            //清除当前单据体上为空的行
            getView().getModel().clearNoDataRow();

        } else {
            args.setCancel(true);
        }

    }


    /**
     * Applies only to pages with fromPage "fromHisAction" whose entity has an enable field. A
     * cached "0" is sent as "1", while "1" or a missing value is passed through unchanged, so the
     * option may be null.
     */
    private void setEnable(OperateOption option) {
        String fromPage = this.getFromPage();
        //点击启用入口进入界面确认变更不改变数据状态
        if (HRStringUtils.equals("fromHisAction", fromPage) && this.getModel().getDataEntityType().getAllFields().containsKey("enable")) {
            String enable = this.getPageCache().get("hisPageEnable");
            if (HRStringUtils.equals(enable, "0")) {
                option.setVariableValue("hisPageEnable", "1");
            } else {
                option.setVariableValue("hisPageEnable", enable);
            }
        }
    }

    /**
     * needAudit is the string that handlePageStatus cached. A null result counts as failure.
     * needDisabledAttach records per operation whether the final attachment cleanup should also
     * disable the attachments.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        AbstractOperate op = (AbstractOperate) args.getSource();

        String operateKey = op.getOperateKey();

        String needAudit = this.getView().getPageCache().get("needAudit");

        OperationResult operationResult = args.getOperationResult();

        boolean isSuccess = false;
        if (operationResult != null) {
            isSuccess = operationResult.isSuccess();
        }
        boolean needDisabledAttach = false;
        switch (operateKey) {
            case "insertdata_his":
                // After a successful insertdata_his, beforeChangeDataDo opens the change flow.
                if (!isSuccess) {
                    return;
                }
                // 生成历史页 插入脉冲按钮
                this.beforeChangeDataDo();
                break;
            case "showhisversion":
                if (!isSuccess) {
                    return;
                }
                // 显示历史版本页面
                HisShowFormHandler.getInstance().showHisVersionPageForHisLineEdit(this.getView());
                needDisabledAttach = true;
                break;
            case "confirmchange":
            case "confirmchangenoaudit":
                // 切换单据状态以提交后为起点
                afterConfirmChange(isSuccess);
                needDisabledAttach = true;
                break;
            case "revise":
                // A failed revise hides the disable button only on pages from a history action,
                // and the later title and attachment steps are skipped.
                if (!isSuccess) {
                    String fromPage = this.getFromPage();
                    if (HRStringUtils.equals(fromPage, "fromHisAction")) {
                        this.getView().setVisible(false, "bar_disable");
                    }
                    return;
                }
                // 打开版本修订界面
                HisShowFormHandler.getInstance().editTimeLineRevisePage((FormView) this.getView(), this, getModel());
                break;
            case "reviserecord":
                this.getView().setVisible(false, "bar_disable");
                break;
            case "his_disable":
                // Runs whether or not the disable succeeded: attachments are reloaded for the
                // current id, fromPage is cleared and the page is marked view before the result is
                // shown.
                this.getView().getFormShowParameter().setCustomParam("his_is_disable", "true");
                HisAttachmentTool.reloadAttachments(this.getView(), this.getModel().getValue("id"));
                this.getView().getFormShowParameter().setCustomParam("fromPage", null);
                this.getPageCache().put("pageStatus", "view");
                HisDisableTool.showDisableResultForEdit(args, this.getView(), this);
                break;
            case "enable":
                // Only a successful enable switches to view and shows buttons, and
                // showBtnForEnabledData also invokes refresh. The attachment reload and the
                // visible disable button apply in either case.
                if (isSuccess) {
                    this.getPageCache().put("pageStatus", "view");
                    showBtnForEnabledData();
                }
                this.getView().getFormShowParameter().setCustomParam("his_is_disable", "true");
                HisAttachmentTool.reloadAttachments(this.getView(), this.getModel().getValue("id"));
                this.getView().setVisible(true, "bar_disable");
                break;
            case "refresh":
                // Refresh on a view page (open_data_page) keeps the save button hidden.
                if (getRefreshReadOnly()) {
                    this.getView().setVisible(false, "bar_save");
                }
                HisAttachmentTool.reloadAttachments(this.getView(), this.getModel().getValue("id"));
                break;
            case "audit":
                if (!isSuccess) {
                    return;
                }
                // The history version and insert buttons come back only for pages opened from the
                // list, and the revise button follows the openrevise flag cached by
                // handlePageStatus.
                if (this.isFromListView()) {
                    this.getView().setVisible(true, "hisversionbtn", "insertdatabtn");
                }
                String enableRevise = getPageCache().get("openrevise");
                if (HRStringUtils.equals(enableRevise, "1")) {
                    this.getView().setVisible(true, "bar_revise");
                } else {
                    this.getView().setVisible(false, "bar_revise");
                }
                kd.hr.hbp.formplugin.web.newhismodel.pluginservice.impl.HisLineTimeTplFormEditService.getInstance().hideBtnForEnablingData(this.getView(), this.getModel());
                needDisabledAttach = true;
                break;
            case "submit":
                if (!isSuccess) {
                    return;
                }
                // A successful submit swaps save for audit, and a successful unsubmit swaps them
                // back.
                needDisabledAttach = false;
                //新增数据页面提交动作按钮显示条件
                this.getView().setVisible(true, "bar_audit");
                //新增数据页面提交动作按钮显示条件
                this.getView().setVisible(false, "bar_save");
                break;
            case "unsubmit":
                if (!isSuccess) {
                    return;
                }
                //新增数据页面提交动作按钮显示条件
                this.getView().setVisible(false, "bar_audit");
                //新增数据页面提交动作按钮显示条件
                this.getView().setVisible(true, "bar_save");
                break;
            case "save":
                if (!isSuccess) {
                    this.getView().setVisible(false, "bar_disable");
                } else {
                    this.processCommonSaveOp(isSuccess, this.getView().getEntityId(), needAudit, this.getModel());
                    String action = (String) this.getView().getFormShowParameter().getCustomParam("his_action");
                    // 修订界面或不需要审核时置灰附件
                    if ("open_revise_page".equals(action) || !"true".equals(needAudit)) {
                        needDisabledAttach = true;
                    }
                }
                break;
            default:
                break;
        }

        //如果操作不成功则不用更新title，跳过本次流程
        if (isSuccess) {
            // insertdata_his leaves before the title and attachment steps, since
            // beforeChangeDataDo has already started the change flow.
            if ("insertdata_his".equalsIgnoreCase(operateKey)) {
                return;
            }
            //设置标题
            boolean isSaveAndNew = false;
            // The cast through Object lets the instanceof test compile against the operation type.
            // A save-and-new operation gives the title service a different flag.
            if ((Object) op instanceof SaveAndNew) {
                isSaveAndNew = true;
            }
            HisLineTimeChangeTitleService.getInstance().setHisModelTitle(this.getView(), operateKey, this.getModel(), isSaveAndNew);

            //动作执行成功后置灰附件[启用/禁用 操作不用删除附件数据]
            if (!"his_disable".equals(operateKey) && !"enable".equals(operateKey)) {
                HisAttachmentTool.removeRepeatAttachments(this.getView(), needDisabledAttach);
                // These two parameters are dropped once cleanup has run, so a later operation does
                // not reload from the database or treat the page as disabled.
                this.getView().getFormShowParameter().getCustomParams().remove("load_attachment_from_db");
                this.getView().getFormShowParameter().getCustomParams().remove("his_is_disable");
            }
        }

    }

    /**
     * On failure only the disable button is hidden. On success, pages in addnew or modify state
     * get the new-version bar and are switched to modify_data_page opened from a history action,
     * so later events treat them as an existing version; other pages get the standard bar and lose
     * fromPage.
     */
    private void afterConfirmChange(boolean isSuccess) {
        if (!isSuccess) {
            this.getView().setVisible(false, "bar_disable");
            return;
        }
        String pageStatus = (String) this.getPageCache().get("pageStatus");
        if ("addnew".equals(pageStatus) || "modify".equals(pageStatus)) {
            HisModelEditBtnGenTool.displayAfterNewVersionSave(this.getView());
            this.getView().getFormShowParameter().setCustomParam("his_action", "modify_data_page");
            this.getView().getFormShowParameter().setCustomParam("fromPage", "fromHisAction");
        } else {
            HisModelEditBtnGenTool.afterConfirmChangeHisBtnBar(this.getView());
            this.getView().getFormShowParameter().setCustomParam("fromPage", null);
        }
        // closeNoCheck lets beforeClosed skip the unsaved-change prompt after a confirmed change.
        this.getPageCache().put("closeNoCheck", "1");
        IDataEntityProperty statusProp = getModel().getProperty("status");
        if (statusProp != null) {
            getModel().setValue("status", "C");
        }
        this.getPageCache().put("pageStatus", "view");
        // The form is set to EDIT before the service picks the final view or audit bill status.
        this.getView().setStatus(OperationStatus.EDIT);
        kd.hr.hbp.formplugin.web.newhismodel.pluginservice.impl.HisLineTimeTplFormEditService.getInstance().setBillStatusViewOrAudit(this.getView(), this.getModel());

    }

    /**
     * Original time-sequence templates switch to VIEW after a save. On the revise page, only a
     * successful save hides save and chooses the bar by isVersionDataPage, then the method
     * returns. Elsewhere it writes back a cached number, shows the version and insert buttons when
     * no audit is needed, and hides buttons for data being enabled.
     */
    private void processCommonSaveOp(boolean isSuccess, String entityNumber, String needAudit, IDataModel dataModel) {
        String inheritPath = this.getModel().getDataEntityType().getInheritPath();
        boolean isOriTimeSeqTpl = HisCommonEditPluginService.getInstance().isOriTimeSeqTpl(entityNumber, inheritPath);
        if (isOriTimeSeqTpl) {
            this.getView().setStatus(OperationStatus.VIEW);
        }

        String fromPage = this.getFromPage();
        if (HRStringUtils.equals(fromPage, "revise")) {
            if (isSuccess) {
                this.getView().setVisible(false, "bar_save");
                if (this.getView().getFormShowParameter().getCustomParams().containsKey("isVersionDataPage")) {
                    HisModelEditBtnGenTool.displayReviseVersionSave(this.getView());
                } else {
                    HisModelEditBtnGenTool.hideAfterReviseSave(this.getView());
                }
            }
            return;
        }

        if (isOriTimeSeqTpl) {
            this.getView().setVisible(false, "bar_new", "bar_modify", "bar_reviserecord");
        }

        String currentNumberCode = this.getPageCache().get("hisCurrentNumberCode");
        //回写编码后保持原有的数据变更标识
        if (HRStringUtils.isNotEmpty(currentNumberCode)) {
            // Writing the number back would mark the page dirty, so the earlier changed flag is
            // restored afterwards.
            boolean dataChanged = getModel().getDataChanged();
            getModel().setValue("number", currentNumberCode);
            getModel().setDataChanged(dataChanged);
        }

        // 不需要审批时显示查看历史版本和插入数据按钮
        if (!"true".equals(needAudit)) {
            this.getView().setVisible(true, "hisversionbtn", "insertdatabtn");
        }
        kd.hr.hbp.formplugin.web.newhismodel.pluginservice.impl.HisLineTimeTplFormEditService.getInstance().hideBtnForEnablingData(this.getView(), this.getModel());
    }

    @ExcludeFromJacocoGeneratedReport
    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        String actionId = event.getActionId();
        switch (actionId) {
            // A null return means the date page closed without a date. Otherwise the date is
            // cached as yyyy-MM-dd under hisSetDisableDate and his_disable runs again.
            case "setDisableDate":
                Object returnDate = event.getReturnData();
                if (returnDate == null) {
                    return;
                }
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                this.getPageCache().put("hisSetDisableDate", sdf.format(returnDate));
                this.getView().invokeOperation("his_disable");
                break;
            case "ConfirmDisable":
                // The success message appears only when the disable result was cached as "1". The
                // page is refreshed in every case.
                String result = this.getPageCache().get("hisDisableResult");
                if (HRStringUtils.equals("1", result)) {
                    this.getView().showSuccessNotification(ResManager.loadKDString("禁用成功。", "HisLineTimeTplFormEdit_6", "hrmp-hbp-formplugin", new Object[0]));
                    this.getPageCache().remove("hisDisableResult");
                }
                this.getView().invokeOperation("refresh");
                break;
            case "hbp_hischangestyle":
                // Three returns are handled: null resets the bill status, a Map opens the edit
                // page of the temporary version named by tempVersionId, and any other value starts
                // a data change.
                Object customParam = event.getReturnData();
                if (customParam == null) {
                    kd.hr.hbp.formplugin.web.newhismodel.pluginservice.impl.HisLineTimeTplFormEditService.getInstance().setBillStatusViewOrAudit(this.getView(), this.getModel());
                    return;
                }
                if (customParam instanceof Map) {
                    Object tempVersionId = ((Map<?, ?>) customParam).get("tempVersionId");
                    HisShowFormHandler.getInstance().openTempVersionDataEditPage(this.getView(), this.getView().getEntityId(), this.getModel().getDataEntity().getPkValue(), tempVersionId);
                    return;
                }
                //变更数据
                HisShowFormHandler.getInstance().changeData(this.getView(), this);
                break;
            case "save":
            case "confirmchange":
            case "confirmchangenoaudit":
                // Only the OK value continues. Anything else clears confirmShow and stops. The
                // operation named by the callback id then runs after boid is filled. On failure,
                // bsled is cleared unless the page came from a history action; on success, the id
                // is returned to the parent and the changed flag is cleared.
                Object returnData = event.getReturnData();
                if (!Objects.equals(returnData, MessageBoxOptions.OK.getValue())) {
                    this.getPageCache().remove("confirmShow");
                    return;
                }
                this.setCurrentBoId();
                OperationResult operationResult = this.getView().invokeOperation(actionId);
                if (!operationResult.isSuccess()) {
                    String fromPage = this.getFromPage();
                    // 操作失败时清空bsled字段
                    if (!HRStringUtils.equals("fromHisAction", fromPage)) {
                        this.getModel().setValue("bsled", null);
                    }

                    break;
                }

                this.getView().returnDataToParent(actionId);
                this.getModel().setDataChanged(false);
                break;
            case "hisDataChange":
                // The returned string names the operation to invoke. Values other than the three
                // listed do nothing.
                Object returnDate2 = event.getReturnData();
                if (Objects.equals(returnDate2, "save")) {
                    this.getView().invokeOperation("save");
                    break;
                } else if (Objects.equals(returnDate2, "confirmchange")) {
                    this.getView().invokeOperation("confirmchange");
                    break;
                } else if (Objects.equals(returnDate2, "confirmchangenoaudit")) {
                    this.getView().invokeOperation("confirmchangenoaudit");
                    break;
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent event) {
        super.beforeClosed(event);
        // 确认变更后关闭界面不校验数据变更
        if (HRStringUtils.equals("1", this.getPageCache().get("closeNoCheck"))) {
            event.setCheckDataChange(false);
        }
    }

    /**
     * 处理单据状态和业务字段显隐
     */
    private void handlePageStatus() {

        // pagepanel starts hidden, and only the default branch shows it again.
        String fromPage = this.getFromPage();
        // 默认隐藏pagepanel
        this.getView().setVisible(false, "pagepanel");

        // The revise record flag is computed before the branches below, because
        // setBillStatusForHisPage reads it through setReviseRecord.
        if (getModel().getValue("id") != null && HRStringUtils.equals("fromHisAction", fromPage)) {
            //查看历史数据页面  在处理附件之前计算是否有修订记录 用于修订记录按钮的显示
            HisVersionReviseService service = new HisVersionReviseService();
            boolean existReviseRecord = service.isExistReviseRecord(getModel().getDataEntityType().getName(), String.valueOf(getModel().getValue("id")));
            getView().getFormShowParameter().setCustomParam("existReviseRecord", existReviseRecord);
        }

        // The audit config gives auditcheck, which is cached as "true" or "false" for
        // afterDoOperation, and enablestatus, which only the default branch uses.
        Map<String, Object> status = HRBaseDataConfigUtil.getStatus(this.getView().getModel().getDataEntityType().getName());
        boolean needAudit = (boolean) status.get("auditcheck");
        String enableStatus = (String) status.get("enablestatus");
        getView().getPageCache().put("needAudit", String.valueOf(needAudit));
        // 修订界面隐藏脉冲按钮
        if (HRStringUtils.equals("revise", fromPage)) {
            HisModelEditBtnGenTool.displayReviseBtnBar(this.getView());
            this.getView().setVisible(false, "bar_revise", "bar_reviserecord");
            // 修订界面单据状态设置为编辑
            ((IBillView) this.getView()).setBillStatus(BillOperationStatus.EDIT);
            //设置页面的状态为编辑
            this.getPageCache().put("pageStatus", "edit");
            // 版本数据页面显示只读的历史版本字段，否则隐藏
            if (this.getView().getFormShowParameter().getCustomParams().containsKey("isVersionDataPage")) {
                this.getView().setVisible(true, "hisversion");
                this.getView().setEnable(false, "hisversion");
            } else {
                this.getView().setVisible(false, "hisversion");
            }

            if (this.getModel().getDataEntityType().getAllFields().containsKey("status")) {
                // The revise page starts the status at "A" and clears the changed flag so that
                // this write is not seen as an edit.
                this.getModel().setValue("status", "A");
                getModel().setDataChanged(false);
            }
            return;
        }
        if (HRStringUtils.equals("openVersionPage", fromPage)) {
            // 初始化修订记录页面处理
            HisModelEditBtnGenTool.createBillEditReviseBtnBar(this.getView(), fromPage);
            ((IBillView) this.getView()).setBillStatus(BillOperationStatus.VIEW);
            // 版本查看界面默认查看状态
            this.getPageCache().put("pageStatus", "view");
            return;
        }
        if (HRStringUtils.equals("fromHisAction", fromPage)) {
            // 初始化历史数据模型页面的操作栏
            HisModelEditBtnGenTool.createBillEditHisBtnBar(this.getView(), needAudit);
            String dataStatus = (String) this.getModel().getValue("datastatus");
            boolean isTemp = HRStringUtils.equals(dataStatus, EventOperateEnums.CHANGE_BEFORE_STATUS_TEMP.getValue());
            //历史维护列表打开时的动作
            String action = this.getAction();
            //设置页面按钮的显隐
            this.setBillStatusForHisPage(isTemp, action);
            //设置历史版本按钮的显隐
            boolean fromDatabase = this.getModel().getDataEntity().getDataEntityState().getFromDatabase();
            Boolean isCurrentVersion = (Boolean) this.getModel().getValue("iscurrentversion");
            // hisversion is shown only for a record loaded from the database that is neither the
            // current version nor temporary.
            if (fromDatabase && !isCurrentVersion && !HRStringUtils.equals(dataStatus, EnumHisDataVersionStatus.TEMP.getStatus())) {
                this.getView().setVisible(true, "hisversion");
            } else {
                this.getView().setVisible(false, "hisversion");
            }
        } else if (HRStringUtils.equals("fromHisViewWindow", fromPage)) {
            HisModelEditBtnGenTool.onlyCloseBtnBar(this.getView());
            ((IBillView) this.getView()).setBillStatus(BillOperationStatus.VIEW);
            this.getView().setStatus(OperationStatus.VIEW);
        } else if (HRStringUtils.equals("page_custom_param", fromPage)) {
            // 来自页面自定义参数时不做处理
            return;
        } else {
            String entityNumber = this.getView().getEntityId();
            String inheritPath = this.getModel().getDataEntityType().getInheritPath();
            boolean isOriTimeSeqTpl = HisCommonEditPluginService.getInstance().isOriTimeSeqTpl(entityNumber, inheritPath);
            FormShowParameter showParameter = getView().getFormShowParameter();

            // An original time-sequence template in ADDNEW state only hides bsled and hisversion.
            // Every other case lets the service set status and buttons, then hides the same two
            // fields and shows pagepanel.
            if (isOriTimeSeqTpl && showParameter.getStatus() == OperationStatus.ADDNEW) {
                // 脉冲 不显示 bsled和历史版本字段
                this.getView().setVisible(false, "bsled", "hisversion");
            } else {
                kd.hr.hbp.formplugin.web.newhismodel.pluginservice.impl.HisLineTimeTplFormEditService.getInstance().setStatusForDetailPage(this.getView(), this.getPageCache(), this.getModel(), needAudit, enableStatus);
                this.getView().setVisible(false, "bsled", "hisversion");
                this.getView().setVisible(true, "pagepanel");
            }
        }
        //判断历史维护修订入口控制
        Map<String, String> hisEntityEventMap = (Map<String, String>) HRMServiceHelper.invokeHRMPService("hrcs", "IHRCSHismodelService",
                "getHisEntityEventBo", new Object[]{getModel().getDataEntityType().getName()});
        if (hisEntityEventMap.isEmpty()) {
            getPageCache().put("openrevise", "1");
        } else {
            if (HRStringUtils.equals(hisEntityEventMap.get("openrevise"), "0")) {
                this.getView().setVisible(false, "bar_revise");
            } else {
                getPageCache().put("openrevise", "1");
            }
        }
    }

    /**
     * 点击生成脉冲按钮之后处理
     */
    private void beforeChangeDataDo() {
        // With fromTreeOpTips "1" the change starts at once. Otherwise, when the business object
        // already has a temporary version, the user chooses a change style first, and the choice
        // returns to closedCallBack as hbp_hischangestyle.
        String flag = (String) this.getView().getFormShowParameter().getCustomParam("fromTreeOpTips");
        if (HRStringUtils.equals(flag, "1")) {
            HisShowFormHandler.getInstance().changeData(this.getView(), this);
            return;
        }
        Object pkValue = this.getModel().getValue("boid");
        boolean isModify = HisLineTimeDao.getInstance().hasTempVersion(this.getModel().getDataEntityType().getName(), pkValue);
        if (isModify) {
            HisShowFormHandler.getInstance().openChooseChangeStylePage(this.getView(), pkValue, this);
        } else {
            // 变更数据
            HisShowFormHandler.getInstance().changeData(this.getView(), this);
        }
    }

    /**
     * 把页面参数放入到页面缓存中
     */
    private void putCustomParamsToPageCache() {
        // Merges the current custom parameters into the cached map. Keys that are already cached
        // keep their entries unless the current parameters override them with a new value.
        HRPageCache pageCache = new HRPageCache(this.getPageCache());
        Map<String, Object> customParamMap = pageCache.get("customParamMap", Map.class);
        if (customParamMap == null) {
            customParamMap = new HashMap<>(16);
        }
        customParamMap.putAll(this.getView().getFormShowParameter().getCustomParams());
        pageCache.put("customParamMap", customParamMap);
    }

    /**
     * Copies scalar fields first and collects entry properties for setValueForEntry, which runs
     * after the loop. Key, audit and system fields are skipped, as is any property whose name ends
     * in "_id" (for example "creator_id"), along with anything in ignoreFields. Multi-select
     * basedata is copied into a new collection bound to this page and set directly on the data
     * entity rather than through setValue.
     */
    private void setAllField(DynamicObject dataDy, Set<String> ignoreFields) {
        if (ignoreFields == null) {
            ignoreFields = Collections.emptySet();
        }
        DataEntityPropertyCollection collection = getModel().getDataEntityType().getProperties();
        List<EntryProp> entryPropList = Lists.newArrayListWithCapacity(16);
        for (IDataEntityProperty property : collection) {
            String propertyName = property.getName();
            //跳过主键、系统字段和忽略字段
            if (!(HRStringUtils.equals(propertyName, "id")
                    || HRStringUtils.equals(propertyName, "masterid")
                    || HRStringUtils.equals(propertyName, "versionsource")
                    || HRStringUtils.equals(propertyName, "datastatus")
                    || HRStringUtils.equals(propertyName, "changedescription")
                    || HRStringUtils.equals(propertyName, "createtime")
                    || HRStringUtils.equals(propertyName, "creator")
                    || HRStringUtils.equals(propertyName, "modifier")
                    || HRStringUtils.equals(propertyName, "modifytime")
                    || HRStringUtils.equals(propertyName, "status")
                    || HRStringUtils.equals(propertyName, "multilanguagetext")
                    || propertyName.endsWith("_id")
            )) {
                if (!ignoreFields.contains(propertyName)) {
                    if (property instanceof EntryProp) {
                        entryPropList.add((EntryProp) property);
                    } else {
                        Object propVal = dataDy.get(propertyName);
                        if (propVal instanceof MulBasedataDynamicObjectCollection) {
                            // 多选基础资料复制为新的集合
                            MulBasedataDynamicObjectCollection newMulBaseData = HisAttachmentFiledService.getInstance().copyNewMulBaseData((MulBasedataDynamicObjectCollection) propVal, this.getView().getPageId());
                            this.getModel().getDataEntity().set(propertyName, newMulBaseData);
                        } else {
                            getModel().setValue(propertyName, propVal);
                        }
                    }
                }
            }
        }
        setValueForEntry(dataDy, entryPropList);
    }

    /**
     * 处理实体类型 将数据放入到单据体中
     */
    private void setValueForEntry(DynamicObject dataDy, List<EntryProp> entryPropList) {
        // Row counts are aligned by creating the source count minus the entry's default rows: 5
        // source rows with 1 default row give 4 new rows and 5 in all. When the source has no more
        // rows than the defaults, nothing is created, and the default rows beyond the source count
        // are left unchanged.
        entryPropList.forEach(entry -> {
            String entryNum = entry.getName();
            DataEntityPropertyCollection entryFields = entry.getDynamicCollectionItemPropertyType().getProperties();
            DynamicObjectCollection currentEntryCol = dataDy.getDynamicObjectCollection(entry);
            int createRowCount = currentEntryCol.size() - entry.getDefaultRows();
            if (createRowCount > 0) {
                getModel().batchCreateNewEntryRow(entryNum, createRowCount);
            }
            DynamicObjectCollection newDynamicObjectCollection = (DynamicObjectCollection) getModel().getValue(entryNum);
            for (int i = 0; i < currentEntryCol.size(); i++) {
                DynamicObject dyRow = currentEntryCol.get(i);
                DynamicObject dyNewRow = newDynamicObjectCollection.get(i);
                // Indexes are matched one to one, so a missing row on either side skips that pair.
                if (dyRow != null && dyNewRow != null) {
                    for (IDataEntityProperty entryField : entryFields) {
                        String entryFiledNum = entryField.getName();
                        // Row identity, order and multi-language fields are never copied, so the
                        // new rows keep their own keys and sequence.
                        if (HRStringUtils.equals("id", entryFiledNum) || HRStringUtils.equals("seq", entryFiledNum)
                                || HRStringUtils.equals("masterid", entryFiledNum)
                                || HRStringUtils.equals("multilanguagetext", entryFiledNum)) {
                            continue;
                        }
                        Object value = dyRow.get(entryField);
                        if (value == null) {
                            continue;
                        }
                        if (value instanceof MulBasedataDynamicObjectCollection) {
                            // 多选基础资料复制为新的集合
                            MulBasedataDynamicObjectCollection newMulBaseData = HisAttachmentFiledService.getInstance().copyNewMulBaseData((MulBasedataDynamicObjectCollection) value, this.getView().getPageId());
                            dyNewRow.set(entryFiledNum, newMulBaseData);
                            continue;
                        }
                        // Sub-entry fields are rebuilt row by row, and all other values are copied
                        // by reference.
                        if (entryField instanceof SubEntryProp) {
                            //子单据体
                            setValueForSubEntry(currentEntryCol, entryField, i, dyNewRow);
                        } else {
                            dyNewRow.set(entryFiledNum, dyRow.get(entryFiledNum));
                        }
                    }
                    // Each copied row is marked as business-changed, with change flags set to a
                    // single word of 1.
                    this.getModel().getEntryEntity(entryNum).get(i).getDataEntityState().setBizChanged(true);
                    this.getModel().getEntryEntity(entryNum).get(i).getDataEntityState().setBizChangeFlags(new long[]{1L});
                }
            }
            this.getModel().setValue(entryNum, newDynamicObjectCollection);
        });
    }

    @ExcludeFromJacocoGeneratedReport
    private void setValueForSubEntry(DynamicObjectCollection currentEntryCol, IDataEntityProperty entryField, int i, DynamicObject dyNewRow) {
        String entryFiledNum = entryField.getName();
        DynamicObjectCollection subCol = (DynamicObjectCollection) this.getModel().getValue(entryFiledNum, i);
        subCol.clear();
        currentEntryCol.get(i).getDynamicObjectCollection(entryFiledNum).forEach(dy -> {
            DataEntityPropertyCollection properties = dy.getDynamicObjectType().getProperties();
            DynamicObject subEntryObj = subCol.addNew();
            subEntryObj.getDataEntityState().setBizChanged(true);
            subEntryObj.getDataEntityState().setBizChangeFlags(new long[]{1L});
            properties.forEach(prop -> {
                if (HRStringUtils.equals("id", prop.getName()) || HRStringUtils.equals("seq", prop.getName())
                        || HRStringUtils.equals("masterid", prop.getName())
                        || HRStringUtils.equals("multilanguagetext", prop.getName())) {
                    return;
                }
                Object value = dy.get(prop.getName());
                if (value == null) {
                    return;
                }
                if (value instanceof MulBasedataDynamicObjectCollection) {
                    // 多选基础资料复制为新的集合
                    MulBasedataDynamicObjectCollection newMulBaseData = HisAttachmentFiledService.getInstance().copyNewMulBaseData((MulBasedataDynamicObjectCollection) value, this.getView().getPageId());
                    subEntryObj.set(prop.getName(), newMulBaseData);
                } else {
                    subEntryObj.set(prop.getName(), value);
                }
            });

        });
        dyNewRow.set(entryField.getName(), subCol);
    }

    /**
     * open_data_page first sets the save and confirm buttons by isTemp and hides disable. Since it
     * matches none of the actions in the following chain, it then also goes through the final
     * branch.
     */
    @ExcludeFromJacocoGeneratedReport
    private void setBillStatusForHisPage(boolean isTemp, String action) {
        //查看数据页面
        if (HRStringUtils.equals(action, "open_data_page")) {
            this.getView().setVisible(isTemp, "confirmchange", "bar_save");
            this.getView().setVisible(false, "bar_disable");
        }
        if (HRStringUtils.equals(action, "open_insert_new_data_page")
                || HRStringUtils.equals(action, "open_copy_his_data_page")) {
            ((IBillView) this.getView()).setBillStatus(BillOperationStatus.ADDNEW);
            this.getPageCache().put("pageStatus", "addnew");
            this.getView().setVisible(false, "bar_revise", "bar_reviserecord");
        } else if (HRStringUtils.equals(action, "open_insert_data_page")) {
            ((IBillView) this.getView()).setBillStatus(BillOperationStatus.EDIT);
            this.getPageCache().put("pageStatus", "edit");
            this.getView().setVisible(false, "bar_revise", "bar_reviserecord");
        } else if (HRStringUtils.equals(action, "modify_data_page")) {
            // On the modify page, save and confirm show only for a temporary version. A
            // non-temporary one gets view or audit status with revise shown, and either way the
            // page is marked as a version data page.
            this.getView().setVisible(isTemp, "confirmchange", "bar_save");
            if (isTemp) {
                this.getView().setVisible(false, "bar_revise");
                this.getView().setVisible(false, "bar_reviserecord");
            } else {//不是临时版本
                kd.hr.hbp.formplugin.web.newhismodel.pluginservice.impl.HisLineTimeTplFormEditService.getInstance().setBillStatusViewOrAudit(this.getView(), this.getModel());
                this.getView().setVisible(true, "bar_revise");
                this.setReviseRecord();
            }
            this.getView().setVisible(false, "bar_disable");
            this.getPageCache().put("pageStatus", "modify");
            this.getView().getFormShowParameter().setCustomParam("isVersionDataPage", "1");
        } else {
            //历史版本数据页面
            Object tempPageStatusView = this.getView().getFormShowParameter().getCustomParam("tempPageStatusView");
            //历史维护列表当前数据为临时版本时，打开的是编辑页面，其他是查看页面
            if (isTemp && !Objects.equals(tempPageStatusView, "1")) {
                ((IBillView) this.getView()).setBillStatus(BillOperationStatus.EDIT);
                this.getPageCache().put("pageStatus", "edit");
                this.getView().setVisible(false, "bar_revise", "bar_reviserecord");
            } else {
                kd.hr.hbp.formplugin.web.newhismodel.pluginservice.impl.HisLineTimeTplFormEditService.getInstance().setBillStatusViewOrAudit(this.getView(), this.getModel());
                this.getPageCache().put("pageStatus", "view");
                // 隐藏附件上传按钮
                HisAttachmentTool.hideAttachmentsBtn(this.getView());
                //加载时修订记录按钮是否可见由先前赋的值确定
                setReviseRecord();
                if (this.getModel().getDataEntityType().getProperties().containsKey("versionsource")) {
                    String versionSource = (String) this.getModel().getValue("versionsource");
                    // Versions whose source is the original data sink never show revise. Others
                    // show it only when openrevise is "1" in the cache.
                    if (EnumHisVersionSource.ORIGIN_DATA_SINK.getType().equals(versionSource)) {
                        this.getView().setVisible(false, "bar_revise");
                    } else {
                        String enableRevise = getPageCache().get("openrevise");
                        if (HRStringUtils.equals(enableRevise, "1")) {
                            this.getView().setVisible(true, "bar_revise");
                        } else {
                            this.getView().setVisible(false, "bar_revise");
                        }
                    }
                }
                if (Objects.equals(tempPageStatusView, "1")) {
                    this.getView().setVisible(false, "confirmchange", "bar_save", "bar_revise");
                }
            }
            this.getView().getFormShowParameter().setCustomParam("isVersionDataPage", "1");
        }
    }

    /**
     * A null or 0 boid is replaced from the show parameters, and an existing value is kept.
     */
    private void setCurrentBoId() {
        Long boid = (Long) this.getModel().getValue("boid");
        if (boid == null || boid == 0) {
            this.getModel().setValue("boid", HRLongValueParseService.getInstance().getLongValueFromMap(this.getView().getFormShowParameter().getCustomParams(), "boid"));
        }
    }

    private void showBtnForEnabledData() {//列表打开且审核通过的数据显示插入数据和历史版本按钮
        // The buttons appear only for list-opened data whose status is "C", with revise added when
        // openrevise is "1". The refresh at the end runs in every case and passes through the
        // refresh case of afterDoOperation.
        if (this.isFromListView() && this.getModel().getDataEntityType().getProperties().containsKey("status")
                && HRStringUtils.equals(this.getModel().getDataEntity().getString("status"), "C")) {
            String enableRevise = getPageCache().get("openrevise");
            if (HRStringUtils.equals(enableRevise, "1")) {
                this.getView().setVisible(true, "insertdatabtn", "hisversionbtn", "bar_revise");
            } else {
                this.getView().setVisible(true, "insertdatabtn", "hisversionbtn");
            }
        }
        this.getView().invokeOperation("refresh");
    }


    private boolean isFromListView() {
        // A missing key counts as opened from the list. Only "1" marks the page as not from the
        // list.
        String notFromListView = this.getPageCache().get("notFromListView");
        return !HRStringUtils.equals(notFromListView, "1");
    }


    /**
     * Empty boids skip the check. Only a Long or Integer that is non-zero triggers an existence
     * query on the entity, so a boid of any other type is never checked. The thrown business
     * exception aborts the operation that called beforeDoOperation.
     */
    private void dataDeleteValidate() {
        Object boIdValue = this.getModel().getValue("boid");
        if (ObjectUtils.isEmpty(boIdValue)) {
            return;
        }
        boolean isNotEqualsZero = false;
        if (boIdValue instanceof Long) {
            isNotEqualsZero = (Long) boIdValue != 0;
        } else if (boIdValue instanceof Integer) {
            isNotEqualsZero = (int) boIdValue != 0;
            LOGGER.info("boIdValue:{} is Integer",boIdValue);
        }

        if (isNotEqualsZero && !ORM.create().exists(this.getModel().getDataEntityType().getName(), boIdValue)) {
            throw new KDBizException(BosErrorCode.operationFailed, new Object[]{ResManager.loadKDString("数据已不存在，请刷新页面。", "HisLineTimeTplFormEdit_1", "hrmp-hbp-formplugin", new Object[0])});
        }
    }


    private String getFromPage() {
        // A missing parameter returns null, which afterLoadData and handlePageStatus treat as a
        // page opened without a history origin.
        String fromPage = (String) this.getView().getFormShowParameter().getCustomParam("fromPage");
        return fromPage;
    }


    private boolean getRefreshReadOnly() {
        // Only the view-data action counts as read-only for refresh.
        if ("open_data_page".equals(getAction())) {
            return true;
        }
        return false;
    }

    private String getAction() {
        String action = (String) this.getView().getFormShowParameter().getCustomParam("his_action");
        return action;
    }

    /**
     * 查看详情页面  设置修订记录按钮是否显示
     */
    private void setReviseRecord() {
        // The parameter comes from handlePageStatus. When it is absent, the button keeps whatever
        // visibility it already had.
        if (this.getView().getFormShowParameter().getCustomParams().containsKey("existReviseRecord")) {
            boolean existReviseRecord = (boolean) this.getView().getFormShowParameter().getCustomParam("existReviseRecord");
            if (!existReviseRecord) {//不存在修订时隐藏修订记录按钮
                this.getView().setVisible(false, "bar_reviserecord");
            } else {
                this.getView().setVisible(true, "bar_reviserecord");
            }
        }
    }


    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        // The caption is set on the show parameter before the form opens, so the first render
        // already shows it.
        HisLineTimeChangeTitleService.getInstance().setCaptionForPreOpenForm(e.getFormShowParameter());
    }

    /**
     * 处理附件字段，将前端传过来的附件临时存储信息存到数据库
     */
    private void processAttachmentFields(OperateOption operateOption) {

        // Returns without doing anything when the option, entity id, entity type or page id is
        // missing. The bill number is read only when the entity is a bill type with a number
        // field, so billNo otherwise stays empty. The attachments held on this page are then
        // persisted against the current data entity through the operation option.
        if (operateOption == null) {
            return;
        }
        //1、获取表单标识和附件字段
        String entityNumber = this.getView().getEntityId();
        if (HRStringUtils.isEmpty(entityNumber)) {
            return;
        }
        IDataEntityType dataEntityType = this.getModel().getDataEntity().getDataEntityType();
        if (dataEntityType == null) {
            return;
        }
        String billNo = "";
        String numberFiled = ((BillEntityType) dataEntityType).getBillNo();
        if (dataEntityType instanceof BillEntityType && HRStringUtils.isNotEmpty(numberFiled)) {
            billNo = this.getModel().getDataEntity().getString(numberFiled);
        }
        // 2.调用默认附件服务，生成附件数据
        String pageId = this.getView().getPageId();
        if (HRStringUtils.isEmpty(pageId)) {
            return;
        }

        HisAttachmentFiledService.getInstance().persistAttachments(operateOption, entityNumber, billNo, pageId, null, new DynamicObject[]{this.getModel().getDataEntity()});


    }
}
