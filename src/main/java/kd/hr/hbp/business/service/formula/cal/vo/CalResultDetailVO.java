/*
 * Holds the outcome of one trial calculation, filled in by the trial service.
 */
package kd.hr.hbp.business.service.formula.cal.vo;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 一次公式计算的结果：结果项与输出项的值、自定义输出项的值、累加器、计算记录（失败消息）
 */
public class CalResultDetailVO {

    /**
     * Keyed by unique code in insertion order: the result item first, then ordinary exported
     * items.
     */
    private final Map<String, CalResultVO> sumResultMap = new LinkedHashMap<>();

    private final Map<String, Object> outCustomItemResultMap = new LinkedHashMap<>();

    /**
     * Replaced by the caller's map, so the accumulators in it are updated in place.
     */
    private Map<String, AddSumVO> addSumMap = new LinkedHashMap<>();

    /**
     * Only its error message is set, on failure.
     */
    private final CalResultVO calRecord = new CalResultVO();

    public Map<String, CalResultVO> getSumResultMap() {
        return sumResultMap;
    }

    public Map<String, Object> getOutCustomItemResultMap() {
        return outCustomItemResultMap;
    }

    public Map<String, AddSumVO> getAddSumMap() {
        return addSumMap;
    }

    public void setAddSumMap(Map<String, AddSumVO> addSumMap) {
        this.addSumMap = addSumMap;
    }

    public CalResultVO getCalRecord() {
        return calRecord;
    }
}
