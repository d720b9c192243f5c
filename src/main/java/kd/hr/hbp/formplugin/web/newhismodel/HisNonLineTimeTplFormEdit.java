/*
 * Drives the edit page for history-versioned records that have no timeline. It picks the visible
 * toolbar buttons and the bill status from custom show parameters such as fromPage, isChange,
 * fromHisPageToEdit and isVersionDataPage, and from the loaded status, enable and datastatus
 * values. The "change" operation opens a second page carrying isChange and pkId; that page's
 * afterCreateNewData copies the stored record into the new model, and its save and confirm
 * operations are refused when the record is no longer temporary. On a revise page, save runs
 * twice: the first pass asks for confirmation, and the second pass, marked by the page cache flag
 * hisReviseConfirm, checks permission and sets status C. The page cache keys pageStatus and
 * openrevise pass state from afterBindData to afterDoOperation.
 */
package kd.hr.hbp.formplugin.web.newhismodel;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.base.BaseShowParameter;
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
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.SaveAndNew;
import kd.bos.entity.property.AttachmentProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.SubEntryProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.service.attachment.AttachmentServiceImpl;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.hbp.business.application.impl.common.HRLongValueParseService;
import kd.hr.hbp.business.domain.repository.HisCommonEntityRepository;
import kd.hr.hbp.business.domain.service.attachment.HisAttachmentFiledService;
import kd.hr.hbp.business.domain.service.impl.newhismodel.hisversion.HisVersionReviseService;
import kd.hr.hbp.business.domain.util.HisModelEditAuditTool;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.business.util.HRBaseDataConfigUtil;
import kd.hr.hbp.common.cache.HRPageCache;
import kd.hr.hbp.common.constants.HRBaseConstants;
import kd.hr.hbp.common.constants.newhismodel.EnumHisDataVersionStatus;
import kd.hr.hbp.common.constants.newhismodel.HisFieldNameConstants;
import kd.hr.hbp.common.constants.newhismodel.HisLineTimeTplConstants;
import kd.hr.hbp.common.constants.newhismodel.HisSysConstants;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.hr.hbp.formplugin.web.newhismodel.pluginservice.impl.HisLineTimeTplFormEditService;
import kd.hr.hbp.formplugin.web.newhismodel.pluginservice.impl.HisNoLineTimeChangeTitleService;
import kd.hr.hbp.formplugin.web.util.newhismodel.HisAttachmentTool;
import kd.hr.hbp.formplugin.web.util.newhismodel.HisModelEditBtnGenTool;
import kd.hr.hbp.formplugin.web.util.newhismodel.HisModelEditBuTool;
import kd.hr.hbp.formplugin.web.util.newhismodel.HisShowFormHandler;

import org.springframework.util.DigestUtils;

/**
 * @class:HisNonLineTimeTplFormEdit
 * @desc: 无时间轴-基础数据/单据编辑页模板
 */
