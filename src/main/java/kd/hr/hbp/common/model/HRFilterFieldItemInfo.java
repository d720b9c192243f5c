/*
 * Describes one data range filter item, built in one of two ways: a property name that is matched
 * with the operator against a permitted set, or a ready-made QFilter. Each constructor leaves the
 * other way's field null, so readers can tell which way was used by which field is set.
 */
package kd.hr.hbp.common.model;

import kd.bos.orm.query.QFilter;

/**
 * 数据范围过滤的一项：过滤类型(adminorg 行政组织、empgrp 员工群体、hrbu 业务单元、custom 自定义)，
 * 按权限过滤的属性及操作符，或直接给出的过滤条件
 */
public class HRFilterFieldItemInfo {

    private final String filterType;
    private String filterPropName;
    /**
     * No setter exists, so every item keeps the in operator.
     */
    private String operationType = "in";
    private QFilter qFilter;

    /**
     * @param filterType 过滤类型
     * @param filterPropName 按有权限的集合过滤的属性，操作符为 in
     */
    public HRFilterFieldItemInfo(String filterType, String filterPropName) {
        this.filterType = filterType;
        this.filterPropName = filterPropName;
    }

    /**
     * @param filterType 过滤类型
     * @param qFilter 直接使用的过滤条件
     */
    public HRFilterFieldItemInfo(String filterType, QFilter qFilter) {
        this.filterType = filterType;
        this.qFilter = qFilter;
    }

    public String getFilterType() {
        return filterType;
    }

    public String getFilterPropName() {
        return filterPropName;
    }

    public String getOperationType() {
        return operationType;
    }

    public QFilter getQFilter() {
        return qFilter;
    }
}
