/*
 * Holds the header of a decision table as two column lists, conditions and results, both starting
 * empty; DataGradeTableVO.resultName searches the result list by column id.
 */
package kd.hr.hbp.common.datagrade;

import java.util.ArrayList;
import java.util.List;

/**
 * 数据分级表头：条件参数与结果参数
 */
public class ParamVO {
    private List<EntryVO> condition = new ArrayList<>();
    private List<EntryVO> result = new ArrayList<>();

    public List<EntryVO> getCondition() {
        return condition;
    }

    public void setCondition(List<EntryVO> condition) {
        this.condition = condition;
    }

    public List<EntryVO> getResult() {
        return result;
    }

    public void setResult(List<EntryVO> result) {
        this.result = result;
    }
}
