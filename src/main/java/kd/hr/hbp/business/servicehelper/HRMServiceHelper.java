package kd.hr.hbp.business.servicehelper;

import kd.bos.servicehelper.DispatchServiceHelper;

/**
 * HR微服务调用：按应用与服务名分发到其他HR应用的服务
 */
public class HRMServiceHelper {

    private static final String HRMP_CLOUD = "hrmp";

    private HRMServiceHelper() {
    }

    /** 调用人力云（hrmp）下应用的服务方法 */
    public static Object invokeHRMPService(String appId, String serviceName, String methodName, Object... params) {
        return DispatchServiceHelper.invokeBizService(HRMP_CLOUD, appId, serviceName, methodName, params);
    }
}
