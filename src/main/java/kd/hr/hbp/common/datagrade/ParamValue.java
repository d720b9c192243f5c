/*
 * Holds one decision table row as its condition cells and its result cells, both starting empty;
 * DataGradeTableVO.validateData iterates each row's result list and expects it to be non-null.
 */
package kd.hr.hbp.common.datagrade;

import java.util.ArrayList;
import java.util.List;

/**
 * 决策表的一行：各条件参数的取值与各结果参数的值
 */
public class ParamValue {
    private List<ConditionValueVO> condition = new ArrayList<>();
    private List<ResultValue> result = new ArrayList<>();

    public List<ConditionValueVO> getCondition() {
        return condition;
    }

    public void setCondition(List<ConditionValueVO> condition) {
        this.condition = condition;
    }

    public List<ResultValue> getResult() {
        return result;
    }

    public void setResult(List<ResultValue> result) {
        this.result = result;
    }
}
