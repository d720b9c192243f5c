/*
 * Sets the captions of history-model bill pages at two points: before a form opens and after an
 * operation runs on it. Both paths first ask HisCommonEditPluginService whether the entity is
 * built on a time-sequence template, then branch. Before opening, that check uses the
 * parent-entity list from HrEntityCommonService; after an operation, it uses the data entity
 * type's inheritance path. Template pages change their caption only for plain new records and for
 * a few history actions read from the "his_action" and "fromPage" custom parameters. Common pages
 * get "新增<caption>" for new records, or "<caption>-<record name>" once a record exists.
 */
package kd.hr.hbp.formplugin.web.newhismodel.pluginservice.impl;

import java.util.List;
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

public class HisLineTimeChangeTitleService implements IHisChangeTitleService {
    private static final Log LOGGER = LogFactory.getLog(HisLineTimeChangeTitleService.class);
    /**
     * Lazily created singleton; the volatile field and the private constructor make getInstance
     * the only way to obtain an instance.
     */
    private static volatile HisLineTimeChangeTitleService service = null;

    private HisLineTimeChangeTitleService() {
    }

    public static HisLineTimeChangeTitleService getInstance() {
        if (service == null) {
            synchronized (HisLineTimeChangeTitleService.class) {
                if (service == null) {
                    service = new HisLineTimeChangeTitleService();
                }
            }
        }
        return service;
    }

    @Override
    public void setCaptionForPreOpenForm(FormShowParameter showParameter) {
        // 如果是历史记录管理表单注册的事件，直接跳过这个环节
        if (HRBaseDataUtils.skipHisControlPageLabel(showParameter)) {
            return;
        }
        String entityNumber = showParameter.getFormId();
        LOGGER.info("HisCommonChangeTitleService handleUE formId:" + entityNumber);
        // Only bill pages with a form id go on, because the common branch later casts to
        // BillShowParameter to read the primary key.
        if (HRStringUtils.isEmpty(entityNumber) || !(showParameter instanceof BillShowParameter)) {
            return;
        }

        // 由hrbase提供的方法获取父实体来判断溢出模版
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
        String hisAction = (String) showParameter.getCustomParams().get("his_action");

        // On template pages, only a plain new record with no history action gets "新增<caption>".
        // For example, caption "Position" gives "新增Position", and every other case keeps the
        // incoming caption.
        if (showParameter.getStatus() == OperationStatus.ADDNEW && hisAction == null) {
            String tittle =
                    String.format(ResManager.loadKDString("新增%s", "HRBaseDataTplEdit_0", "hrmp-hbp-formplugin", new Object[0]), caption);
            showParameter.setCaption(tittle);
        }
    }

    private void setCommonTplCaptionForPreOpenForm(FormShowParameter showParameter) {
        LocaleString caption = showParameter.getFormConfig().getCaption();

        if (showParameter.getStatus() == OperationStatus.ADDNEW) {
            // 复制新增/追溯新增时不设置当前记录标题信息（直接使用上层页面设置的标题信息）
            String his_action = (String) showParameter.getCustomParams().get("his_action");
            // These three history actions return early so the caption set by the calling page
            // stays as it is.
            if ("open_insert_data_page".equalsIgnoreCase(his_action)
                    || "open_insert_new_data_page".equalsIgnoreCase(his_action)
                    || "open_copy_his_data_page".equalsIgnoreCase(his_action)) {
                return;
            }
            String tittle =
                    String.format(ResManager.loadKDString("新增%s", "HRBaseDataTplEdit_0", "hrmp-hbp-formplugin", new Object[0]), caption);
            showParameter.setCaption(tittle);
        } else {
            // 追溯新增时不设置当前记录标题信息（直接使用上层页面设置的标题信息）
            String his_action = (String) showParameter.getCustomParams().get("his_action");
            // In non-new status only the insert action is skipped; other history actions still get
            // the record-name title.
            if ("open_insert_data_page".equalsIgnoreCase(his_action)) {
                return;
            }

            // Without a primary key there is no record whose name could be shown.
            Object pkId = ((BillShowParameter) showParameter).getPkId();
            if (Objects.isNull(pkId)) {
                return;
            }
            String formId = showParameter.getFormId();
            HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper(formId);
            MetadataReader metadataReader = new MetadataReader();
            // The metadata id is used only as a guard: a form number with no entity metadata
            // leaves the caption unchanged.
            String formIdStr = metadataReader.loadIdByNumber(formId, MetaCategory.Entity);
            if (HRStringUtils.isEmpty(formIdStr)) {
                return;
            }
            DynamicObject dynamicObject = null;
            if (pkId instanceof String) {
                String idStr = (String) pkId;
                // A String key is parsed to a long before querying. A non-numeric string throws
                // NumberFormatException here, outside the try below.
                long id = Long.parseLong(idStr);

                // Only the name field is queried, filtered by id, and the first row returned is
                // used.
                DynamicObject[] names =
                        hrBaseServiceHelper.query("name", new QFilter[]{new QFilter("id", "=", id)});
                if (names.length > 0) {
                    dynamicObject = names[0];
                }
            } else {
                DynamicObject[] names =
                        hrBaseServiceHelper.query("name", new QFilter[]{new QFilter("id", "=", pkId)});
                if (names.length > 0) {
                    dynamicObject = names[0];
                }
            }
            if (dynamicObject == null) {
                return;
            }
            try {
                String name = dynamicObject.getString("name");
                LOGGER.info("HisCommonChangeTitleService handleUE tittle:" + name);
                if (!HRStringUtils.isNotEmpty(name)) {
                    return;
                } else {
                    // Joins the form caption and the record name; for example, "Position" and
                    // "Manager" give "Position-Manager".
                    String tittle = String.format(ResManager.loadKDString("%1$s-%2$s", "HisLineTimeChangeTitleService_1",
                            "hrmp-hbp-formplugin", new Object[0]), caption, name);
                    showParameter.setCaption(tittle);
                }
            } catch (Exception exception) {
                // A failure while reading or formatting the name is only logged, and the caption
                // keeps its earlier value.
                LOGGER.error("HisCommonChangeTitleService handleUE:" + exception);
            }
        }
    }

