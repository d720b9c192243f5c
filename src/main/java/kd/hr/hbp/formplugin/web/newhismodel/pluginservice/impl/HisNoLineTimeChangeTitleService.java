/*
 * Sets the window caption of versioned bill forms at two points: before the form opens, from the
 * show parameter, and after an operation, from the data model. Both entry points check whether the
 * entity is an original time-sequence template and branch on the answer. For original templates,
 * only new records get the "add <entity>" caption, and a page opened from a revise gets the plain
 * configured caption back. For other templates, new records get "add <entity>" and existing
 * records get "<entity caption>-<name>". The name is read from the database before opening, or
 * from the model and, if empty there, the current version afterwards. A single shared instance is
 * created lazily with double-checked locking.
 */
package kd.hr.hbp.formplugin.web.newhismodel.pluginservice.impl;

import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataReader;
import kd.bos.orm.query.QFilter;
import kd.bos.util.StringUtils;
import kd.hr.hbp.business.application.impl.common.HrEntityCommonService;
import kd.hr.hbp.business.domain.repository.HisCommonEntityRepository;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.newhismodel.pluginservice.IHisChangeTitleService;
import kd.hr.hbp.formplugin.web.util.HRBaseDataUtils;

public class HisNoLineTimeChangeTitleService implements IHisChangeTitleService {
    private static final Log LOGGER = LogFactory.getLog(HisNoLineTimeChangeTitleService.class);

    /**
     * Kept volatile so the double-checked locking in getInstance stays correct across threads.
     */
    private static volatile HisNoLineTimeChangeTitleService service = null;

    private HisNoLineTimeChangeTitleService() {
    }

    public static HisNoLineTimeChangeTitleService getInstance() {
        if (service == null) {
            synchronized (HisNoLineTimeChangeTitleService.class) {
                if (service == null) {
                    service = new HisNoLineTimeChangeTitleService();
                }
            }
        }
        return service;
    }

    @Override
    public void setCaptionForPreOpenForm(FormShowParameter showParameter) {
        if (HRBaseDataUtils.skipHisControlPageLabel(showParameter)) {
            return;
        }
        String entityNumber = showParameter.getFormId();
        LOGGER.info("HisNoLineTimeChangeTitleService handleUE formId:" + entityNumber);
        if (HRStringUtils.isEmpty(entityNumber)) {
            return;
        }

        // Only a BillShowParameter carries the primary key, which the common branch casts to read.
        if (!(showParameter instanceof BillShowParameter)) {
            return;
        }
        // The parent entity list lets isOriTimeSeqTpl judge from the inheritance chain.
        // setHisModelTitle passes the inherit path string instead.
        List<String> parentEntity = HrEntityCommonService.getInstance().getParentEntity(entityNumber);
        boolean isOriTimeSeqTpl = HisCommonEditPluginService.getInstance().isOriTimeSeqTpl(entityNumber, parentEntity);
        if (isOriTimeSeqTpl) {
            setOriCaptionForPreOpenForm(showParameter);
        } else {
            setCommonTplCaptionForPreOpenForm(showParameter);
        }
    }

    private void setOriCaptionForPreOpenForm(FormShowParameter showParameter) {
        LocaleString caption = showParameter.getFormConfig().getCaption();
        Map<String, Object> customParams = showParameter.getCustomParams();
        String hisAction = (String) customParams.get("his_action");
        // A new record opened with a his_action param keeps its configured caption. Only a plain
        // add is retitled.
        if (showParameter.getStatus() == OperationStatus.ADDNEW && null == hisAction) {
            // 新增时，标题 = 新增 + 实体名称
            String tittle = String.format(ResManager.loadKDString("新增%s", "HRBaseDataTplEdit_0", "hrmp-hbp-formplugin"), caption);
            showParameter.setCaption(tittle);
        }
    }

