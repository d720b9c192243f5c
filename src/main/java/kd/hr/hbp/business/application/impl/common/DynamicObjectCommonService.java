/*
 * Has no members beyond a private constructor, so it cannot be instantiated from outside.
 */
package kd.hr.hbp.business.application.impl.common;

/**
 * 实体数据的公共服务；历史模型的页面字段处理以它的类对象作为单例创建的锁。
 */
public class DynamicObjectCommonService {
    private DynamicObjectCommonService() {
    }
}
