/*
 * Calls a business service in the cloud that owns a given app: the app number is resolved to an
 * app id and then to its cloud record through platform services, and the call is dispatched with
 * that cloud's lowercased number. A distributed cache named after this class is shared with
 * callers through a static getter. A runtime failure of the business call is logged as a warning
 * and turned into null.
 */
package kd.hr.hbp.formplugin.web.multisheet.helper;

import java.util.Locale;
import java.util.Objects;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 多实体调用业务服务的辅助类
 */
public class MultiSheetInvoker {

    private static final Log LOGGER = LogFactory.getLog(MultiSheetInvoker.class);

    /**
     * One cache instance for the class, so every caller of getDistributeSessionlessCache works on
     * the same cache.
     */
    private static DistributeSessionlessCache CACHE =
        CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(MultiSheetInvoker.class.getName());

    public static DistributeSessionlessCache getDistributeSessionlessCache() {
        return CACHE;
    }

    /**
     * 按应用所属云调用业务服务，失败时返回null
     */
    public static Object invoker(String appNum, String formNum, String method, Object... params) {
        // When no cloud record is found this is an empty string, and the dispatch is still
        // attempted with it.
        String cloudId = getCloudNmuByAppNum(appNum);
        try {
            return DispatchServiceHelper.invokeBizService(cloudId, appNum, formNum, method, params);
        } catch (RuntimeException runtimeException) {
            LOGGER.warn("MultiSheetInvoker--error:{}", runtimeException.getMessage());
            // 默认值
            return null;
        }
    }

    private static String getAppIdByFormNum(String FormName) {
        Object executeFimp = DispatchServiceHelper.invokeBOSService("bos", "BizAppService", "getAppIdByFormNum",
            new Object[] {FormName});
        String appId = (String)executeFimp;
        if (StringUtils.isNotEmpty(appId)) {
            return appId;
        }
        // Null or empty lookup results both come back as an empty string, never null.
        return "";
    }

    public static String getCloudNmuByAppNum(String appNum) {
        Object executeAppIdimp = DispatchServiceHelper.invokeBOSService("bos", "BizAppService",
            "getAppIdByAppNumber", new Object[] {appNum});
        String appId = (String)executeAppIdimp;
        Object executeCloudByAppIDimp = DispatchServiceHelper.invokeBOSService("bos", "BizCloudService", "getBizCloudByAppID",
            new Object[] {appId});
        DynamicObject dyo = (DynamicObject)executeCloudByAppIDimp;
        if (Objects.nonNull(dyo)) {
            // 云名小写
            return dyo.getString("number").toLowerCase(Locale.ROOT);
        }
        return "";
    }

    /**
     * E.g. cloud "hr" and app "hbp" give "kd.hr.hbp.servicehelper.ServiceFactory".
     */
    private static String getServiceFactoryName(String cloudId, String appNum) {
        return new StringBuilder("kd.").append(cloudId).append(".").append(appNum)
            .append(".servicehelper.ServiceFactory").toString();
    }

}
