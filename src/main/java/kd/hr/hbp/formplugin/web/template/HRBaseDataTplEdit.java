/*
 * Form plugin for HR base-data bill forms that adapts the bill status, toolbar buttons and tab
 * title to whether the entity needs audit. That flag comes from HRBaseDataConfigUtil.getStatus, is
 * loaded once into params, and is read by the bind, import, operation and close handlers.
 * preOpenForm sets the caption before the form opens, either as a "new" caption or as caption-name
 * for an existing record found by primary key. After an operation the title is set on the open
 * view, except for delete. Delete only leaves a page-cache flag, which afterBindData reads on the
 * next bind.
 */
package kd.hr.hbp.formplugin.web.template;

import java.util.Arrays;
import java.util.EventObject;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.IBillView;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.InitImportDataEventArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BillStatusProp;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataReader;
import kd.bos.orm.query.QFilter;
import kd.bos.script.annotations.KSMethod;
import kd.hr.hbp.business.application.impl.common.HrEntityCommonService;
import kd.hr.hbp.business.domain.service.impl.newhismodel.HisCommonService;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.util.HRBaseDataConfigUtil;
import kd.hr.hbp.bussiness.cert.HRCertCheckServiceHelper;
import kd.hr.hbp.common.constants.HRBaseConstants;
import kd.hr.hbp.common.constants.newhismodel.EnumEntityTpl;
import kd.hr.hbp.common.constants.newhismodel.EnumHisDataVersionStatus;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.hr.hbp.formplugin.web.util.HRBaseDataUtils;
import kd.sdk.annotation.SdkPlugin;

import org.apache.commons.lang3.StringUtils;

@SdkPlugin(name = "HR基础资料模板表单插件")
public class HRBaseDataTplEdit extends HRDataBaseEdit {
    /**
     * Page-cache key whose value "true" is written by setFormTitleAfterDoOperation on a delete and
     * removed by afterBindData, so the post-delete title refresh runs exactly once, on the next
     * data bind.
     */
    public static final String SET_TITTLE_AFTER_DELETE = "setTittleAfterDelete";
    private static Log LOGGER = LogFactory.getLog(HRBaseDataTplEdit.class);
    /**
     * Lazily filled cache of the entity's status config; only its "auditcheck" entry is read, by
     * isNeedAudit.
     */
    private Map<String, Object> params;

    /**
     * setBillStatus runs before setButtonStatus because it may change the bill status on the
     * BillShowParameter, which setButtonStatus reads to decide the disable/enable buttons.
     */
    @Override
    public void afterBindData(EventObject e) {
        LOGGER.info("HRBaseDataTplEdit afterBindData start:");
        super.afterBindData(e);
        setBillStatus();
        setButtonStatus();
        //删除后的Tittle设置
        if (HRStringUtils.equals(getPageCache().get(SET_TITTLE_AFTER_DELETE), Boolean.TRUE.toString())) {
            // The flag is removed before any early return, so a record whose name is missing or
            // not localized still clears it and the refresh is not retried on later binds.
            getPageCache().remove(SET_TITTLE_AFTER_DELETE);
            Object objName = getView().getModel().getValue("name");
            if (objName == null || !(objName instanceof ILocaleString)) {
                return;
            }

            //多语控制-页签名称动态加载
            LocaleString caption = getView().getFormShowParameter().getFormConfig().getCaption();
            final ILocaleString name = (ILocaleString) objName;
            if (HRStringUtils.isNotEmpty(name.toString())) {
                // The "%1$s-%2$s" resource pattern joins caption and name, e.g. caption "Job
                // Grade" and name "G1" give the title "Job Grade-G1"; an empty name leaves the
                // title unchanged.
                String tittle = String.format(ResManager.loadKDString("%1$s-%2$s", "HRBaseDataTplEdit_1", "hrmp-hbp-formplugin", new Object[0]), caption, name);
                getView().setFormTitle(new LocaleString(tittle));
            }
        }
    }

    /**
     * Re-derives the view's bill status after data is reloaded, without the button and title work
     * done in afterBindData.
     */
    @Override
    public void afterLoadData(EventObject e) {
        setBillStatus();
    }

