/*
 * Copies the status strings of five EnumHisDataVersionStatus constants at construction, so
 * CHANGE_BEFORE_STATUS_EFFECTING's value is "1", the same as EFFECTING's. REVISED and DISCARDED
 * have no counterpart here.
 */
package kd.hr.hbp.common.constants.newhismodel;

/** 变更前数据状态：与数据版本状态取值一致 */
public enum EventOperateEnums {
    CHANGE_BEFORE_STATUS_TEMP(EnumHisDataVersionStatus.TEMP),
    CHANGE_BEFORE_STATUS_EFFECTING(EnumHisDataVersionStatus.EFFECTING),
    CHANGE_BEFORE_STATUS_INVALIDED(EnumHisDataVersionStatus.INVALIDED),
    CHANGE_BEFORE_STATUS_TOBEEFFECT(EnumHisDataVersionStatus.TO_BE_EFFECT),
    CHANGE_BEFORE_STATUS_DELETED(EnumHisDataVersionStatus.DELETED);

    private final String value;

    EventOperateEnums(EnumHisDataVersionStatus status) {
        this.value = status.getStatus();
    }

    public String getValue() {
        return value;
    }
}
