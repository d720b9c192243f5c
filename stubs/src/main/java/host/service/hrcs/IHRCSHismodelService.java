/*
 * Stand-in of another HR application's service (hrcs, history model settings): a small working replacement reading
 * the settings from the in-memory store.
 */
package host.service.hrcs;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

/**
 * An entity's history settings are the rows of "hrcs_hisentityevent" whose "entity" is its number (each other field,
 * such as setdisabledate or openrevise, a setting); its version compare columns the rows of "hrcs_entityvercpcolcfg"
 * (colflag = the field key, colname = the caption), in the order stored.
 */
public class IHRCSHismodelService {
    public Map<String, String> getHisEntityEventBo(String entityNumber) {
        Map<String, String> settings = new LinkedHashMap<>();
        for (DynamicObject row : rows("hrcs_hisentityevent", entityNumber)) {
            row.getDynamicObjectType().getProperties().forEach(property -> {
                Object value = row.get(property.getName());
                if (value != null && !"id".equals(property.getName()) && !"entity".equals(property.getName())) {
                    settings.put(property.getName(), String.valueOf(value));
                }
            });
        }
        return settings;
    }

    public List<Map<String, Object>> getEntityVerCpColCfg(String entityNumber) {
        List<Map<String, Object>> columns = new ArrayList<>();
        for (DynamicObject row : rows("hrcs_entityvercpcolcfg", entityNumber)) {
            Map<String, Object> column = new LinkedHashMap<>();
            column.put("colflag", row.get("colflag"));
            column.put("colname", row.get("colname"));
            columns.add(column);
        }
        return columns;
    }

    private static List<DynamicObject> rows(String settingEntity, String entityNumber) {
        return Store.current().query(settingEntity, new QFilter[] {new QFilter("entity", "=", entityNumber)});
    }
}