@ExcludeFromJacocoGeneratedReport
public class HisNonLineTimeTplFormEdit extends HRDataBaseEdit implements UploadListener, HRBaseConstants,
    HisFieldNameConstants, HisSysConstants, HisLineTimeTplConstants {

    /**
     * Attachment controls are registered after the base registration so that this plugin, as the
     * UploadListener, receives remove events for them.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        HisAttachmentTool.registerAttachments(this.getView(), this);
    }

    @Override
    public void remove(UploadEvent evt) {
        // The plain removal runs first and the revise-specific cleanup second, so both the page's
        // attachment state and the revise bookkeeping drop the removed file.
        HisAttachmentTool.remove(evt, this.getView(), this.getModel());
        HisAttachmentTool.removeFromRevise(evt, this.getView(), this.getModel());
    }

    /**
     * Runs only on a page opened with isChange true, which is what the "change" branch of
     * afterDoOperation sends. On any other new page this does nothing beyond the base behaviour.
     */
    @Override
    public void afterCreateNewData(EventObject evt) {
        super.afterCreateNewData(evt);
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // The value is null when the parameter is absent, so the nonNull check below must come
        // before unboxing.
        Boolean isChange = ((Boolean)customParams.get("isChange"));
        IDataModel model = this.getModel();
        if (Objects.nonNull(isChange) && isChange) {
            // pkId holds the id of the record the change page was opened from, as put into the
            // custom parameters by the "change" branch of afterDoOperation.
            Long pkId = HRLongValueParseService.getInstance().getLongValueFromMap(customParams, "pkId");
            String entityName = model.getDataEntityType().getName();
            // getChangeViewDy prefers the pending temporary copy of the record, so unsaved changes
            // from an earlier changesave are loaded again rather than the stored version.
            DynamicObject dataDy = getChangeViewDy(pkId, entityName);
            // If nothing is found, the new page keeps its default values and the status reset
            // below is skipped.
            if (!HRObjectUtils.isEmpty(dataDy)) {
                // 如果是变更新增则将原数据的字段值设置到变更新增单据中
                setAllField(dataDy);
                // A current-version row is copied without its change description, so the user
                // writes a new one for this change.
                if (dataDy.getBoolean("iscurrentversion")) {
                    // 若为当前版本数据，则把变更说明赋为空
                    model.setValue("changedescription", "");
                }
                // 存在状态字段时将状态重置为A
                Map<String, IDataEntityProperty> allFields = model.getDataEntityType().getAllFields();
                // Only entities that declare a status field are reset, because setValue on a
                // missing field cannot be applied.
                if (allFields.containsKey("status")) {
                    model.setValue("status", "A");
                }
            }
        }
    }

    @Override
    public void beforeBindData(EventObject evt) {
        // The slide-bill setting is sent through the client proxy before any revise-specific work,
        // so it applies to every page that uses this plugin.
        super.beforeBindData(evt);
        IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
        ReviseRecordEdit.setSlideBill(proxy);
        // 修订页面重新生成附件字段
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String fromPage = (String)customParams.get("fromPage");
        // fromPage "revise" is set by the page that opens a revision; only there are attachment
        // values given fresh copies before the data is bound.
        if (HRStringUtils.equals(fromPage, "revise")) {
            DataEntityPropertyCollection collection = this.getModel().getDataEntityType().getProperties();
            // Each top-level property goes through setTempAttachField with its current value; only
            // attachment fields and entry properties are changed, and entries are walked row by
            // row.
            collection.forEach(entityProperty -> setTempAttachField(this.getModel().getDataEntity(),  entityProperty, getModel().getValue(entityProperty.getName())));
        }
    }

    @Override
    public void afterLoadData(EventObject event) {
        super.afterLoadData(event);
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String fromPage = (String)customParams.get("fromPage");
        // A null fromPage means an ordinary open, such as from a list; the history and revise
        // pages send their own value.
        if (fromPage == null) {
            // needEdit comes from the shared line-time service and reads the page cache; only when
            // it is false is the bill status changed here.
            boolean needEdit = HisLineTimeTplFormEditService.getInstance().needEdit(this.getView().getPageCache(), this.getModel());
            if (!needEdit) {
                Map<String, IDataEntityProperty> allFields = this.getModel().getDataEntityType().getAllFields();
                if (getView().getFormShowParameter().getStatus() == OperationStatus.EDIT
                    && allFields.containsKey("status") && allFields.containsKey("enable")) {
                    String status = (String) this.getModel().getValue("status");
                    String enable = (String) this.getModel().getValue("enable");
                    // For example, status "C" with enable "1" switches an EDIT open to the AUDIT
                    // bill status, while status "C" with enable "10" leaves it unchanged.
                    if (HRStringUtils.equals(status, "C") && !HRStringUtils.equals(enable, "10")) {
                        ((BillShowParameter)this.getView().getFormShowParameter())
                            .setBillStatus(BillOperationStatus.AUDIT);
                    }
                }
            }
        } else if (HRStringUtils.equals(fromPage, "fromHisAction")) {
            // On a page opened from a history action, only TEMP rows stay editable; any other
            // datastatus forces the VIEW bill status.
            String dataStatus = (String) this.getModel().getValue("datastatus");
            if (!HRStringUtils.equals(dataStatus, EnumHisDataVersionStatus.TEMP.getStatus())) {
                ((BillShowParameter)this.getView().getFormShowParameter()).setBillStatus(BillOperationStatus.VIEW);
            }
        }
    }

    @Override
    @ExcludeFromJacocoGeneratedReport
    public void afterBindData(EventObject e) {
        // Every branch that matches a special fromPage returns early, so handleViewButton,
        // isShowReviseBtn and the title setup run only on ordinary opens.
        super.afterBindData(e);
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        Map<String, Object> customParams = view.getFormShowParameter().getCustomParams();
        String fromPage = (String)customParams.get("fromPage");
        String fromHisPageToEdit = (String)customParams.get("fromHisPageToEdit");
        // needAudit is computed once and passed to the button helpers of each branch.
        boolean needAudit = HisModelEditAuditTool.getNeedAuditForBillEdit(model, view);
        // 隐藏多版本表格
        view.setVisible(Boolean.FALSE, "hisversion");
        // Revise branch: the revise button bar is built, revise and base-data fields are enabled,
        // and the bill is put into EDIT whatever status it was opened with.
        if (HRStringUtils.equals(fromPage, "revise")) {
            // 版本修订页面按钮处理
            HisModelEditBtnGenTool.createBillEditNonHisBtnBarForRevise(view, needAudit);
            HisModelEditBuTool.setReviseFieldsEnable(view, model);
            HisModelEditBuTool.setBuFieldsEnable(view, model);
            ((IBillView)this.getView()).setBillStatus(BillOperationStatus.EDIT);
            // pageStatus records the mode this page settled on; each branch of afterBindData and
            // handleViewButton writes its own value.
            this.getPageCache().put("pageStatus", "edit");
            // The revise and revise-record buttons are hidden because the page is already a
            // revision.
            view.setVisible(Boolean.FALSE, "bar_revise", "bar_reviserecord");
            // 版本数据页面显示多版本表格，但不可编辑
            if (this.getView().getFormShowParameter().getCustomParams().containsKey("isVersionDataPage")) {
                // The version grid is shown but disabled, so version rows can be read but not
                // changed while revising.
                this.getView().setVisible(Boolean.TRUE, "hisversion");
                this.getView().setEnable(Boolean.FALSE, "hisversion");
            } else {
                this.getView().setVisible(Boolean.FALSE, "hisversion");
            }
            // 重置状态并清除数据修改标识
            if (this.getModel().getDataEntityType().getAllFields().containsKey("status")) {
                // Setting status marks the model dirty, so setDataChanged(false) must follow or
                // the reset alone would count as an unsaved edit.
                this.getModel().setValue("status", "A");
                this.getModel().setDataChanged(false);
            }
            return;
        } else if (HRStringUtils.equals("openVersionPage", fromPage)) {
            // 版本查看页面按钮处理
            HisModelEditBtnGenTool.createBillEditReviseBtnBar(this.getView(), fromPage);
            ((IBillView)this.getView()).setBillStatus(BillOperationStatus.VIEW);
            // The version view page hides pagepanel and stays read-only, with pageStatus "view".
            this.getView().setVisible(Boolean.FALSE, "pagepanel");
            this.getPageCache().put("pageStatus", "view");
            return;
        } else if (HRStringUtils.equals(fromPage, "fromHisAction")
            && HRStringUtils.equals(fromHisPageToEdit, "fromHisAction")) {
            // The revise-record lookup runs only for a saved record whose id is not 0; a new
            // record has no records to look up.
            if (this.getModel().getValue("id") != null && (long)this.getModel().getValue("id") != 0) {
                HisVersionReviseService service = new HisVersionReviseService();
                boolean existReviseRecord = service.isExistReviseRecord(this.getModel().getDataEntityType().getName(),
                    String.valueOf(this.getModel().getValue("id")));
                // The result is stored as a custom parameter before updateHisEditView runs,
                // because that method reads existReviseRecord to decide whether bar_reviserecord
                // stays visible.
                this.getView().getFormShowParameter().setCustomParam("existReviseRecord", existReviseRecord);
            }
            // 历史数据-同无时间轴变更编辑页
            updateHisEditView(view, model, needAudit);
            // 此处需要再次控制基础数据编号
            HisModelEditBuTool.setBuFieldsEnable(view, model);
            return;
        }
        // Ordinary opens go through handleViewButton, then isShowReviseBtn, which may hide
        // bar_revise again according to the entity's openrevise setting.
        this.handleViewButton(model, view, customParams);
        this.isShowReviseBtn();
        // 设置单据编辑页标题
        HisNoLineTimeChangeTitleService.getInstance().setHisModelTitle(this.getView(), null, this.getModel(), false);
    }

    /**
     * 历史数据编辑页
     *
     * @param view      视图界面
     * @param model     数据模型
     * @param needAudit 是否需启用审核
     */
    @ExcludeFromJacocoGeneratedReport
    private void updateHisEditView(IFormView view, IDataModel model, boolean needAudit) {
        // 按钮处理
        HisModelEditBtnGenTool.createBillEditNonHisBtnBar(view, needAudit);
        // 获取历史数据的状态
        String dataStatus = (String) model.getValue("datastatus");
        // 临时数据可编辑，其余只能查看
        if (HRStringUtils.equals(dataStatus, EnumHisDataVersionStatus.TEMP.getStatus())) {
            // 隐藏“保存确认”按钮
            if (!needAudit) {
                // Without an audit step, the save-confirm button is hidden and only the other
                // change buttons remain.
                view.setVisible(Boolean.FALSE, "bar_changesave");
            }
            // 编辑页面,设置编辑页面状态
            ((IBillView)view).setBillStatus(BillOperationStatus.EDIT);
            // 若基础数据编号没进行控制，则该编号可编辑，否则只能查看不能编辑
            List<CodeRuleInfo> allCodeRule =
                CodeRuleCache.getAllCodeRuleByEntity(model.getDataEntityType().getName());
            // The number field is enabled only when the entity has code rules; with no rules, the
            // field keeps the state the earlier helpers set.
            if ((allCodeRule != null) && (!allCodeRule.isEmpty())) {
                // The number property name comes from BasedataEntityType, so this branch expects
                // the entity type to be a base data type.
                String codeField = ((BasedataEntityType)model.getDataEntityType()).getNumberProperty();
                view.setEnable(Boolean.TRUE, codeField);
            }
            // A temporary row is the only history state that leaves the page in "edit".
            this.getPageCache().put("pageStatus", "edit");
            //隐藏版本修订按钮
            this.getView().setVisible(Boolean.FALSE, "bar_revise", "bar_reviserecord");
        } else {
            // 不显示“保存确认”及确认变更按钮
            view.setVisible(Boolean.FALSE, "bar_changesave", "bar_auditconfirmchange",
                "bar_confirmchange");
            // 设置历史版本可显示
            view.setVisible(Boolean.TRUE, "hisversion");
            // 历史数据编辑页面,设置查看状态
            ((IBillView)view).setBillStatus(BillOperationStatus.VIEW);
            // 隐藏文档管理控件
            HisAttachmentTool.hideAttachmentsBtn(view);
            // Every non-temporary history row is shown read-only, with the version grid visible
            // and attachment buttons hidden.
            this.getPageCache().put("pageStatus", "view");
            // The key is present only when afterBindData found a saved id, so the revise-record
            // button is hidden only when a lookup actually returned false.
            if (this.getView().getFormShowParameter().getCustomParams().containsKey("existReviseRecord")) {
                boolean existReviseRecord = (boolean)this.getView().getFormShowParameter().getCustomParam("existReviseRecord");
                if (!existReviseRecord) {
                    this.getView().setVisible(Boolean.FALSE, "bar_reviserecord");
                }
            }
        }
        // Runs on both branches, so a disabled revise setting hides bar_revise even on an editable
        // temporary row.
        this.isShowReviseBtn();
    }

    /**
     * 获取数据源事件配置，根据openrevise判断是否显示版本修订按钮
     */
    private void isShowReviseBtn() {
        // Asks the hrcs history-model service for the event settings of this entity by its name;
        // the result is read as a map of string values.
        Map<String, String> hisEntityEventMap = (Map)HRMServiceHelper.invokeHRMPService("hrcs", "IHRCSHismodelService"
            , "getHisEntityEventBo", new Object[] {this.getModel().getDataEntityType().getName()});
        // An empty map means no settings exist, and revise is treated as enabled by storing
        // openrevise "1".
        if (hisEntityEventMap.isEmpty()) {
            this.getPageCache().put("openrevise", "1");
        } else {
            // Only an explicit "0" hides bar_revise, and in that case openrevise is not written,
            // so later audit, enable and disable handling does not show bar_revise again.
            if (HRStringUtils.equals(hisEntityEventMap.get("openrevise"), "0")) {
                this.getView().setVisible(Boolean.FALSE, "bar_revise");
            } else {
                this.getPageCache().put("openrevise", "1");
            }
        }
    }

    /**
     * 处理视图按钮
     *
     * @param model         数据模型
     * @param view          视图界面
     * @param customParams  自定义参数
     */
    private void handleViewButton(final IDataModel model, final IFormView view,
                                  final Map<String, Object> customParams) {
        // 获取审核配置
        Map<String, Object> statusMap = HRBaseDataConfigUtil.getStatus(getView().getModel().getDataEntityType()
                .getName());
        // auditcheck is unboxed from the configuration map, so the map returned for this entity
        // must contain that key.
        boolean needAudit = (boolean)statusMap.get("auditcheck");

        String enableStatus = (String) statusMap.get("enablestatus");
        // bar_unaudit is shown only when audit is required and the configured enablestatus is
        // "10"; every other combination hides it.
        view.setVisible(needAudit && HRStringUtils.equals(enableStatus, "10"), "bar_unaudit");
        // The change branch comes first, so a page with isChange true is handled as a change page
        // even when it was opened with EDIT status.
        if (Objects.nonNull(customParams) && Objects.nonNull(customParams.get("isChange"))
            && (boolean)customParams.get("isChange")) {
            // 变更按钮处理
            HisModelEditBtnGenTool.createBillEditNonHisBtnBar(view, needAudit);
            this.getView().setVisible(Boolean.FALSE, "bar_revise", "bar_reviserecord");
            ((IBillView)view).setBillStatus(BillOperationStatus.EDIT);
            HisModelEditBuTool.setBuFieldsEnable(view, model);
            // Attachment controls are switched to the non-timeline change mode so files can be
            // edited on the change copy.
            HisAttachmentTool.setAttachmentsForNonTime(view);
            String formId = model.getDataEntityType().getName();
            List<CodeRuleInfo> allCodeRule = CodeRuleCache.getAllCodeRuleByEntity(formId);
            if ((allCodeRule != null) && (!allCodeRule.isEmpty())) {
                // The code-rule branch reloads the record by pkId, the same key afterCreateNewData
                // used, so the number shown matches the loaded row.
                Long pkId = HRLongValueParseService.getInstance().getLongValueFromMap(customParams, "pkId");
                String codeField = ((BasedataEntityType)model.getDataEntityType()).getNumberProperty();
                // 从数据库重新获取该编号值
                DynamicObject dataDy = getChangeViewDy(pkId, formId);
                // getChangeViewDy returns the temporary copy when one exists, so a number already
                // changed in an unconfirmed change is kept.
                model.setValue(codeField, dataDy.getString(codeField));
                view.setEnable(Boolean.TRUE, codeField);
                // 清空编号字段设置的数据状态
                model.setDataChanged(false);
            }
            this.getPageCache().put("pageStatus", "edit");
        } else if (view.getFormShowParameter().getStatus() == OperationStatus.ADDNEW) {
            // 新增按钮处理
            ((IBillView)view).setBillStatus(BillOperationStatus.ADDNEW);
            view.setVisible(Boolean.FALSE, "bar_change", "bar_hisinfo", "bar_confirmchange", "bar_auditconfirmchange",
                "bar_changesave", "changedescription","bar_revise","bar_reviserecord");
            this.getPageCache().put("pageStatus", "addnew");
        } else if (getView().getViewNoPlugin(getView().getFormShowParameter().getParentPageId()) == null
            || getView().getViewNoPlugin(getView().getFormShowParameter().getParentPageId()) instanceof ListView) {
            Map<String, IDataEntityProperty> allFields = model.getDataEntityType().getAllFields();
            // Only entities with both status and enable fields reach the status-based rules;
            // entities missing either field fall to the plain EDIT or VIEW branches below.
            if (view.getFormShowParameter().getStatus() == OperationStatus.EDIT && allFields.containsKey("status") && allFields.containsKey("enable")) {
                String status = (String)model.getValue("status");
                String enable = (String)model.getValue("enable");
                // Status "C" with enable other than "10" is treated as an audited record: the bill
                // goes to AUDIT and the page offers change, history and revise instead of editing.
                if (HRStringUtils.equals(status, "C") && !HRStringUtils.equals(enable, "10")) {
                    ((IBillView)view).setBillStatus(BillOperationStatus.AUDIT);
                    //直接按查看显示
                    view.setVisible(Boolean.TRUE, "bar_change", "bar_hisinfo","bar_revise");
                    view.setVisible(Boolean.FALSE, "bar_changesave", "bar_confirmchange", "bar_auditconfirmchange", "changedescription", "bar_reviserecord", "bar_modify","bar_audit");
                    HisAttachmentTool.hideAttachmentsBtn(view);
                    this.getPageCache().put("pageStatus", "view");
                } else {
                    //查看按钮处理
                    view.setVisible(Boolean.FALSE, "bar_change", "bar_hisinfo", "bar_confirmchange", "bar_auditconfirmchange", "bar_changesave", "changedescription","bar_revise","bar_reviserecord");
                    // Status "A" stays editable; status "B" is read-only with the audit button
                    // shown.
                    if (HRStringUtils.equals(status, "A")) {
                        this.getPageCache().put("pageStatus", "edit");
                    } else if (HRStringUtils.equals(status, "B")) {
                        this.getPageCache().put("pageStatus", "view");
                        view.setVisible(Boolean.TRUE, "bar_audit");
                    } else if (HRStringUtils.equals(status, "C") && HRStringUtils.equals(enable, "10")) {
                        if (needAudit) {
                            this.getPageCache().put("pageStatus", "view");
                        } else {
                            this.getPageCache().put("pageStatus", "edit");
                        }
                    }
                }
            } else if (view.getFormShowParameter().getStatus() == OperationStatus.EDIT) {
                // 编辑按钮处理
                ((IBillView)view).setBillStatus(BillOperationStatus.VIEW);
                view.setVisible(Boolean.TRUE, "bar_change", "bar_hisinfo","bar_revise");
                view.setVisible(Boolean.FALSE, "bar_changesave", "bar_confirmchange", "bar_auditconfirmchange", "changedescription","bar_reviserecord","bar_modify","bar_new");
                HisAttachmentTool.hideAttachmentsBtn(view);
                this.getPageCache().put("pageStatus", "view");
            } else if (view.getFormShowParameter().getStatus() == OperationStatus.VIEW) {
                // 查看按钮处理
                view.setVisible(Boolean.FALSE, "bar_confirmchange", "bar_auditconfirmchange",
                    "changedescription","bar_reviserecord","bar_modify");
                this.getPageCache().put("pageStatus", "view");
                // In VIEW, the change, history and revise buttons stay only for status "C" with
                // enable other than "10"; for example status "A" hides them, and so does status
                // "C" with enable "10".
                if (allFields.containsKey("status") && allFields.containsKey("enable")) {
                    String status = (String) model.getValue("status");
                    String enable = (String) model.getValue("enable");
                    if (!HRStringUtils.equals(status, "C") || HRStringUtils.equals(enable, "10")) {
                        view.setVisible(Boolean.FALSE, "bar_change", "bar_hisinfo","bar_revise");
                    }
                }
            }
        } else {
            // 父页面不是列表时隐藏编辑相关按钮
            view.setVisible(Boolean.FALSE, "bar_change", "bar_changesave", "bar_hisinfo", "bar_confirmchange",
                "bar_auditconfirmchange", "bar_new", "bar_save", "bar_saveandnew", "bar_delete", "changedescription","bar_revise","bar_reviserecord","bar_modify");
        }
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        String itemKey = evt.getItemKey();
        // The three change-related items are routed to confirmation dialogs whose callback id
        // equals the operation key, so confirmCallBack can invoke the same operation when Yes is
        // chosen.
        switch (itemKey) {
            case "bar_changesave":
                showSaveConfrimDialog(evt, "changesave");
                break;
            case "bar_confirmchange":
                showChangeConfrimDialog(evt, "confirmchange");
                break;
            case "bar_auditconfirmchange":
                showChangeConfrimDialog(evt, "auditconfirmchange");
                break;
            default:
                break;
        }
    }

    /**
     * 修订配置消息提示
     * @param evt 操作数据
     */
    @ExcludeFromJacocoGeneratedReport
    private void setConfirmCallBack(BeforeDoOperationEventArgs evt) {
        //修订页面保存前进行确认
        String fromPage = (String) getView().getFormShowParameter().getCustomParam("fromPage");
        // On a revise page save takes two passes. The first has no flag, so it shows the confirm
        // dialog and cancels. On Yes, confirmCallBack stores hisReviseConfirm "1" and invokes save
        // again, and this branch then handles the confirmed save.
        if (HRStringUtils.equals(fromPage, "revise")) {
            String hisReviseConfirm = this.getPageCache().get("hisReviseConfirm");
            if (HRStringUtils.equals(hisReviseConfirm, "1")) {
                //确定保存后，将修订标识移除
                this.getPageCache().remove("hisReviseConfirm");
                //权限校验
                boolean hasPerm = validatePermission(evt);
                // When permission is missing, validatePermission has already cancelled the event
                // and shown the error, so nothing else is changed.
                if (!hasPerm) {
                    return;
                }
                if (getModel().getDataEntityType().getAllFields().containsKey("status")) {
                    //回填状态为C
                    getModel().setValue("status", "C");

                    //取消status字段的业务修改标记
                    List<IDataEntityProperty> iDataEntityProperties =
                            this.getModel().getDataEntity().getDataEntityState().GetDirtyProperties();
                    for (IDataEntityProperty iDataEntityProperty : iDataEntityProperties) {
                        if (HRStringUtils.equals(iDataEntityProperty.getName(), "status")) {
                            int ordinal = iDataEntityProperty.getOrdinal();
                            this.getModel().getDataEntity().getDataEntityState().setBizChanged(ordinal, false);
                            break;
                        }
                    }
                }
            } else {
                ConfirmCallBackListener confirmListener =
                        new ConfirmCallBackListener("saveConfirm", this);
                this.getView().showConfirm(
                    ResManager.loadKDString("保存后，将更新当前版本数据。确定保存吗？",
                            "HisLineTimeTplFormEdit_13", "hrmp-hbp-formplugin", new Object[0]),
                        MessageBoxOptions.OKCancel, confirmListener);
                // Cancelling the first pass stops the save until the user answers the dialog.
                evt.setCancel(true);
            }
        }
    }

    /**
     * 校验版本修订的权限
     * @param evt 后台回调参数
     * @return 校验是否通过
     */
    @ExcludeFromJacocoGeneratedReport
    private boolean validatePermission(BeforeDoOperationEventArgs evt) {
        // 权限控制，用户是否拥版本修订的权限
        long userId = RequestContext.get().getCurrUserId();
        // App id, entity name and form caption are collected first; the caption is used only in
        // the error message.
        String appId = getView().getFormShowParameter().getAppId();
        String entityName = getModel().getDataEntityType().getName();
        String caption = FormMetadataCache.getFormConfig(entityName).getCaption().getLocaleValue();
        String fromPage = (String) getView().getFormShowParameter().getCustomParam("fromPage");
        // Only revise pages are checked; every other caller gets true without any permission
        // lookup.
        if (HRStringUtils.equals(fromPage, "revise")) {
            // The current user is checked against a fixed permission item for this entity within
            // the page's app.
            boolean hasPermission = PermissionServiceHelper.checkPermission(Long.valueOf(userId), appId, entityName,
                    "2OPEM0HF65UC");
            if (!hasPermission) {
                getView().showErrorNotification(
                    String.format(
                            ResManager.loadKDString("无“%s”的“版本修订”权限，请联系管理员。",
                                "HisNonLineTimeTplFormEdit_2", "hrmp-hbp-formplugin", new Object[0]), caption));
                // A failed check both shows the notification and cancels the operation, so callers
                // only need the returned value to stop their own work.
                evt.setCancel(true);
            }
            return hasPermission;
        }
        return true;
    }

    @ExcludeFromJacocoGeneratedReport
    private void showChangeConfrimDialog(BeforeItemClickEvent evt, String callBackId) {
        // The dialog appears only when the entity has an enable field whose value is "0". Any
        // other value lets the click go on to run the operation with no prompt.
        if (getModel().getDataEntityType().getAllFields().containsKey("enable") &&
            HRStringUtils.equals(getModel().getValue("enable").toString(), "0")) {
            // The click is cancelled first; the operation runs later from confirmCallBack only if
            // the user picks Yes.
            evt.setCancel(true);
            this.getView().showConfirm(
                ResManager.loadKDString("确认变更后，此数据将被置为“可用”状态。确定执行此操作吗？",
                    "HisNonLineTimeTplFormEdit_1", "hrmp-hbp-formplugin", new Object[0]),
                MessageBoxOptions.OKCancel, new ConfirmCallBackListener(callBackId, this));
        }
    }

    @ExcludeFromJacocoGeneratedReport
    private void showSaveConfrimDialog(BeforeItemClickEvent evt, String callBackId) {
        // Same rule as the change dialog: only an enable value of "0" triggers the prompt, which
        // warns that saving will set the data to usable.
        if (getModel().getDataEntityType().getAllFields().containsKey("enable") &&
            HRStringUtils.equals(getModel().getValue("enable").toString(), "0")) {
            // Cancelling here stops changesave until confirmCallBack invokes it again after a Yes.
            evt.setCancel(true);
            this.getView().showConfirm(
                ResManager.loadKDString("保存后，此数据将被置为“可用”状态。确定保存吗？",
                    "HisNonLineTimeTplFormEdit_3", "hrmp-hbp-formplugin", new Object[0]),
                MessageBoxOptions.OKCancel, new ConfirmCallBackListener(callBackId, this));
        }
    }

    @Override
    @ExcludeFromJacocoGeneratedReport
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate op = (AbstractOperate)args.getSource();
        String operateKey = op.getOperateKey();
        switch (operateKey) {
            // All three change operations share one guard and the same option setup before they
            // run on the server.
            case "changesave":
            case "confirmchange":
            case "auditconfirmchange":
                // 校验当前数据是否已被他人确认变更
                Long id = (Long) getModel().getValue("id");
                if (id != null && id != 0) {
                    HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper(getModel().getDataEntityType().getName());
                    // The row is reloaded by id; if its datastatus is no longer TEMP, another user
                    // has confirmed the change, and the message shows the version that
                    // confirmation produced.
                    DynamicObject nonLineDy = HisCommonEntityRepository.getNonLineDy(hrBaseServiceHelper, id);
                    if (!HRObjectUtils.isEmpty(nonLineDy) &&
                        !HRStringUtils.equals(nonLineDy.getString("datastatus"), EnumHisDataVersionStatus.TEMP.getStatus())) {
                        String version = nonLineDy.getString("hisversion");
                        this.getView().showErrorNotification(String.format(ResManager.loadKDString(
                            "该数据已被他人确认变更，生成%s版本，无法继续操作，请重新打开页面。",
                            "HisLineTimeTplFormEdit_14", "hrmp-hbp-formplugin", new Object[0]),version));
                        // Cancelling and returning skips the attachment and option setup, so
                        // nothing from this stale page is sent to the server.
                        args.setCancel(true);
                        return;
                    }
                }
                FormOperate operate = (FormOperate)args.getSource();
                // opFromFormEdit "true" marks the operation as started from this edit form.
                operate.getOption().setVariableValue("opFromFormEdit", "true");
                // Attachment info from the view goes into the operation first, then extension
                // attachment fields are persisted, then the organization parameter is set, all
                // before the operation runs.
                HisAttachmentTool.saveAttachmentInfoToOp(args, getView());
                //处理拓展附件字段
                processAttachmentFields(op.getOption());
                //处理基础数据控制策略参数
                setCtrlOpParams(args);
                // Empty entry rows are removed unless the page cache holds isClearRow "false"; an
                // absent or any other value clears them.
                String isClearRow = this.getPageCache().get("isClearRow");
                if (HRStringUtils.isNotEmpty(isClearRow) && HRStringUtils.equals(isClearRow, "false")) {
                    // 不需要移除空行
                } else {
                    // 移除分录中没有数据的行
                    this.getView().getModel().clearNoDataRow();
                }
                break;
            case "audit":
                // Audit gets the same opFromFormEdit marker as the change operations.
                FormOperate auditOperate = (FormOperate)args.getSource();
                auditOperate.getOption().setVariableValue("opFromFormEdit", "true");
                break;
            case "save":
                Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
                String fromPage = (String)customParams.get("fromPage");
                // 如果是修订界面，则保存之前进行交互提醒
                if (HRStringUtils.equals(fromPage, "revise")) {
                    // setConfirmCallBack may cancel this pass to show the dialog or because of
                    // missing permission; the revise options below are set only when it did not
                    // cancel.
                    setConfirmCallBack(args);
                    if (args.isCancel()) {
                        return;
                    }
                    //弹出交互提醒信息后，才设置修订自定义参数
                    ((AbstractOperate)args.getSource()).getOption().setVariableValue("fromPage", "revise");
                    // preAttachments is passed only when the revise page was opened with it,
                    // serialized to a JSON string with fastjson.
                    if (this.getView().getFormShowParameter().getCustomParams().containsKey("preAttachments")) {
                        ((AbstractOperate)args.getSource()).getOption().setVariableValue("preAttachments",
                                JSONObject.toJSONString(this.getView().getFormShowParameter()
                                .getCustomParam("preAttachments")));
                    }
                }
                break;
            case "reviserecord":
                //侧滑打开修订记录页面
                String pkId = (Boolean)this.getModel().getValue("iscurrentversion") ? String.valueOf(this.getModel().getValue("sourcevid")) : String.valueOf(this.getModel().getValue("id"));
                IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
                // The client action showSlideBill receives formId hbp_revisepage and a params map
                // holding the entity name, boid and the chosen pkId.
                Map<String, Object> map = new HashMap(8);
                map.put("formId", "hbp_revisepage");
                Map<String, Object> params = new HashMap();
                params.put("entity", this.getView().getModel().getDataEntityType().getName());
                params.put("boid", String.valueOf(this.getModel().getValue("boid")));
                params.put("pkId", pkId);
                map.put("params", params);
                proxy.addAction("showSlideBill", map);
                break;
            default:
                break;
        }
    }

    //设置基础数据 组织参数
    private void setCtrlOpParams(BeforeDoOperationEventArgs args) {
        // Organization parameters apply only to entities under base-data control; for others the
        // operation gets no useOrgID.
        String entityId = getModel().getDataEntityType().getName();
        //如果基数数据没勾"控制类组织"，则不需要设置组织参数
        Boolean isBaseDataCtrl = BaseDataServiceHelper.checkBaseDataCtrl(entityId);
        if (!isBaseDataCtrl) {
            return;
        }
        //组织参数的业务逻辑
        String useOrgID = (String) this.getView().getFormShowParameter().getCustomParam("useorgId");
        // The useorgId custom parameter wins; otherwise the primary key of the useOrg field is
        // used. If both are missing, useOrgID is still set, as null.
        if (null == useOrgID && null != this.getModel().getValue("useOrg")) {
            useOrgID =  ((DynamicObject)this.getModel().getValue("useOrg")).getPkValue().toString();
        }
        FormOperate operate = (FormOperate)args.getSource();
        operate.getOption().setVariableValue("useOrgID", useOrgID);
    }

    /**
     * 设置历史版本列表的自定义参数及标题
     *
     * @param showHisInfoParameter 历史版本列表显示参数
     * @param model                数据模型
     */
    @ExcludeFromJacocoGeneratedReport
    private void setDefineParams(ListShowParameter showHisInfoParameter, IDataModel model) {
        // customParamMap in the page cache holds extra parameters passed on to pages opened from
        // here; all of them are copied into the history list parameters.
        HRPageCache pageCache = new HRPageCache(this.getPageCache());
        Map<String, Object> customParamMap = pageCache.get("customParamMap", Map.class);
        if (customParamMap != null) {
            showHisInfoParameter.getCustomParams().putAll(customParamMap);
            // 若自定义参数中存在标题，将该标题对展示历史版本页面的标题进行赋值
            String caption = (String)customParamMap.get("caption");
            // A caption in those parameters becomes the list title; when there is none, or no map
            // at all, the title service builds the title from the model.
            if (HRStringUtils.isNotEmpty(caption)) {
                showHisInfoParameter.setCaption(caption);
            } else {
                HisNoLineTimeChangeTitleService.getInstance().setHisInfoCaption(showHisInfoParameter, model);
            }
        } else {
            HisNoLineTimeChangeTitleService.getInstance().setHisInfoCaption(showHisInfoParameter, model);
        }
    }

    @ExcludeFromJacocoGeneratedReport
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        IFormView view = this.getView();
        IDataModel model = this.getModel();
        AbstractOperate op = (AbstractOperate)args.getSource();
        String fromPage = (String)getView().getFormShowParameter().getCustomParam("fromPage");
        String operateKey = args.getOperateKey();
        // needAudit is computed before the switch because the save, audit and enable/disable
        // branches each use it.
        boolean needAudit = HisModelEditAuditTool.getNeedAuditForBillEdit(model, view);
        switch (operateKey) {
            case "changesave":
                //变更数据保存临时表成功后，用临时数据刷新当前页面
                if (args.getOperationResult().isSuccess()) {
                    HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(model.getDataEntity().getDataEntityType().getName());
                    DynamicObject tempDy = HisCommonEntityRepository.getNonLineTimeTempByBoid(serviceHelper, Long.valueOf(model.getValue("boid").toString()));
                    ISimpleProperty priKey = model.getDataEntityType().getPrimaryKey();
                    // The primary key is set directly on the data entity instead of through
                    // setValue, so the switch to the temporary row's id does not mark the form as
                    // edited.
                    model.getDataEntity().set(priKey, Long.valueOf(tempDy.getLong("id")));
                    model.setValue("iscurrentversion", tempDy.get("iscurrentversion"));
                    model.setValue("datastatus", tempDy.get("datastatus"));
                    //移除重复的附件信息
                    HisAttachmentTool.removeRepeatAttachments(view, false);
                    //标记数据来自数据库
                    model.getDataEntity().getDataEntityState().setFromDatabase(true);
                    //编辑数据后，设置界面模型是否改变的标识
                    model.setDataChanged(false);

                    //恢复分录的状态，设置为已修改状态
                    DataEntityPropertyCollection collection = getModel().getDataEntityType().getProperties();
                    // The entry list is collected first and processed next, so only top-level
                    // entry properties are walked here.
                    List<EntryProp> entryPropList = Lists.newArrayListWithCapacity(16);
                    for (IDataEntityProperty property : collection) {
                        if (property instanceof EntryProp) {
                            entryPropList.add((EntryProp)property);
                        }
                    }
                    entryPropList.forEach(entry -> {
                        String entryNum = entry.getName();
                        DataEntityPropertyCollection entryFields = entry.getDynamicCollectionItemPropertyType().getProperties();
                        DynamicObjectCollection currentEntryCol = (DynamicObjectCollection)getModel().getValue(entryNum);
                        // Every entry row and every subentry row inside it is flagged as
                        // business-changed with flag array {1}, so a later save sends them again
                        // as modified rows.
                        for (int i = 0; i < currentEntryCol.size(); i++) {
                            for (IDataEntityProperty entryField : entryFields) {
                                setValueForSubEntry(currentEntryCol, entryField, i);
                            }
                            (getModel().getEntryEntity(entryNum).get(i)).getDataEntityState().setBizChanged(true);
                            (getModel().getEntryEntity(entryNum).get(i)).getDataEntityState().setBizChangeFlags(new long[] {Long.valueOf(1L)});
                        }
                    });
                    // 设置单据编辑页标题
                    HisNoLineTimeChangeTitleService.getInstance().setHisModelTitle(this.getView(), null, this.getModel(), false);
                }
                break;
            case "submit":
            case "confirmchange":
            case "auditconfirmchange":
                if (args.getOperationResult().isSuccess()) {
                    // Submit and both confirm operations reload the page after success so it shows
                    // the newly confirmed data.
                    view.invokeOperation("refresh");
                }
                break;
            case "revise":
                if (args.getOperationResult().isSuccess()) {
                    // boid is stored on the show parameter before the revise page opens, and the
                    // handler receives the current id, this plugin and the model.
                    this.getView().getFormShowParameter().setCustomParam("boid", this.getModel().getValue("boid"));
                    HisShowFormHandler.getInstance().editNoTimeLineRevisePage((FormView)this.getView(), this.getModel().getValue("id"), this, this.getModel());
                }
                break;
            case "reviserecord":
                //隐藏禁用按钮
                view.setVisible(Boolean.FALSE, "bar_disable");
                break;
            case "save":
                // The revise save handles its own buttons and returns, so the refresh and title
                // logic below run only for ordinary saves.
                if (HRStringUtils.equals(fromPage, "revise")) {
                    //保存成功之后调整按钮，并重新打开当前编辑页
                    if (args.getOperationResult().isSuccess()) {
                        view.setVisible(Boolean.FALSE, "bar_save");
                        //版本数据页面显示修订记录按钮
                        if (this.getView().getFormShowParameter().getCustomParams().containsKey("isVersionDataPage")) {
                            this.getView().setVisible(Boolean.TRUE, "bar_revise", "bar_reviserecord");
                            this.getView().setVisible(Boolean.FALSE, "bar_change", "bar_hisinfo", "bar_disable");
                        } else {
                            this.getView().setVisible(Boolean.FALSE, "bar_reviserecord");
                            this.getView().setVisible(Boolean.TRUE, "bar_revise", "bar_change", "bar_hisinfo");
                        }
                        // 重新打开当前编辑页
                        if (!"1".equals(this.getView().getFormShowParameter().getCustomParam("isVersionDataPage"))) {
                            HisShowFormHandler.getInstance().editNoTimeLineCurrentPage((FormView)this.getView(),
                                    this.getModel().getValue("boid"), this, this.getModel());
                        }
                    }
                    return;
                }
                // Without an audit step a successful save makes the record changeable at once, so
                // change and history buttons are shown and the page refreshes.
                if (args.getOperationResult().isSuccess() && !needAudit) {
                    view.setVisible(Boolean.TRUE, "bar_change", "bar_hisinfo");
                    view.invokeOperation("refresh");
                }
                if (args.getOperationResult().isSuccess()) {
                    boolean isSaveAndNew = false;
                    // SaveAndNew is told apart from a plain save so the title service knows a new
                    // blank record follows.
                    if ((Object) op instanceof SaveAndNew) {
                        isSaveAndNew = true;
                    }
                    // 设置单据编辑页标题
                    HisNoLineTimeChangeTitleService.getInstance().setHisModelTitle(this.getView(), null, this.getModel(), isSaveAndNew);
                }
                break;
            case "audit":
                // 审核按钮处理
                String enable = (String)model.getValue("enable");
                // Once audited with enable other than "10", the record offers change and history;
                // revise is offered only when isShowReviseBtn stored openrevise "1".
                if (args.getOperationResult().isSuccess() && needAudit && !HRStringUtils.equals(enable, "10")) {
                    String enableRevise = this.getPageCache().get("openrevise");
                    if (HRStringUtils.equals(enableRevise, "1")) {
                        view.setVisible(Boolean.TRUE, "bar_change", "bar_hisinfo","bar_revise");
                    } else {
                        view.setVisible(Boolean.TRUE, "bar_change", "bar_hisinfo");
                    }
                    view.setVisible(Boolean.FALSE, "bar_audit");
                }
                break;
            case "disable":
            case "enable":
                String status = (String)model.getValue("status");
                // 禁用、启用按钮处理
                if (args.getOperationResult().isSuccess() && needAudit && HRStringUtils.equals(status, "C")) {
                    if (getView().getViewNoPlugin(getView().getFormShowParameter().getParentPageId()) instanceof ListView) {
                        String enableRevise = this.getPageCache().get("openrevise");
                        if (HRStringUtils.equals(enableRevise, "1")) {
                            view.setVisible(Boolean.TRUE, "bar_change", "bar_hisinfo","bar_revise");
                        } else {
                            view.setVisible(Boolean.TRUE, "bar_change", "bar_hisinfo");
                        }
                    }
                }
                break;
            case "change":
                if (args.getOperationResult().isSuccess()) {
                    String formId = model.getDataEntity().getDataEntityType().getName();
                    // pkId is the current record id; the change page reads it back in
                    // afterCreateNewData and handleViewButton.
                    Long pkId = (Long) model.getValue("id");
                    //变更按钮打开变更新增页面（isChange）
                    BillShowParameter showChangeParameter = newBillShowParameter(formId);
                    showChangeParameter.setFormId(formId);
                    // Closing the change page fires refreshParent, which closedCallBack turns into
                    // a refresh of this page.
                    showChangeParameter.setCloseCallBack(new CloseCallBack(this, "refreshParent"));
                    showChangeParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                    //高级页面缓存处理
                    HRPageCache pageCache = new HRPageCache(view.getPageCache());
                    //获取用户缓存中的自定义参数
                    Map<String, Object> customParamMap = pageCache.get("customParamMap", Map.class);
                    // Parameters cached for this page are passed on to the change page, with a
                    // fresh map used when none are cached.
                    if (customParamMap == null) {
                        customParamMap = new HashMap<>();
                    }
                    String useOrgId = (String)this.getView().getFormShowParameter().getCustomParam("useorgId");
                    if (HRStringUtils.isNotEmpty(useOrgId)) {
                        customParamMap.put("useorgId", useOrgId);
                    }
                    // These keys drive the change page: isChange and pkId select the copy logic,
                    // fromPage "fromHisAction" selects the history status rule in afterLoadData,
                    // and disable_control_title is passed through unchanged.
                    customParamMap.put("isChange", Boolean.TRUE);
                    customParamMap.put("pkId", pkId);
                    customParamMap.put("boid", model.getValue("boid"));
                    customParamMap.put("fromPage", "fromHisAction");
                    customParamMap.put("disable_control_title", "true");
                    setPersonalCustomParams(customParamMap);
                    showChangeParameter.setCustomParams(customParamMap);
                    //设置返回视图有权限控制
                    showChangeParameter.setHasRight(true);
                    // The page id is an MD5 hex of this page's id plus "__insertData", so opening
                    // change again from the same page gives the same page id.
                    String pageId = view.getPageId() + "__insertData";
                    pageId = DigestUtils.md5DigestAsHex(pageId.getBytes());
                    showChangeParameter.setPageId(pageId);
                    // 设置为编辑状态来对加载数据进行控制
                    showChangeParameter.setStatus(OperationStatus.EDIT);
                    HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(formId);
                    // When a temporary row is found, attachments are read from that row's id;
                    // otherwise from pkId.
                    DynamicObject tempDy = HisCommonEntityRepository.getNonLineTimeTempByBoid(serviceHelper,pkId);
                    // 将附件信息放入自定义参数
                    HisAttachmentTool.putAttachmentsIntoCustomParam(formId,
                        HRObjectUtils.isEmpty(tempDy) ? pkId : tempDy.getLong("id"), showChangeParameter);
                    view.showForm(showChangeParameter);
                }
                break;
            case "hisinfo":
                // 打开历史版本列表
                if (args.getOperationResult().isSuccess()) {
                    // The history list is a bos_list for this entity, opened in a new main tab and
                    // filtered to rows with the same boid.
                    String formId = model.getDataEntity().getDataEntityType().getName();
                    ListShowParameter showHisInfoParameter = new ListShowParameter();
                    showHisInfoParameter.setBillFormId(formId);
                    showHisInfoParameter.setFormId("bos_list");
                    showHisInfoParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                    //设置参数-低代码自定义缓存
                    HRPageCache pageCache = new HRPageCache(view.getPageCache());
                    //获取用户缓存中的自定义参数
                    Map<String, Object> customParamMap = pageCache.get("customParamMap", Map.class);
                    if (customParamMap != null) {
                        showHisInfoParameter.setCustomParams(customParamMap);
                    }
                    showHisInfoParameter.setCustomParam("hisinfolist", "hisinfolist");
                    showHisInfoParameter.setCustomParam("boid", model.getValue("boid"));
                    //列表页面打开
                    showHisInfoParameter.setCustomParam("option", "showhisversion");
                    // The page id is an MD5 hex of this page id, the form id, the local session id
                    // and a fixed suffix, so each session and page gets its own history list page.
                    String pageId = view.getPageId() + "_" + formId + "_" + RequestContext.get().getLocalSessionId() + "_showHisVersion";
                    pageId = DigestUtils.md5DigestAsHex(pageId.getBytes());
                    showHisInfoParameter.setPageId(pageId);
                    //根据boid进行过滤筛选
                    showHisInfoParameter.getListFilterParameter().getQFilters().add(
                        new QFilter("boid", "=",  model.getValue("boid")));
                    // setDefineParams runs after the fixed parameters, copies the cached
                    // parameters again and sets the caption.
                    setDefineParams(showHisInfoParameter, model);
                    view.showForm(showHisInfoParameter);
                }
                break;
            default:
                break;
        }
    }

    /**
     * 设置个人业务扩展相关参数
     * @param customParams 变更页面的自定义参数
     */
    private void setPersonalCustomParams(Map<String, Object> customParams) {
        // Only entities under base-data control get the personalization flag; the others return
        // with the map unchanged.
        Boolean isBaseDataCtrl = BaseDataServiceHelper.checkBaseDataCtrl(this.getModel().getDataEntityType().getName());
        if (!isBaseDataCtrl) {
            return;
        }
        Object isPersonalizeData = this.getView().getFormShowParameter().getCustomParam("isPersonalizeData");
        // A page opened with isPersonalizeData true marks the change page for personal data
        // saving.
        if (Objects.nonNull(isPersonalizeData) && (boolean)isPersonalizeData) {
            // 标记个人业务数据保存
            customParams.put("isPersonalizeSaveData", Boolean.TRUE);
        }
        // 获取主键id
        Long id = (Long)this.getModel().getValue("id");
        // 获取masterid
        Long masterId = (Long)this.getModel().getValue("masterid");
        // For example id 100 with masterid 50 sets the flag, while id 100 with masterid 100, or
        // either id being 0 or null, does not.
        if (Objects.nonNull(id) && Objects.nonNull(masterId) && id != 0 && masterId != 0 && !id.equals(masterId)) {
            // id与masterid不一致时同样标记个人业务数据保存
            customParams.put("isPersonalizeSaveData", Boolean.TRUE);
        }
    }

    @ExcludeFromJacocoGeneratedReport
    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        String callBackId = event.getCallBackId();
        // Each callback id matches a dialog from beforeItemClick or setConfirmCallBack, and only a
        // Yes answer continues.
        switch (callBackId) {
            case "changesave":
                if (event.getResult() == MessageBoxResult.Yes) {
                    this.getView().invokeOperation("changesave");
                }
                break;
            case "confirmchange":
                if (event.getResult() == MessageBoxResult.Yes) {
                    this.getView().invokeOperation("confirmchange");
                }
                break;
            case "auditconfirmchange":
                if (event.getResult() == MessageBoxResult.Yes) {
                    this.getView().invokeOperation("auditconfirmchange");
                }
                break;
            case "saveConfirm":
                if (event.getResult() == MessageBoxResult.Yes) {
                    // The flag must be written before save is invoked so the second
                    // beforeDoOperation pass takes the confirmed path instead of asking again.
                    this.getView().getPageCache().put("hisReviseConfirm", "1");
                    this.getView().invokeOperation("save");
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // refreshParent comes from the change page opened in afterDoOperation; other close actions
        // are left to the base class.
        if (HRStringUtils.equals(closedCallBackEvent.getActionId(), "refreshParent")) {
            this.getView().invokeOperation("refresh");
        }

    }

    private DynamicObject getChangeViewDy(Long pkId, String entityName) {
        // 查找是否存在对应的变更临时表数据，存在则使用临时表数据
        HRBaseServiceHelper serviceHelper =
                new HRBaseServiceHelper(entityName);
        // pkId is used as the lookup key for a pending temporary row; if none exists, the record
        // with id pkId is loaded with all its fields.
        DynamicObject tempDy =
                HisCommonEntityRepository.getNonLineTimeTempByBoid(serviceHelper, pkId);
        DynamicObject dataDy;
        if (HRObjectUtils.isEmpty(tempDy)) {
            dataDy = HisCommonEntityRepository.getAllFieldsDy(serviceHelper, pkId);
        } else {
            // When a temporary row exists, its own id is used so the caller gets the unconfirmed
            // change data.
            dataDy = HisCommonEntityRepository.getAllFieldsDy(serviceHelper,
                    tempDy.getLong("id"));
        }
        return dataDy;
    }

    /**
     * 重置所有字段值
     *
     * @param dataDy 旧数据
     */
    private void setAllField(DynamicObject dataDy) {
        // Each top-level property is copied from the stored row, except id, multilanguagetext and
        // names ending in "_id", so the new page keeps its own key.
        DataEntityPropertyCollection collection = this.getModel().getDataEntityType().getProperties();
        collection.forEach(entityProperty -> {
            String propertyName = entityProperty.getName();
            if (!HRStringUtils.equals(propertyName, "id") && !HRStringUtils.equals(propertyName, "multilanguagetext") && !propertyName.endsWith("_id")) {
                this.getModel().setValue(propertyName, dataDy.get(propertyName));
            }
            // Multi-value base data fields are handled again after the plain copy, because their
            // stored rows must become values the model accepts.
            if (dataDy.get(propertyName) instanceof MulBasedataDynamicObjectCollection) {
                MulBasedataDynamicObjectCollection mulBaseDataDynamicDyCol = (MulBasedataDynamicObjectCollection)dataDy.get(propertyName);
                //特殊处理附件/照片等低代码的附件类型字段
                //判断是否是附件类型字段，如果是附件类型字段，那么操作方式不同
                DynamicObjectType dynamicObjectType = mulBaseDataDynamicDyCol.getDynamicObjectType();
                // Attachment-type collections get fresh copies bound to this page; an empty
                // collection is skipped.
                if (HisAttachmentFiledService.getInstance().isAttachField(dynamicObjectType)) {
                    //复制附件到新数据中
                    if (!mulBaseDataDynamicDyCol.isEmpty()) {
                        setTempAttachField(this.getModel().getDataEntity(), entityProperty, mulBaseDataDynamicDyCol);
                    }
                } else {
                    // 多选基础数据字段，需要单独进行处理，每个分录存储的是rowDy对象，需要将该对象的值设置到新的记录上
                    List<Object> attachmentList = new ArrayList<>(8);
                    // Rows with no fbasedataid are skipped; for example rows referencing 11,
                    // nothing and 12 become the value array [11, 12].
                    for (DynamicObject dynamicObject : mulBaseDataDynamicDyCol) {
                        if (Objects.isNull(dynamicObject.get("fbasedataid"))) {
                            continue;
                        }
                        DynamicObject dy = (DynamicObject)dynamicObject.get("fbasedataid");
                        attachmentList.add(dy.get("id"));
                    }
                    this.getModel().setValue(propertyName, attachmentList.toArray(new Object[0]));
                }
            }
            // 分录中存在附件类型的字段，该字段的值需要重新生成一份
            if (entityProperty instanceof EntryProp) {
                // Entry properties are passed on so attachment fields inside the copied entry rows
                // get fresh copies as well.
                setTempAttachField(this.getModel().getDataEntity(), entityProperty, dataDy.get(propertyName));
            }
        });
        // boid of the copied row is kept as a custom parameter of this page.
        this.getView().getFormShowParameter().setCustomParam("boid", dataDy.getLong("boid"));
    }

    /**
     * 根据基础数据是否控制类组织返回对应的显示参数
     *
     * @param entityId 实体标识
     * @return 显示参数
     */
    public BillShowParameter newBillShowParameter(String entityId) {

        // Under base-data control a plain BillShowParameter is returned; otherwise
        // BaseShowParameter, which must be a BillShowParameter subtype to be returned here.
        Boolean isBaseDataCtrl = BaseDataServiceHelper.checkBaseDataCtrl(entityId);
        if (isBaseDataCtrl) {
            return new BillShowParameter();
        }

        return new BaseShowParameter();
    }

    /**
     * 分录设置处理
     *
     * @param currentEntryCol   分录数据
     * @param entryField        字段实体
     * @param index             分录行索引
     */
    private void setValueForSubEntry(DynamicObjectCollection currentEntryCol,
                                     IDataEntityProperty entryField,
                                     int index) {
        String entryFieldNum = entryField.getName();
        // Only subentry properties are handled; for them every nested row of the given entry row
        // gets the same business-changed marking as its parent row.
        if (entryField instanceof SubEntryProp) {
            ((DynamicObject)currentEntryCol.get(index)).getDynamicObjectCollection(entryFieldNum).forEach(dy -> {
                dy.getDataEntityState().setBizChanged(true);
                dy.getDataEntityState().setBizChangeFlags(new long[]{Long.valueOf(1L)});
            });
        }
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        // The caption is set on the show parameter before the form opens.
        HisNoLineTimeChangeTitleService.getInstance().setCaptionForPreOpenForm(e.getFormShowParameter());
    }


    //处理拓展附件字段
    private void processAttachmentFields(OperateOption operateOption) {
        // Each guard returns quietly, so a missing option, entity id, entity type or page id means
        // no extension attachments are persisted.
        if (operateOption == null) {
            return;
        }
        //获取实体标识
        String entityNumber = this.getView().getEntityId();
        if (HRStringUtils.isEmpty(entityNumber)) {
            return;
        }
        //获取数据实体类型
        IDataEntityType dataEntityType = getModel().getDataEntity().getDataEntityType();
        if (dataEntityType == null) {
            return;
        }
        //获取单据编号
        String billNo = "";
        // The bill number is read only for bill entity types that declare a number field; other
        // types pass an empty string.
        if (dataEntityType instanceof BillEntityType) {
            //获取单据编号字段Key
            String numberFiled = ((BillEntityType)dataEntityType).getBillNo();
            if (HRStringUtils.isNotEmpty(numberFiled)) {
                billNo = getModel().getDataEntity().getString(numberFiled);
            }
        }
        //获取页面标识
        String pageId = getView().getPageId();
        // The page id is needed because persistAttachments receives it together with the entity
        // id, bill number and the current data entity.
        if (HRStringUtils.isEmpty(pageId)) {
            return;
        }
        //处理拓展附件字段
        HisAttachmentFiledService.getInstance().persistAttachments(operateOption,
                entityNumber, billNo, pageId, null,
                new DynamicObject[]{getModel().getDataEntity()});

    }

    /**
     * 处理分录字段和附件字段的临时存储
     * @param dataEntity 数据主体
     * @param entityProperty 字段主体
     * @param value 字段值
     */
    @ExcludeFromJacocoGeneratedReport
    private void setTempAttachField(DynamicObject dataEntity, IDataEntityProperty entityProperty, Object value) {
        // 源数据中的附件类型字段，获取其值重新生成一份
        if (entityProperty instanceof AttachmentProp) {
            // The value is cast to a multi-value collection, so any property of attachment type
            // must hold such a collection.
            MulBasedataDynamicObjectCollection mulBaseDataDynamicDyCol = (MulBasedataDynamicObjectCollection)value;
            DynamicObjectType dynamicObjectType = mulBaseDataDynamicDyCol.getDynamicObjectType();
            if (HisAttachmentFiledService.getInstance().isAttachField(dynamicObjectType)) {
                if (!mulBaseDataDynamicDyCol.isEmpty()) {
                    // A new collection owned by dataEntity gets copies made with this page's id
                    // and replaces the field value; an empty source keeps its value.
                    DynamicObjectCollection newAttachments = new DynamicObjectCollection(dynamicObjectType, dataEntity);
                    AttachmentServiceImpl attachmentService = new AttachmentServiceImpl();
                    attachmentService.copyAttachmentField(mulBaseDataDynamicDyCol, newAttachments, this.getView().getPageId());
                    dataEntity.set(entityProperty.getName(), newAttachments);
                }
            }
            // 分录中的字段逐个递归处理
        } else if (entityProperty instanceof EntryProp) {
            // Each row of the entry on dataEntity is walked and its properties are handled by the
            // same method, so attachment fields inside entry rows are copied too.
            DynamicObjectType entryDyType = ((EntryProp)entityProperty).getDynamicCollectionItemPropertyType();
            DataEntityPropertyCollection properties = entryDyType.getProperties();
            // Rows are read from dataEntity by entry name. The value argument is not used for
            // entries.
            DynamicObjectCollection entryEntity = dataEntity.getDynamicObjectCollection(entityProperty.getName());
            for (DynamicObject entry : entryEntity) {
                for (IDataEntityProperty property : properties) {
                    setTempAttachField(entry, property, entry.get(property.getName()));
                }
            }
        }
    }
}
