/* Stand-in of the host platform (low-code business platform API): the members this project calls, plain and in memory. */
package kd.bos.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Calls a service of another application by app and service name. The stand-in of service S of app A is the class
 * kd.hr.A.mservice.&lt;S less its leading I&gt;Impl in stubs/; the method is found by its name and argument count.
 */
public class DispatchServiceHelper {
    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... params) {
        String className = "kd.hr." + appId + ".mservice." + serviceName.substring(1) + "Impl";
        try {
            Class<?> service = Class.forName(className);
            for (Method method : service.getMethods()) {
                if (method.getName().equals(methodName) && method.getParameterCount() == params.length) {
                    return method.invoke(service.getConstructor().newInstance(), params);
                }
            }
            throw new IllegalArgumentException("no method " + methodName + " with " + params.length + " arguments in " + className);
        } catch (InvocationTargetException e) {
            throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new IllegalStateException(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("no service " + serviceName + " of app " + appId, e);
        }
    }
}
