/*
 * Thin wrappers over the platform dispatch service. Each calls a named method of a named service
 * in an app, passing params through and returning the raw result. They differ only in how the
 * cloud is chosen: fixed to hrmp, fixed to hr, or given by the caller. invokeService simply
 * forwards to invokeBizService.
 */
package kd.hr.hbp.business.servicehelper;

import kd.bos.servicehelper.DispatchServiceHelper;

/**
 * 调用HR中台（hrmp云）各应用的微服务
 */
public class HRMServiceHelper {

    private static final String HRMP_CLOUD = "hrmp";

    private static final String HR_CLOUD = "hr";

    private HRMServiceHelper() {
    }

    /**
     * 按应用、服务名、方法名调用HR中台服务
     */
    public static Object invokeHRMPService(String appId, String serviceName, String methodName, Object[] params) {
        // The result comes back as Object, so callers cast it to whatever the remote method
        // returns.
        return DispatchServiceHelper.invokeBizService(HRMP_CLOUD, appId, serviceName, methodName, params);
    }

    /**
     * 按云、应用、服务名、方法名调用业务应用（非标准产品应用）的服务
     */
    public static Object invokeService(String cloudId, String appId, String serviceName, String methodName, Object[] params) {
        return invokeBizService(cloudId, appId, serviceName, methodName, params);
    }

    /**
     * 按云、应用、服务名、方法名调用业务应用的服务
     */
    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object[] params) {
        return DispatchServiceHelper.invokeBizService(cloudId, appId, serviceName, methodName, params);
    }

    /**
     * 按应用、服务名、方法名调用HR云各应用的服务
     */
    public static Object invokeHRService(String appId, String serviceName, String methodName, Object[] params) {
        return DispatchServiceHelper.invokeBizService(HR_CLOUD, appId, serviceName, methodName, params);
    }
}
