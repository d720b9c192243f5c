package kd.hr.hbp.common.datagrade;

/**
 * 决策表默认值：一个结果参数在无行命中时的值
 */
public class DefaultResult extends ResultValue {
}
