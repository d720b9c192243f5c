/*
 * Holds one accumulator for a trial calculation. The add/subtract and proportion settings are
 * read, and currentCalValue and totalValue are written, by the trial service's accumulate step.
 */
package kd.hr.hbp.business.service.formula.cal.vo;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.hr.hbp.business.service.formula.cal.enums.AddSumTypeEnum;

/**
 * 累加器：由各项按比例加（或减）成本次计算值，再按类型得合计
 */
public class AddSumVO {

    private String addSumId;

    private String uniqueCode;

    /**
     * Only CURRENT is tested for; any other value, null included, adds the original value.
     */
    private AddSumTypeEnum addSumType;

    /**
     * The current value is rounded HALF_UP to this many decimals.
     */
    private int scale;

    /**
     * Defaults to zero, and the setter turns null into zero, so a SUM total never adds null.
     */
    private BigDecimal originalValue = BigDecimal.ZERO;

    /**
     * Rounded sum of the item parts from the latest calculation.
     */
    private BigDecimal currentCalValue;

    /**
     * Equals the current value for CURRENT; otherwise it is the original value plus the current
     * value.
     */
    private BigDecimal totalValue;

    /**
     * Unique codes whose values make up the current value; codes with null values are skipped.
     */
    private Set<String> addSumItemUniqueCodeSet = new HashSet<>();

    /**
     * Only an explicit false subtracts the item; a missing entry adds it.
     */
    private Map<String, Boolean> itemIsAddMap = new HashMap<>();

    /**
     * Multiplier for each item; a missing entry counts as 1.
     */
    private Map<String, BigDecimal> itemProportionMap = new HashMap<>();

    public String getAddSumId() {
        return addSumId;
    }

    public void setAddSumId(String addSumId) {
        this.addSumId = addSumId;
    }

    public String getUniqueCode() {
        return uniqueCode;
    }

    public void setUniqueCode(String uniqueCode) {
        this.uniqueCode = uniqueCode;
    }

    public AddSumTypeEnum getAddSumType() {
        return addSumType;
    }

    public void setAddSumType(AddSumTypeEnum addSumType) {
        this.addSumType = addSumType;
    }

    public int getScale() {
        return scale;
    }

    public void setScale(int scale) {
        this.scale = scale;
    }

    public BigDecimal getOriginalValue() {
        return originalValue;
    }

    public void setOriginalValue(BigDecimal originalValue) {
        this.originalValue = originalValue == null ? BigDecimal.ZERO : originalValue;
    }

    public BigDecimal getCurrentCalValue() {
        return currentCalValue;
    }

    public void setCurrentCalValue(BigDecimal currentCalValue) {
        this.currentCalValue = currentCalValue;
    }

    public BigDecimal getTotalValue() {
        return totalValue;
    }

    public void setTotalValue(BigDecimal totalValue) {
        this.totalValue = totalValue;
    }

    public Set<String> getAddSumItemUniqueCodeSet() {
        return addSumItemUniqueCodeSet;
    }

    public void setAddSumItemUniqueCodeSet(Set<String> addSumItemUniqueCodeSet) {
        this.addSumItemUniqueCodeSet = addSumItemUniqueCodeSet;
    }

    public Map<String, Boolean> getItemIsAddMap() {
        return itemIsAddMap;
    }

    public void setItemIsAddMap(Map<String, Boolean> itemIsAddMap) {
        this.itemIsAddMap = itemIsAddMap;
    }

    public Map<String, BigDecimal> getItemProportionMap() {
        return itemProportionMap;
    }

    public void setItemProportionMap(Map<String, BigDecimal> itemProportionMap) {
        this.itemProportionMap = itemProportionMap;
    }
}
