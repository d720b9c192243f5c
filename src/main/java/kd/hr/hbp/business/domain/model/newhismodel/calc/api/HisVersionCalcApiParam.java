/*
 * Carries the version being saved, which must hold boid and bsed and may hold bsled and a primary
 * key. It also carries a flag that makes the calculation reject results whose version ranges leave
 * gaps or overlaps.
 */
package kd.hr.hbp.business.domain.model.newhismodel.calc.api;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 计算保存一个版本会新增、更新和删除哪些版本的参数
 */
public class HisVersionCalcApiParam {

    private DynamicObject dynamicObject;

    private boolean validateContinuity;

    public DynamicObject getDynamicObject() {
        return dynamicObject;
    }

    public void setDynamicObject(DynamicObject dynamicObject) {
        this.dynamicObject = dynamicObject;
    }

    public boolean isValidateContinuity() {
        return validateContinuity;
    }

    public void setValidateContinuity(boolean validateContinuity) {
        this.validateContinuity = validateContinuity;
    }
}
