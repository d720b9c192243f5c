/*
 * Describes one header column of a decision table, used for both condition and result columns. Its
 * id is what ConditionValueVO and ResultValue cells point to. DataGradeTableVO reads its name when
 * it reports an empty result.
 */
package kd.hr.hbp.common.datagrade;

/**
 * 数据分级参数：一个条件或结果参数（决策表的一列）
 */
public class EntryVO {
    private long id;
    private String index;
    private String name;
    private String propsName;
    private String paramType;
    private String basedatafield;
    /**
     * Precision is boxed, so null means no precision was given, whereas id falls back to 0.
     */
    private Integer precision;

    /**
     * The no-argument constructor leaves id at 0 and every other field null.
     */
    public EntryVO() {
    }

    /**
     * Takes every field in declaration order; the six String and Integer arguments are easy to
     * swap by mistake.
     */
    public EntryVO(long id, String index, String name, String propsName, String paramType, String basedatafield, Integer precision) {
        this.id = id;
        this.index = index;
        this.name = name;
        this.propsName = propsName;
        this.paramType = paramType;
        this.basedatafield = basedatafield;
        this.precision = precision;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getIndex() {
        return index;
    }

    public void setIndex(String index) {
        this.index = index;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPropsName() {
        return propsName;
    }

    public void setPropsName(String propsName) {
        this.propsName = propsName;
    }

    public String getParamType() {
        return paramType;
    }

    public void setParamType(String paramType) {
        this.paramType = paramType;
    }

    public String getBasedatafield() {
        return basedatafield;
    }

    public void setBasedatafield(String basedatafield) {
        this.basedatafield = basedatafield;
    }

    public Integer getPrecision() {
        return precision;
    }

    public void setPrecision(Integer precision) {
        this.precision = precision;
    }
}
