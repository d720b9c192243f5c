/*
 * Builds the confirmation prompt shown before a save or a confirmed change. It asks
 * HisModelController to precompute how the page data would change the business object's existing
 * versions, reads the new, update and delete lists from that result, and fills a tips object with
 * a short summary of each version. One eagerly created instance is shared through getInstance.
 */
package kd.hr.hbp.business.domain.service.impl.newhismodel.calc;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.hr.hbp.business.application.impl.newhismodel.HisModelController;
import kd.hr.hbp.business.domain.model.newhismodel.calc.HisVersionCalcTipsVo;
import kd.hr.hbp.business.domain.model.newhismodel.calc.api.HisVersionCalcApiParam;
import kd.hr.hbp.business.domain.model.newhismodel.calc.api.HisVersionCalcApiResult;
import kd.hr.hbp.common.api.HrApiResponse;
import kd.hr.hbp.common.util.HRDateTimeUtils;

/**
 * 保存或确认变更前的版本变化提示：按页面数据的生效区间预算该业务对象各版本的变化（HisModelController.hisVersionSaveCalc），
 * 有已有版本被截断或删除时需要用户二次确认。
 */
public class HisVersionCalcTipsService {
    private static final HisVersionCalcTipsService SERVICE = new HisVersionCalcTipsService();

    private HisVersionCalcTipsService() {
    }

    public static HisVersionCalcTipsService getInstance() {
        return SERVICE;
    }

    /** 需要二次确认的提示；只新增版本、或无法预算（由操作自身校验报错）时为 null */
    public HisVersionCalcTipsVo calcTipsVo(DynamicObject data, boolean isSave) {
        HisVersionCalcApiParam param = new HisVersionCalcApiParam();
        param.setDynamicObject(data);
        HrApiResponse<HisVersionCalcApiResult> response = HisModelController.getInstance().hisVersionSaveCalc(param);
        // Any failure response, whatever its cause, gives null rather than an exception.
        if (!response.isSuccess()) {
            return null;
        }
        Map<String, List<DynamicObject>> calcData = response.getData().getHisVersionCalcData();
        // Both lists are used without a null check, so the calculation result must contain the
        // update and delete keys, even when the lists are empty.
        List<DynamicObject> updates = calcData.get(EnumVersionDataChangeType.UPDATE.getType());
        List<DynamicObject> deletes = calcData.get(EnumVersionDataChangeType.DELETE.getType());
        // Example: one new version with no updates or deletes returns null; a single deleted
        // version is enough to build the prompt.
        if (updates.isEmpty() && deletes.isEmpty()) {
            return null;
        }
        HisVersionCalcTipsVo tipsVo = new HisVersionCalcTipsVo();
        // The title depends only on whether the caller is saving or confirming a change; the keys
        // pick the localized text.
        tipsVo.setTitle(isSave
            ? ResManager.loadKDString("保存后，以下版本将发生变化，确定保存吗？", "HisVersionCalcTipsService_0", "hrmp-hbp-business")
            : ResManager.loadKDString("确认变更后，以下版本将发生变化，确定变更吗？", "HisVersionCalcTipsService_1", "hrmp-hbp-business"));
        // New versions are listed only once an update or delete has made the prompt necessary; the
        // NEW list is also read without a null check.
        calcData.get(EnumVersionDataChangeType.NEW.getType()).forEach(version -> tipsVo.getNewVersions().add(summary(version)));
        updates.forEach(version -> tipsVo.getUpdateVersions().add(summary(version)));
        deletes.forEach(version -> tipsVo.getDeleteVersions().add(summary(version)));
        return tipsVo;
    }

    /**
     * Reduces a version to its primary key, version number, and effective start and end dates
     * formatted as date strings; LinkedHashMap keeps that key order.
     */
    private static Map<String, Object> summary(DynamicObject version) {
        Map<String, Object> summary = new LinkedHashMap<>(4);
        summary.put("id", version.getPkValue());
        summary.put("hisversion", version.getString("hisversion"));
        summary.put("bsed", HRDateTimeUtils.formatDate(version.getDate("bsed")));
        summary.put("bsled", HRDateTimeUtils.formatDate(version.getDate("bsled")));
        return summary;
    }
}
