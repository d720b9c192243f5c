/*
 * Holds the single stored versionsource value for versions produced from original-data sync, read
 * through getType.
 */
package kd.hr.hbp.common.constants.newhismodel;

/** 历史版本来源（versionsource 字段的取值） */
public enum EnumHisVersionSource {
    /** 原始数据同步生成的版本 */
    ORIGIN_DATA_SINK("1");

    private final String type;

    EnumHisVersionSource(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
