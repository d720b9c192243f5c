/* Stand-in of the host platform (low-code business platform API): the members this project calls, plain and in memory. */
package kd.bos.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Calls a service of another application by name. The stand-in finds the class host.service.&lt;appId&gt;.&lt;serviceName&gt;
 * (a small replacement of that application's service working on the in-memory store) and calls its public method of
 * that name and number of arguments.
 */
public class DispatchServiceHelper {
    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... params) {
        try {
            Class<?> service = Class.forName("host.service." + appId + "." + serviceName);
            int count = params == null ? 0 : params.length;
            for (Method method : service.getMethods()) {
                if (method.getName().equals(methodName) && method.getParameterCount() == count) {
                    return method.invoke(service.getConstructor().newInstance(), params);
                }
            }
            throw new IllegalArgumentException("no service method " + appId + "/" + serviceName + "." + methodName);
        } catch (InvocationTargetException e) {
            throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new IllegalStateException(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("no service " + appId + "/" + serviceName, e);
        }
    }

    /** A service of the platform's own applications, found the same way. */
    public static Object invokeBOSService(String appId, String serviceName, String methodName, Object... params) {
        return invokeBizService("bos", appId, serviceName, methodName, params);
    }
}