    private void setCommonTplCaptionForPreOpenForm(FormShowParameter showParameter) {
        LocaleString caption = showParameter.getFormConfig().getCaption();
        String tittle;
        if (showParameter.getStatus() == OperationStatus.ADDNEW) {
            // 新增时，标题 = 新增 + 实体名称
            tittle = String.format(ResManager.loadKDString("新增%s", "HRBaseDataTplEdit_0", "hrmp-hbp-formplugin"), caption);
            showParameter.setCaption(tittle);
        } else {
            // With no primary key there is no record to name, so the configured caption stays.
            Object pkId = ((BillShowParameter) showParameter).getPkId();
            if (Objects.isNull(pkId)) {
                return;
            }
            String formId = showParameter.getFormId();
            HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper(formId);
            MetadataReader metadataReader = new MetadataReader();
            // If the entity has no metadata id, the method stops before querying.
            String formIdStr = metadataReader.loadIdByNumber(formId, MetaCategory.Entity);
            if (HRStringUtils.isEmpty(formIdStr)) {
                return;
            }
            DynamicObject dynamicObject = null;

            // A String key is parsed to a long so the id filter compares numbers. Either way only
            // the name field is fetched, and the first match is used.
            if (pkId instanceof String) {
                String idStr = (String) pkId;
                long id = Long.parseLong(idStr);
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
            try {
                String name = dynamicObject.getString("name");
                LOGGER.info("HisNoLineTimeChangeTitleService handleUE tittle:" + name);
                // An empty name leaves the configured caption in place.
                if (!HRStringUtils.isNotEmpty(name)) {
                    return;
                }
                // Example: caption "Position" with name "Manager" gives "Position-Manager" under
                // the default format.
                tittle = String.format(ResManager.loadKDString("%1$s-%2$s", "HisNoLineTimeChangeTitleService_1", "hrmp-hbp-formplugin"), caption, name);
                showParameter.setCaption(tittle);
            } catch (Exception exception) {
                LOGGER.error("HisNoLineTimeChangeTitleService handleUE:" + exception);
            }
        }
    }

    @Override
    public void setHisModelTitle(IFormView formView, String operateKey, IDataModel dataModel, boolean isNew) {
        String inheritPath = dataModel.getDataEntityType().getInheritPath();
        String entityNumber = formView.getEntityId();
        boolean isOriTimeSeqTpl = HisCommonEditPluginService.getInstance().isOriTimeSeqTpl(entityNumber, inheritPath);
        if (isOriTimeSeqTpl) {
            setOriTitleForAfterDo(formView);
        } else {
            setCommonTitleForAfterDo(formView, dataModel, isNew);
        }
    }

    private void setOriTitleForAfterDo(IFormView formView) {
        FormShowParameter showParameter = formView.getFormShowParameter();
        LocaleString caption = showParameter.getFormConfig().getCaption();
        Map<String, Object> customParams = showParameter.getCustomParams();
        String fromPage = (String) customParams.get("fromPage");
        // The match is case-insensitive. A page opened from a revise resets to the configured
        // entity caption.
        if ("revise".equalsIgnoreCase(fromPage)) {
            formView.setFormTitle(caption);
            return;
        }

        String tittle;
        // In any status other than ADDNEW, the current title is left unchanged.
        if (showParameter.getStatus() == OperationStatus.ADDNEW) {
            // 新增时，标题 = 新增 + 实体名称
            tittle = String.format(ResManager.loadKDString("新增%s", "HisCommonChangeTitleService_1", "hrmp-hbp-formplugin"), caption);
            formView.setFormTitle(new LocaleString(tittle));
        }
    }

    private void setCommonTitleForAfterDo(IFormView formView, IDataModel dataModel, boolean isNew) {
        FormShowParameter showParameter = formView.getFormShowParameter();
        LocaleString caption = showParameter.getFormConfig().getCaption();
        String tittle;
        // Uses the caller's isNew flag rather than the form's status, since this runs after an
        // operation.
        if (isNew) {
            // 新增时，标题 = 新增 + 实体名称
            tittle = String.format(ResManager.loadKDString("新增%s", "HisCommonChangeTitleService_1", "hrmp-hbp-formplugin"), caption);
            formView.setFormTitle(new LocaleString(tittle));
        } else {
            String entityNumber = formView.getEntityId();
            if (dataModel.getDataEntityType().getProperties().containsKey("name")) {
                Object objName = dataModel.getDataEntity().get("name");
                // Only localized names go on. A missing or plain-string name stops here without a
                // title change.
                if (!(objName instanceof ILocaleString)) {
                    return;
                }
                // When the model's name is empty, the current version's name is looked up by boid
                // through the repository. This needs both an entity number and a non-zero boid.
                if (objName == null || HRStringUtils.isEmpty(((ILocaleString) objName).getLocaleValue())) {
                    Long boId = dataModel.getDataEntity().getLong("boid");
                    if (StringUtils.isEmpty(entityNumber) || boId == null || boId == 0) {
                        return;
                    }
                    HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper(entityNumber);
                    DynamicObject dynamicObject = HisCommonEntityRepository.getCurrentDyName(hrBaseServiceHelper, boId);
                    if (dynamicObject == null) {
                        return;
                    }
                    objName = dynamicObject.get("name");
                    if (objName == null) {
                        return;
                    }
                }
                ILocaleString name = (ILocaleString) objName;

                // The title changes only when the name's string form is non-empty. Example:
                // "Position-Manager".
                if (HRStringUtils.isNotEmpty(name.toString())) {
                    tittle = String.format(ResManager.loadKDString("%1$s-%2$s", "HisCommonChangeTitleService_2", "hrmp-hbp-formplugin"), caption, name);
                    formView.setFormTitle(new LocaleString(tittle));
                }
            }
        }
    }
}
