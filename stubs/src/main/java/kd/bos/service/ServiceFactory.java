/* Stand-in of the host platform (low-code business platform API): the members this project calls, plain and in memory. */
package kd.bos.service;

import kd.bos.service.metadata.MetadataService;

/** The host's services by interface. */
public class ServiceFactory {
    public static <T> T getService(Class<T> type) {
        if (type == MetadataService.class) {
            return type.cast(new MetadataService());
        }
        if (type == kd.bos.inte.api.IInteService.class) {
            return type.cast(new kd.bos.inte.api.IInteService());
        }
        if (type == kd.bos.log.api.ILogService.class) {
            return type.cast(new kd.bos.log.api.ILogService() { });
        }
        if (type == kd.bos.coderule.api.ICodeRuleService.class) {
            return type.cast(new kd.bos.coderule.api.ICodeRuleService() { });
        }
        throw new IllegalArgumentException("no service " + type.getName());
    }
}
