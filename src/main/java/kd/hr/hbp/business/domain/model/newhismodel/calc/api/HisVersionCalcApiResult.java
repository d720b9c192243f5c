/*
 * Holds the calculation output as a map from change-type key to version objects. The calculation
 * gives every change type a list, possibly empty, and puts the saved version in the new list.
 */
package kd.hr.hbp.business.domain.model.newhismodel.calc.api;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 版本计算的结果：按变化类型（新增、更新、删除）分组的版本
 */
public class HisVersionCalcApiResult {

    private Map<String, List<DynamicObject>> hisVersionCalcData;

    public Map<String, List<DynamicObject>> getHisVersionCalcData() {
        return hisVersionCalcData;
    }

    public void setHisVersionCalcData(Map<String, List<DynamicObject>> hisVersionCalcData) {
        this.hisVersionCalcData = hisVersionCalcData;
    }
}
