/*
 * Collects what one parse produces. The parser fills the dependency and output groups with each
 * item's unique code. Every collection keeps insertion order, so joined dependency lists follow
 * the order of first appearance in the formula.
 */
package kd.hr.hbp.business.service.formula.entity;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.hr.hbp.business.service.formula.entity.item.CalItem;
import kd.hr.hbp.business.service.formula.entity.item.ResultItem;

/**
 * 公式解析结果：可执行代码、唯一编码表达式、原始表达式，依赖的各类项与输出项，结果项
 */
public class FormulaInfo {

    /**
     * The translated JEXL script that is run.
     */
    private String executeCode;

    /**
     * The formula text with each item replaced by its category-and-unique-code key, and all other
     * text kept as written.
     */
    private String uniqueKeyCode;

    private String originalCode;

    private ResultItem resultItem;

    /**
     * Functions called anywhere in the formula.
     */
    private final Set<String> fcUniqueCodeSet = new LinkedHashSet<>();

    private final Set<String> dataGradeUniqueCodeSet = new LinkedHashSet<>();

    /**
     * Custom items that are read outside any function or data-grade bracket.
     */
    private final Set<String> calCustomUniqueCodeSet = new LinkedHashSet<>();

    private final Set<String> baseDataUniqueCodeSet = new LinkedHashSet<>();

    private final Set<String> enumUniqueCodeSet = new LinkedHashSet<>();

    /** 唯一编码 到 写法 分类[名称] */
    private final Map<String, String> calUniqueCodeKeyMap = new LinkedHashMap<>();

    /**
     * Items read inside a function's brackets, keyed the same way as the map above.
     */
    private final Map<String, String> calForFuncUniqueCodeKeyMap = new LinkedHashMap<>();

    /**
     * Items read inside a data grade's brackets, unless they are also inside a function's
     * brackets.
     */
    private final Map<String, String> calForDataGradeUniqueCodeKeyMap = new LinkedHashMap<>();

    /**
     * Non-custom items assigned with a single =.
     */
    private final Map<String, CalItem> outputCalItemMap = new LinkedHashMap<>();

    /**
     * Custom items assigned with a single =.
     */
    private final Map<String, CalItem> outputCustomCalItemMap = new LinkedHashMap<>();

    public String getExecuteCode() {
        return executeCode;
    }

    public void setExecuteCode(String executeCode) {
        this.executeCode = executeCode;
    }

    public String getUniqueKeyCode() {
        return uniqueKeyCode;
    }

    public void setUniqueKeyCode(String uniqueKeyCode) {
        this.uniqueKeyCode = uniqueKeyCode;
    }

    public String getOriginalCode() {
        return originalCode;
    }

    public void setOriginalCode(String originalCode) {
        this.originalCode = originalCode;
    }

    public ResultItem getResultItem() {
        return resultItem;
    }

    public void setResultItem(ResultItem resultItem) {
        this.resultItem = resultItem;
    }

    public Set<String> getFcUniqueCodeSet() {
        return fcUniqueCodeSet;
    }

    public Set<String> getDataGradeUniqueCodeSet() {
        return dataGradeUniqueCodeSet;
    }

    public Set<String> getCalCustomUniqueCodeSet() {
        return calCustomUniqueCodeSet;
    }

    public Set<String> getBaseDataUniqueCodeSet() {
        return baseDataUniqueCodeSet;
    }

    public Set<String> getEnumUniqueCodeSet() {
        return enumUniqueCodeSet;
    }

    public Map<String, String> getCalUniqueCodeKeyMap() {
        return calUniqueCodeKeyMap;
    }

    public Map<String, String> getCalForFuncUniqueCodeKeyMap() {
        return calForFuncUniqueCodeKeyMap;
    }

    public Map<String, String> getCalForDataGradeUniqueCodeKeyMap() {
        return calForDataGradeUniqueCodeKeyMap;
    }

    public Map<String, CalItem> getOutputCalItemMap() {
        return outputCalItemMap;
    }

    public Map<String, CalItem> getOutputCustomCalItemMap() {
        return outputCustomCalItemMap;
    }
}