    /**
     * 数据导入时，无审核则状态默认为已审核
     */
    @Override
    public void initImportData(InitImportDataEventArgs e) {
        super.initImportData(e);
        // For entities without audit, imported rows default to status "C", the value setBillStatus
        // maps to the audit state; with audit, the property's default is left unchanged.
        IDataEntityProperty property = getModel().getProperty("status");
        BillStatusProp billStatusProp = (BillStatusProp) property;
        String formId = getView().getModel().getDataEntityType().getName();
        boolean needAudit = isNeedAudit(formId);
        if (!needAudit) {
            billStatusProp.setDefValue("C");
        }
    }

    /**
     * 判断是否是需要审核
     *
     * @return true-有审核 false-无审核
     */
    private boolean isNeedAudit(String formId) {
        // The config is fetched only while params is null or empty, so later calls reuse it; the
        // "auditcheck" entry is cast straight to Boolean.
        if (Objects.isNull(params) || params.size() == 0) {
            params = HRBaseDataConfigUtil.getStatus(formId);
        }
        return (Boolean) params.get("auditcheck");
    }
    
    private boolean getHisModelCondition(String billFormId) {
		String entityType = HisCommonService.getInstance().entityInhRelation(billFormId);
		if ((EnumEntityTpl.LINETIMESEQ_TPL.getNumber()).equals(entityType) || (EnumEntityTpl.NONLINETIMESEQ_TPL.getNumber()).equals(entityType)) {
			return true;
		}
		return false;
	}

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String formId = getView().getModel().getDataEntityType().getName();
        boolean audit = this.isNeedAudit(formId);
        // Disable/enable buttons are hidden only when the bill is in EDIT status and the entity
        // needs audit, the same rule setButtonStatus applies on bind.
        if (((BillShowParameter) getView().getFormShowParameter()).getBillStatus().equals(BillOperationStatus.EDIT)
                && audit) {
            this.getView().setVisible(false, "bar_disable", "bar_enable");
        } else {
            this.getView().setVisible(true, "bar_disable", "bar_enable");
        }

        // Title handling runs for entities with and without audit, so it comes before the audit
        // early return below.
        setFormTitleAfterDoOperation(formId, afterDoOperationEventArgs);

