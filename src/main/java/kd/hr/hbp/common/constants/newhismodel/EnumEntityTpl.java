/*
 * Names the three history-model template entities by number, and HRBaseConstants reads these
 * numbers through getNumber.
 */
package kd.hr.hbp.common.constants.newhismodel;

/** 实体继承的历史模型模板：编码为模板实体的编码 */
public enum EnumEntityTpl {
    /** 普通模板（无历史） */
    COMMON_TPL("hbp_commontpl"),
    /** 时序性历史模板 */
    LINETIMESEQ_TPL("hbp_linetimeseqtpl"),
    /** 非时序性历史模板 */
    NONLINETIMESEQ_TPL("hbp_nonlinetimeseqtpl");

    private final String number;

    EnumEntityTpl(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
