/*
 * Stand-in of the org application's (haos) structure project service: which structure projects are configured for an
 * entity's org field, computed from the store's rows.
 *   haos_structproconfig: entity, prop (the field), structproject (a structure project id)
 */
package host.service.haos;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class IHAOSStructProjectService {

    /** One configuration of the entity's field: the structure projects configured for it; none configured: an empty list. */
    public List<Map<String, Object>> queryStructProConfig(String entity, String prop, Long otClassify, String baseDataType) {
        List<Map<String, Object>> structProjects = new ArrayList<>();
        for (DynamicObject row : Store.current().query("haos_structproconfig", new QFilter[] {new QFilter("entity", "=", entity), new QFilter("prop", "=", prop)})) {
            Map<String, Object> structProject = new HashMap<>();
            structProject.put("id", row.getLong("structproject"));
            structProjects.add(structProject);
        }
        List<Map<String, Object>> configs = new ArrayList<>();
        if (!structProjects.isEmpty()) {
            Map<String, Object> config = new HashMap<>();
            config.put("structproject", structProjects);
            configs.add(config);
        }
        return configs;
    }
}
