/*
 * Maps each version status to the signed string stored in datastatus. Compare getStatus values
 * rather than ordinals, since the declaration order differs from the numeric order.
 */
package kd.hr.hbp.common.constants.newhismodel;

/** 历史模型数据版本状态（datastatus 字段的取值） */
public enum EnumHisDataVersionStatus {
    /** 暂存：变更保存后尚未确认的版本 */
    TEMP("-3"),
    /** 生效中 */
    EFFECTING("1"),
    /** 已失效 */
    INVALIDED("2"),
    /** 待生效 */
    TO_BE_EFFECT("0"),
    /** 已修订 */
    REVISED("-1"),
    /** 已废弃 */
    DISCARDED("-4"),
    /** 已删除 */
    DELETED("-2");

    private final String status;

    EnumHisDataVersionStatus(String status) {
        this.status = status;
    }

    public String getStatus() {
        return status;
    }
}
