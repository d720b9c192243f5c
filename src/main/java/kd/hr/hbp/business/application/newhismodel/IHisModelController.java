/*
 * Declares the history-model operations callers use: finding events recorded after a given event,
 * revoking an event, and calculating how saving one version changes the others. The lookup and the
 * calculation answer with HrApiResponse wrappers, while revocation returns nothing.
 */
package kd.hr.hbp.business.application.newhismodel;

import kd.hr.hbp.business.domain.model.newhismodel.HisTransRevocationListBo;
import kd.hr.hbp.business.domain.model.newhismodel.calc.api.HisVersionCalcApiParam;
import kd.hr.hbp.business.domain.model.newhismodel.calc.api.HisVersionCalcApiResult;
import kd.hr.hbp.business.domain.model.newhismodel.event.HisSearchLaterEventParam;
import kd.hr.hbp.business.domain.model.newhismodel.event.HisSearchLaterEventResult;
import kd.hr.hbp.common.api.HrApiResponse;

/**
 * 历史模型对外接口：后续事件、撤销事件、版本计算
 */
public interface IHisModelController {

    HrApiResponse<HisSearchLaterEventResult> searchLaterEvent(HisSearchLaterEventParam param);

    void revocationEvent(HisTransRevocationListBo param);

    HrApiResponse<HisVersionCalcApiResult> hisVersionSaveCalc(HisVersionCalcApiParam param);
}