    @Override
    public void setHisModelTitle(IFormView formView, String operateKey, IDataModel dataModel, boolean isNew) {
        String inheritPath = dataModel.getDataEntityType().getInheritPath();
        String entityNumber = formView.getEntityId();

        // After an operation the template check uses the inheritance path of the loaded data
        // entity type, not the parent-entity list used before opening.
        boolean isOriTimeSeqTpl =
                HisCommonEditPluginService.getInstance().isOriTimeSeqTpl(entityNumber, inheritPath);
        if (isOriTimeSeqTpl) {
            setOriTitleForAfterDo(formView, operateKey);
        } else {
            setCommonTitleForAfterDo(formView, dataModel, isNew);

        }
    }

    private void setOriTitleForAfterDo(IFormView formView, String operateKey) {
        FormShowParameter showParameter = formView.getFormShowParameter();
        LocaleString caption = showParameter.getFormConfig().getCaption();

        String hisAction = (String) showParameter.getCustomParams().get("his_action");
        String fromPage = (String) showParameter.getCustomParams().get("fromPage");

        // Opening from the revise page overrides every other rule and resets the title to the
        // plain form caption.
        if ("revise".equalsIgnoreCase(fromPage)) {
            formView.setFormTitle(caption);
            return;
        }

        // For new records, only the three history actions reset the title to the plain caption;
        // other new records keep their current title.
        if (showParameter.getStatus() == OperationStatus.ADDNEW) {
            // 追溯新增/复制新增时直接使用表单标题
            if ("open_insert_data_page".equals(hisAction)
                    || "open_insert_new_data_page".equals(hisAction)
                    || "open_copy_his_data_page".equals(hisAction)) {
                formView.setFormTitle(caption);
            }
        } else {
            // 非追溯新增的历史操作保存后，标题设置为新增
            if (hisAction != null
                    && !"open_insert_data_page".equals(hisAction)
                    && "save".equals(operateKey)) {
                String tittle =
                        String.format(ResManager.loadKDString("新增%s", "HisCommonChangeTitleService_1", "hrmp-hbp-formplugin", new Object[0]), caption);
                formView.setFormTitle(new LocaleString(tittle));
            }
        }
    }

    private void setCommonTitleForAfterDo(IFormView formView, IDataModel dataModel, boolean isNew) {
        FormShowParameter showParameter = formView.getFormShowParameter();
        LocaleString caption = showParameter.getFormConfig().getCaption();

        // Whether the record counts as new is decided by the caller, not by the view's status.
        if (isNew) {
            String tittle =
                    String.format(ResManager.loadKDString("新增%s", "HisCommonChangeTitleService_1", "hrmp-hbp-formplugin", new Object[0]), caption);
            formView.setFormTitle(new LocaleString(tittle));
        } else {
            String entityNumber = formView.getEntityId();

            // Without a name property, or when the name is not an ILocaleString, the title is left
            // unchanged.
            if (!dataModel.getDataEntityType().getProperties().containsKey("name")) {
                return;
            }

            Object objName = dataModel.getDataEntity().get("name");
            if (!(objName instanceof ILocaleString)) {
                return;
            }

            // When the localized name is empty, the current record's name is looked up by boid
            // instead. A missing entity number, or a boid that is null or 0, stops before the
            // lookup.
            if (objName == null || HRStringUtils.isEmpty(((ILocaleString) objName).getLocaleValue())) {
                Long boId = dataModel.getDataEntity().getLong("boid");
                if (StringUtils.isEmpty(entityNumber) || boId == null || boId == 0) {
                    return;
                }
                DynamicObject dynamicObject =
                        HisCommonEntityRepository
                                .getCurrentDyName(new HRBaseServiceHelper(entityNumber), boId);
                if (dynamicObject == null) {
                    return;
                }
                objName = dynamicObject.get("name");
                if (objName == null) {
                    return;
                }
            }

            // The name comes either from the edited record or from the current record found by
            // boid.
            ILocaleString name = (ILocaleString) objName;

            // Sets "<caption>-<name>" only when the name text is non-empty; otherwise the existing
            // title remains.
            if (HRStringUtils.isNotEmpty(name.toString())) {
                String tittle = String.format(ResManager.loadKDString("%1$s-%2$s", "HisCommonChangeTitleService_2",
                        "hrmp-hbp-formplugin", new Object[0]), caption, name);
                formView.setFormTitle(new LocaleString(tittle));
            }
        }
    }
}
