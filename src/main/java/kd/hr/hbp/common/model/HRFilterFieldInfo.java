/*
 * Holds an ordered list of filter items passed in at construction; the reference is final, but the
 * caller's list is kept as it is.
 */
package kd.hr.hbp.common.model;

import java.util.List;

/**
 * 数据范围过滤信息：各过滤项按顺序以 and 组合
 */
public class HRFilterFieldInfo {

    private final List<HRFilterFieldItemInfo> filterFieldItemInfoList;

    public HRFilterFieldInfo(List<HRFilterFieldItemInfo> filterFieldItemInfoList) {
        this.filterFieldItemInfoList = filterFieldItemInfoList;
    }

    public List<HRFilterFieldItemInfo> getFilterFieldItemInfoList() {
        return filterFieldItemInfoList;
    }
}
