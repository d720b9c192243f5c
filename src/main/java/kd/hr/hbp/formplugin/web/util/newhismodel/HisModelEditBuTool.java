/*
 * Static helpers for the edit page of a historical-model entity, all reading fromPage and related
 * custom params from the form show parameter. When the page is opened from a history action for an
 * entity carrying all four org-control fields, it copies those fields from the stored row whose id
 * is the boid and locks createorg and ctrlstrategy. On a revise page it locks the same two fields,
 * and in the line-time-sequence template it locks bsled and, in some cases, bsed.
 * exitsOriginSyncData checks base-data control before asking the repository.
 */
package kd.hr.hbp.formplugin.web.util.newhismodel;

import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.hr.hbp.business.application.impl.common.HRLongValueParseService;
import kd.hr.hbp.business.domain.repository.HisPersonalDataRepository;
import kd.hr.hbp.business.domain.service.impl.newhismodel.HisCommonService;
import kd.hr.hbp.business.domain.service.impl.newhismodel.HisReviseValidateService;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.constants.newhismodel.EnumEntityTpl;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 历史模型编辑页的业务单元字段及修订字段处理工具类。
 */
public class HisModelEditBuTool {

    public static void setBuFieldsEnable(IFormView view, IDataModel model) {
        String fromPage = (String) view.getFormShowParameter().getCustomParam("fromPage");
        Long boId = HRLongValueParseService.getInstance().getLongValueFromMap(view.getFormShowParameter().getCustomParams(), "boid");
        String tempPageStatusViewFlag = (String) view.getFormShowParameter().getCustomParam("tempPageStatusView");
        // Copying is skipped when tempPageStatusView is "1", and also when the entity lacks any of
        // the four org-control fields.
        if (HRStringUtils.equals("fromHisAction", fromPage) && isCtrlBaseData(model.getDataEntityType()) && !HRStringUtils.equals(tempPageStatusViewFlag, "1")) {
            setBuFields(boId, view, model);
            // Clears the changed flag so values copied from the database do not count as user
            // edits.
            model.setDataChanged(false);
            view.setEnable(Boolean.FALSE, new String[]{"createorg", "ctrlstrategy"});
        }

        // 修订的页面 创建组织和控制策略
        if (HRStringUtils.equals("revise", fromPage) && isCtrlBaseData(model.getDataEntityType())) {
            view.setEnable(Boolean.FALSE, new String[]{"createorg", "ctrlstrategy"});
        }
    }

    private static boolean isCtrlBaseData(MainEntityType entityType) {
        // True only when the entity defines every one of createorg, org, useorg and ctrlstrategy.
        return entityType.getAllFields().keySet().containsAll(Stream.of("createorg", "org", "useorg", "ctrlstrategy").collect(Collectors.toSet()));
    }

    private static void setBuFields(Object boId, IFormView view, IDataModel model) {

        HRBaseServiceHelper helper = new HRBaseServiceHelper(model.getDataEntityType().getName());
        // The boid is used as the primary key to read the stored row.
        QFilter[] qFilters = {new QFilter("id", "=", boId)};
        DynamicObject currentObj = helper.queryOriginalOne("createorg, org, useorg, ctrlstrategy", qFilters);
        // When no stored row exists, an error notification is shown and the model fields are left
        // untouched.
        if (currentObj == null) {
            view.showErrorNotification(ResManager.loadKDString("您要读取的数据在系统中不存在，可能已经被删除。", "HisModelEditBuTool_01",
                    "hrmp-hbp-formplugin"));
            return;
        }

        model.setValue("createorg", currentObj.get("createorg"));
        model.setValue("org", currentObj.get("org"));
        model.setValue("useorg", currentObj.get("useorg"));
        model.setValue("ctrlstrategy", currentObj.get("ctrlstrategy"));
    }


    //修订时置灰生效日期和失效日期字段
    public static void setReviseFieldsEnable(IFormView view, IDataModel model) {
        boolean isPersionalData = false;
        // Accepts either the string "true" or a Boolean; any other type or value leaves the flag
        // false.
        if (view.getFormShowParameter().getCustomParams().containsKey("isPersonalizeSaveData")) {
            Object isPersionalDataObj = view.getFormShowParameter().getCustomParam("isPersonalizeSaveData");
            if (isPersionalDataObj instanceof String) {
                isPersionalData = HRStringUtils.equals((String)isPersionalDataObj,"true");
            } else if (isPersionalDataObj instanceof Boolean) {
                isPersionalData = (Boolean) isPersionalDataObj;
            }
        }


        String inhRelation = HisCommonService.getInstance().entityInhRelation(model.getDataEntityType().getName());
        String fromPage = (String) view.getFormShowParameter().getCustomParam("fromPage");

        // Only revise pages of entities whose inheritance relation is the line-time-sequence
        // template are affected.
        if (HRStringUtils.equals("revise", fromPage) && inhRelation.equals(EnumEntityTpl.LINETIMESEQ_TPL.getNumber())) {
            boolean treeModel = HisReviseValidateService.getInstance().isTreeModel(model.getDataEntityType().getName());
            boolean hasOnlyOneVersion = HisReviseValidateService.getInstance().hasOnlyOneVersion(model.getDataEntityType().getName(), model.getValue("boid"));

            // bsed stays editable only for a non-tree entity, with non-personalized data, whose
            // boid has exactly one version; otherwise it is locked.
            if (treeModel || isPersionalData || !hasOnlyOneVersion) {
                view.setEnable(Boolean.FALSE, new String[]{"bsed"});
            }

            // 修订时锁定失效日期
            view.setEnable(Boolean.FALSE, new String[]{"bsled"});
        }
    }

    public static boolean exitsOriginSyncData(String entityNumber, Long boid) {
        Boolean isBaseDataCtrl = BaseDataServiceHelper.checkBaseDataCtrl(entityNumber);
        // A non-controlled entity returns false without querying the repository.
        if (!isBaseDataCtrl) {
            return false;
        }

        return HisPersonalDataRepository.exitsOriginSyncData(new HRBaseServiceHelper(entityNumber), boid);
    }
}