        LOGGER.info("HRBaseDataTplEdit afterDoOperationEventArgs audit:" + audit);
        if (audit) {
            return;
        }
        // For common-template entities, or a current-version history record whose data status is
        // TEMP or empty, a successful modify, save or first/previous/next/last navigation resets
        // status to "A". The data-changed flag is then cleared so this reset alone does not leave
        // the form marked as changed.
        if (isCommonType()) {
            if (StringUtils.equals(afterDoOperationEventArgs.getOperateKey(), "modify")
                    || StringUtils.equals(afterDoOperationEventArgs.getOperateKey(), "save")
                    || StringUtils.equals(afterDoOperationEventArgs.getOperateKey(), "next")
                    || StringUtils.equals(afterDoOperationEventArgs.getOperateKey(), "first")
                    || StringUtils.equals(afterDoOperationEventArgs.getOperateKey(), "previous")
                    || StringUtils.equals(afterDoOperationEventArgs.getOperateKey(), "last")) {
                OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
                LOGGER.info("HRBaseDataTplEdit operationResult:" + operationResult.isSuccess());
                if (operationResult.isSuccess()) {
                    getModel().setValue("status", "A");
                    getModel().setDataChanged(false);
                }
            }
        }
    }


    /**
     * Sets the view title after an operation. It exits early for entities with any
     * HRBaseConstants.templateDlg entry among their parents, for entity numbers without a metadata
     * id, and when skipControlPageLabelForHis says so.
     */
    private void setFormTitleAfterDoOperation(String formId, AfterDoOperationEventArgs args) {
        List<String> parentEntity = HrEntityCommonService.getInstance().getParentEntity(formId);
        List<String> templateDlgList = Arrays.stream(HRBaseConstants.templateDlg).collect(Collectors.toList());
        for (String templateDlgStr : templateDlgList) {
            if (parentEntity.contains(templateDlgStr)) {
                return;
            }
        }

        MetadataReader metadataReader = new MetadataReader();
        String formIdStr = metadataReader.loadIdByNumber(formId, MetaCategory.Entity);
        if (HRStringUtils.isEmpty(formIdStr)) {
            return;
        }

        FormShowParameter showParameter = this.getView().getFormShowParameter();
        if (HRBaseDataUtils.skipControlPageLabelForHis(showParameter)) {
        	return;
        }

        LocaleString caption = showParameter.getFormConfig().getCaption();
        // "new" gives the "新增%s" caption. Save and submit set caption-name only on success. Delete
        // only sets the page-cache flag, so the title is set in afterBindData once the next record
        // is bound.
        switch (args.getOperateKey()) {
            case "new":
                String tittle = String.format(ResManager.loadKDString("新增%s", "HRBaseDataTplEdit_0", "hrmp-hbp-formplugin", new Object[0]), caption);
                getView().setFormTitle(new LocaleString(tittle));
                break;
            case "save":
            case "submit":
                // A null operation result is handled the same as a failed one, leaving the title
                // unchanged.
                if (args.getOperationResult() == null || !args.getOperationResult().isSuccess()) {
                    return;
                }
                //多语控制-页签名称动态加载
                Object objName = getView().getModel().getValue("name");
                if (objName == null || !(objName instanceof ILocaleString)) {
                    return;
                }
                final ILocaleString name = (ILocaleString) objName;
                if (HRStringUtils.isNotEmpty(name.toString())) {
                    String tittle2 = String.format(ResManager.loadKDString("%1$s-%2$s", "HRBaseDataTplEdit_1", "hrmp-hbp-formplugin", new Object[0]), caption, name);
                    getView().setFormTitle(new LocaleString(tittle2));
                }
                break;
            case "delete":
                getPageCache().put(SET_TITTLE_AFTER_DELETE, Boolean.TRUE.toString());
                break;
            default:
                break;
        }
    }

    /**
     * True for common-template entities. Otherwise true only when iscurrentversion is true and
     * datastatus is TEMP or empty; iscurrentversion is unboxed, so it must hold a non-null
     * Boolean.
     */
    private boolean isCommonType() {
        String entityType = HisCommonService.getInstance().entityInhRelation(getModel().getDataEntity().getDataEntityType().getName());
        if ((EnumEntityTpl.COMMON_TPL.getNumber()).equals(entityType)) {
            return true;
        }
        Boolean isCurrentVersion = (Boolean) getModel().getValue("iscurrentversion");
        String dataStatus = (String) getModel().getValue("datastatus");
        return isCurrentVersion && (HRStringUtils.equals(dataStatus, EnumHisDataVersionStatus.TEMP.getStatus()) || HRStringUtils.isEmpty(dataStatus));
    }

    /**
     * With audit, submit/unsubmit/audit/unaudit are shown and disable/enable are hidden in EDIT
     * status. Without audit, the four submit/audit buttons are hidden and disable/enable
     * visibility is left as it is.
     */
    private void setButtonStatus() {
        String formId = getView().getModel().getDataEntityType().getName();
        boolean audit = this.isNeedAudit(formId);
        if (audit) {
            if (((BillShowParameter) getView().getFormShowParameter()).getBillStatus().equals(BillOperationStatus.EDIT)) {
                this.getView().setVisible(false, "bar_disable", "bar_enable");
            } else {
                this.getView().setVisible(true, "bar_disable", "bar_enable");
            }

            this.getView().setVisible(true, "bar_submit", "bar_unsubmit", "bar_audit", "bar_unaudit");

        } else {
            this.getView().setVisible(false, "bar_submit", "bar_unsubmit", "bar_audit", "bar_unaudit");
        }
    }


    /**
     * Checks run in order, and the first match returns. The "bill@#$status" custom param equal to
     * the VIEW value, or a form opened in VIEW status, forces view mode before any status value is
     * touched.
     */
    @KSMethod
    private void setBillStatus() {
        String formId = getView().getModel().getDataEntityType().getName();
        String customParam = (String) this.getView().getFormShowParameter().getCustomParam("bill@#$status");
        if (HRStringUtils.equals(customParam, String.valueOf(BillOperationStatus.VIEW.getValue()))) {
            ((IBillView) this.getView()).setBillStatus(BillOperationStatus.VIEW);
            return;
        }
        if (this.getView().getFormShowParameter().getStatus() == OperationStatus.VIEW) {
            ((IBillView) this.getView()).setBillStatus(BillOperationStatus.VIEW);
            return;
        }
        if (this.getView().getFormShowParameter().getStatus() == OperationStatus.ADDNEW) {
            this.getModel().setValue("status", "A");
            // Setting "A" on a new record marks "status" dirty; clearing its biz-changed flag
            // keeps this default from counting as a user edit.
            List<IDataEntityProperty> iDataEntityProperties = getModel().getDataEntity().getDataEntityState().GetDirtyProperties();
            for (IDataEntityProperty property : iDataEntityProperties) {
                if (HRStringUtils.equals(property.getName(), "status")) {
                    int ordinal = property.getOrdinal();
                    getModel().getDataEntity().getDataEntityState().setBizChanged(ordinal, false);
                    break;
                }
            }
        }
        // Reached for ADDNEW and for every other non-view status; entities without a status
        // property skip the mapping entirely.
        IDataEntityProperty property = this.getModel().getProperty("status");
        if (property != null) {
            LOGGER.info("HRBaseDataTplEdit getStatus:" + this.getView().getFormShowParameter().getStatus());
            LOGGER.info("HRBaseDataTplEdit getValue:" + this.getModel().getValue("status"));
            BillStatusProp billStatusProp = (BillStatusProp) property;
            billStatusProp.setDefValue("A");
            // A record not loaded from the database is shown as ADDNEW regardless of its status
            // value, and the show parameter is not re-cached.
            boolean bFromDb = getModel().getDataEntity().getDataEntityState().getFromDatabase();
            if (!bFromDb) {
                ((IBillView) this.getView()).setBillStatus(BillOperationStatus.ADDNEW);
                return;
            }
            // With audit, "B" maps to SUBMIT, "C" to AUDIT and any other value, e.g. "A" or null,
            // to EDIT. Without audit the status is always EDIT. Each result is set on both the
            // view and the show parameter.
            boolean audit = this.isNeedAudit(formId);
            if (audit) {
                String value = (String) this.getModel().getValue("status");
                if ("B".equals(value)) {
                    ((IBillView) this.getView()).setBillStatus(BillOperationStatus.SUBMIT);
                    ((BillShowParameter) this.getView().getFormShowParameter()).setBillStatus(BillOperationStatus.SUBMIT);
                } else if ("C".equals(value)) {
                    ((IBillView) this.getView()).setBillStatus(BillOperationStatus.AUDIT);
                    ((BillShowParameter) this.getView().getFormShowParameter()).setBillStatus(BillOperationStatus.AUDIT);

                } else {
                    ((IBillView) this.getView()).setBillStatus(BillOperationStatus.EDIT);
                    ((BillShowParameter) this.getView().getFormShowParameter()).setBillStatus(BillOperationStatus.EDIT);
                }
            } else {
                LOGGER.info("HRBaseDataTplEdit getAudit false:");
                ((IBillView) this.getView()).setBillStatus(BillOperationStatus.EDIT);
                ((BillShowParameter) this.getView().getFormShowParameter()).setBillStatus(BillOperationStatus.EDIT);
            }
            // Caches the show parameter with the bill status set above, which afterDoOperation and
            // setButtonStatus read back through getBillStatus.
            this.getView().cacheFormShowParameter();
        }
    }


    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        // The certificate check runs before the caption logic, so it applies even when the caption
        // handling below returns early.
        super.preOpenForm(e);
        //无证件提示
        HRCertCheckServiceHelper.check(e.getFormShowParameter(), e);
        //多语控制-页签名称重新设置
        FormShowParameter showParameter = e.getFormShowParameter();
        // Forms for which skipControlPageLabel returns true keep the caption they were opened
        // with.
        if (HRBaseDataUtils.skipControlPageLabel(showParameter)) {
            return;
        }
        final String formId = showParameter.getFormId();
        HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper(formId);
        MetadataReader metadataReader = new MetadataReader();
        String formIdStr = metadataReader.loadIdByNumber(formId, MetaCategory.Entity);
        if (HRStringUtils.isEmpty(formIdStr)) {
            return;
        }
        LOGGER.info("HRBaseDataTplEdit handleUE formId:" + formId);
        // Only bill forms are handled, since the primary key is read from BillShowParameter; a
        // templateDlg parent ends processing as in setFormTitleAfterDoOperation.
        if (HRStringUtils.isNotEmpty(formId) && showParameter instanceof BillShowParameter) {
            final List<String> parentEntity = HrEntityCommonService.getInstance().getParentEntity(formId);
            List<String> templateDlgList = Arrays.stream(HRBaseConstants.templateDlg).collect(Collectors.toList());
            for (String templateDlgStr : templateDlgList) {
                if (parentEntity.contains(templateDlgStr)) {
                    return;
                }
            }

            LocaleString caption = showParameter.getFormConfig().getCaption();
            // A new record gets "新增%s" filled with the caption; other statuses look up the
            // record's name by primary key.
            if (showParameter.getStatus() == OperationStatus.ADDNEW) {
                String tittle = String.format(ResManager.loadKDString("新增%s", "HRBaseDataTplEdit_0", "hrmp-hbp-formplugin", new Object[0]), caption);
                showParameter.setCaption(tittle);
            } else {
                List<String> templateTplList = Arrays.stream(HRBaseConstants.templateTpl).collect(Collectors.toList());
                // A String key is parsed with Long.parseLong before querying by id, and any other
                // type is passed to the filter as is. A null key or a query with no rows leaves
                // the caption unchanged.
                final Object pkId = ((BillShowParameter) showParameter).getPkId();
                if (!Objects.isNull(pkId)) {
                    DynamicObject dynamicObject = null;
                    if (pkId instanceof String) {
                        String idStr = (String) pkId;
                        final long id = Long.parseLong(idStr);
                        DynamicObject[] names = hrBaseServiceHelper.query("name", new QFilter[]{new QFilter("id", "=", id)});
                        if (names.length > 0) {
                            dynamicObject = names[0];
                        }
                    } else {
                        DynamicObject[] names = hrBaseServiceHelper.query("name", new QFilter[]{new QFilter("id", "=", pkId)});
                        if (names.length > 0) {
                            dynamicObject = names[0];
                        }
                    }
                    if (dynamicObject == null) {
                        return;
                    }
                        // The name caption is set only when some templateTpl entry is among the
                        // parent entities. The first such entry with a non-empty name sets
                        // caption-name and returns; an exception reading the name is logged, and
                        // the loop goes on to the next entry.
                        for (String templateTplStr : templateTplList) {
                            if (parentEntity.contains(templateTplStr)) {
                                try {
                                    String name = dynamicObject.getString("name");
                                    LOGGER.info("HRBaseDataTplEdit handleUE tittle:" + name);
                                    if (HRStringUtils.isNotEmpty(name)) {
                                        String tittle2 = String.format(ResManager.loadKDString("%1$s-%2$s", "HRBaseDataTplEdit_1", "hrmp-hbp-formplugin", new Object[0]), caption, name);
                                        showParameter.setCaption(tittle2);

                                        return;
                                    }
                                } catch (Exception exception) {
                                    LOGGER.error("HRBaseDataTplEdit handleUE:" + exception);
                                }
                            }
                        }
                }
            }

        }
    }

    /**
     * For entities without audit, status is set to "C" on close and its biz-changed flag cleared,
     * the same way setBillStatus clears it for a new record, so the change alone does not count as
     * a user edit.
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        String formId = getView().getModel().getDataEntityType().getName();
        boolean audit = this.isNeedAudit(formId);
        if (!audit) {
            getModel().setValue("status", "C");
            List<IDataEntityProperty> iDataEntityProperties = getModel().getDataEntity().getDataEntityState().GetDirtyProperties();
            for (IDataEntityProperty property : iDataEntityProperties) {
                if (HRStringUtils.equals(property.getName(), "status")) {
                    int ordinal = property.getOrdinal();
                    getModel().getDataEntity().getDataEntityState().setBizChanged(ordinal, false);
                    break;
                }
            }
        }
    }

}
