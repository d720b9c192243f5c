/*
 * Operation plugin that runs inside the save and confirm-change transactions of time-sequenced
 * history entities. For each data entity, beginOperationTransaction chooses a path from the
 * operation key and the fromPage option. Revise saves go to HisNonLineTimeVersionService.revise.
 * Other saves turn the page row into a temporary version. Confirm-change operations run
 * confirmChange. Rows with a zero boid, and the current row whose id equals boid, get no version
 * handling. confirmChange hands the version arithmetic to HisModelController.hisVersionSaveCalc
 * and then writes the rows it returns.
 */
package kd.hr.hbp.business.domain.service.impl.newhismodel;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.hr.hbp.business.application.impl.newhismodel.HisModelController;
import kd.hr.hbp.business.domain.model.newhismodel.calc.api.HisVersionCalcApiParam;
import kd.hr.hbp.business.domain.model.newhismodel.calc.api.HisVersionCalcApiResult;
import kd.hr.hbp.business.domain.service.impl.newhismodel.calc.EnumVersionDataChangeType;
import kd.hr.hbp.common.api.HrApiResponse;
import kd.hr.hbp.common.constants.newhismodel.EnumHisDataVersionStatus;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;

/**
 * 时序历史模型的版本规则（变更页面的保存、确认变更的操作服务）。
 * <p>
 * 业务对象 boid 的当前数据 id 等于 boid，iscurrentversion 为是；各版本另为一行（iscurrentversion 为否，按 hisversion 编号，
 * 生效日期 bsed 到失效日期 bsled）。
 * <ul>
 * <li>save：页面数据存为该业务对象的暂存版本（不带版本号）。</li>
 * <li>save（修订页面，选项 fromPage 为 revise）：同非时序历史模型（HisNonLineTimeVersionService）的修订保存。</li>
 * <li>confirmchange / confirmchangenoaudit：写入按页面数据预算的版本变化（HisModelController.hisVersionSaveCalc，即版本变化提示所列）：
 * 新版本（页面的暂存版本成为它，有单据状态字段时为已审核（C））、被截断的版本和被删除的版本；当前数据取今天所在的版本，页面数据指向新版本。
 * 确认时页面的暂存版本已不是暂存（他人已确认）则拒绝。</li>
 * </ul>
 */
public class HisLineTimeVersionService extends AbstractOperationServicePlugIn {

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        for (DynamicObject data : e.getDataEntities()) {
            boolean save = "save".equals(e.getOperationKey());
            // The revise check comes before the current-row skip, so a revise save is handled even
            // when the page shows the current row.
            if (save && "revise".equals(getOption().getVariableValue("fromPage"))) {
                HisNonLineTimeVersionService.revise(data);
            } else if (data.getLong("boid") == 0 || data.getLong("id") == data.getLong("boid")) {
                continue;
            } else if (save) {
                // Clearing hisversion and sourcevid leaves a draft with no version number. The
                // number comes from the version calculation on confirmation.
                data.set("iscurrentversion", Boolean.FALSE);
                data.set("datastatus", EnumHisDataVersionStatus.TEMP.getStatus());
                data.set("hisversion", null);
                data.set("sourcevid", null);
            } else if (e.getOperationKey().startsWith("confirmchange")) {
                confirmChange(data);
            }
        }
    }

    private void confirmChange(DynamicObject data) {
        String entity = data.getDynamicObjectType().getName();
        // A zero id means the page row was never stored, so there is no earlier confirmation to
        // check for.
        DynamicObject onPage = data.getLong("id") == 0 ? null : BusinessDataServiceHelper.loadSingle(data.get("id"), entity);
        if (onPage != null && !EnumHisDataVersionStatus.TEMP.getStatus().equals(onPage.getString("datastatus"))) {
            throw new IllegalStateException("该数据已被他人确认变更，生成" + onPage.getString("hisversion") + "版本。");
        }
        if (data.containsProperty("status")) {
            data.set("status", "C");
        }
        data.set("sourcevid", null);
        HisVersionCalcApiParam param = new HisVersionCalcApiParam();
        param.setDynamicObject(data);
        HrApiResponse<HisVersionCalcApiResult> response = HisModelController.getInstance().hisVersionSaveCalc(param);
        if (!response.isSuccess()) {
            throw new IllegalArgumentException(response.getErrorMessage());
        }
        Map<String, List<DynamicObject>> calcData = response.getData().getHisVersionCalcData();
        // Update rows and delete rows are saved first. The result map is read without null checks,
        // so the calculation is expected to return a list for each of the three change types.
        SaveServiceHelper.save(calcData.get(EnumVersionDataChangeType.UPDATE.getType()).toArray(new DynamicObject[0]));
        SaveServiceHelper.save(calcData.get(EnumVersionDataChangeType.DELETE.getType()).toArray(new DynamicObject[0]));
        List<DynamicObject> newVersions = calcData.get(EnumVersionDataChangeType.NEW.getType());
        // New versions are all stored as non-current rows. The current row is rebuilt separately
        // below.
        newVersions.forEach(version -> version.set("iscurrentversion", Boolean.FALSE));
        SaveServiceHelper.save(newVersions.toArray(new DynamicObject[0]));
        // The last new version is the one the page becomes: the page row takes its id, flags,
        // version number and end date.
        DynamicObject pageVersion = newVersions.get(newVersions.size() - 1);
        for (String field : new String[] {"id", "iscurrentversion", "datastatus", "hisversion", "bsled"}) {
            data.set(field, pageVersion.get(field));
        }
        // Today is truncated to midnight so that the bsed/bsled test includes versions that start
        // or end today.
        Date today = HRDateTimeUtils.truncateDate(new Date());
        for (DynamicObject inForce : BusinessDataServiceHelper.load(entity, "", new QFilter[] {
            new QFilter("boid", "=", data.getLong("boid")), new QFilter("iscurrentversion", "=", Boolean.FALSE),
            new QFilter("datastatus", "in", Arrays.asList(EnumHisDataVersionStatus.EFFECTING.getStatus(),
                EnumHisDataVersionStatus.TO_BE_EFFECT.getStatus(), EnumHisDataVersionStatus.INVALIDED.getStatus())),
            new QFilter("bsed", "<=", today), new QFilter("bsled", ">=", today)})) {
            // For each non-current version that is effecting, to be effective or invalid and whose
            // range covers today, a fresh row with the boid as its id is built from that version
            // and saved as the current row, with sourcevid recording the source version.
            DynamicObject current = new DynamicObject(data.getDynamicObjectType());
            HRDynamicObjectUtils.copy(inForce, current);
            current.set("id", data.getLong("boid"));
            current.set("iscurrentversion", Boolean.TRUE);
            current.set("sourcevid", inForce.get("id"));
            SaveServiceHelper.save(new DynamicObject[] {current});
        }
    }
}
