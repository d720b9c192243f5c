package kd.hr.hbp.business.servicehelper;

import kd.bos.servicehelper.DispatchServiceHelper;

/**
 * 调用HR中台(hrmp)各应用的微服务
 */
public class HRMServiceHelper {

    private static final String HRMP_CLOUD = "hrmp";

    /**
     * @param appId 应用编码，如 hbss
     * @param serviceName 服务名，如 IHBSSService
     * @param methodName 方法名
     * @param params 参数
     * @return 服务的返回值
     */
    public static Object invokeHRMPService(String appId, String serviceName, String methodName, Object[] params) {
        return DispatchServiceHelper.invokeBizService(HRMP_CLOUD, appId, serviceName, methodName, params);
    }
}
