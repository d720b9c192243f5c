/*
 * Provides a lazily created shared instance of a filter-configuration parser, plus a private
 * helper that lists the entity names found in a parsed configuration. The helper reads only the
 * first map of the item list. That map's EntityName becomes the main entity, and each map in its
 * JoinEntitys list adds one more name.
 */
package kd.hr.hbp.formplugin.web.newhismodel.pluginservice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.domain.model.newhismodel.hisbdfilter.HisEntityF7SearchTypeBo;
import kd.hr.hbp.common.util.HRStringUtils;

public class HisMuitiFilterConfigParseService implements IHisFilterConfigParseService {
    private static final Log LOGGER = LogFactory.getLog(HisMuitiFilterConfigParseService.class);
    private final String ENTITY_META = "entitymeta";
    private final String ITEMS = "Items";

    /**
     * Held in a volatile field so that the double-checked locking in getInstance hands other
     * threads a fully built object.
     */
    private static volatile HisMuitiFilterConfigParseService hisBdFilterConfigParseService = null;

    public static HisMuitiFilterConfigParseService getInstance() {
        if (hisBdFilterConfigParseService == null) {
            synchronized (HisMuitiFilterConfigParseService.class) {
                // The second check inside the lock stops two threads that both saw null from each
                // creating an instance.
                if (hisBdFilterConfigParseService == null) {
                    hisBdFilterConfigParseService = new HisMuitiFilterConfigParseService();

                }
            }
        }
        return hisBdFilterConfigParseService;
    }

    @Override
    public void getFilterConfig(String entityNumber, HisEntityF7SearchTypeBo entityF7SearchTypeBo) {
    }

    // 遍历获取所有涉及到的实体（主实体及关联实体）
    private List<String> getAllEntitys(ArrayList<HashMap<String, Object>> items) {
        String mainEntity = "";
        List<String> allEntityList = new ArrayList<>(16);
        if (items == null || items.size() < 1) {
            return allEntityList;
        }
        // Only the first map is read, and later maps in items are ignored. Example: {EntityName:
        // a, JoinEntitys: [{EntityName: b}, {EntityName: c}]} yields [a, b, c].
        HashMap<String, Object> mainMap = items.get(0);
        if (mainMap.containsKey("EntityName") && HRStringUtils.isNotEmpty((String) mainMap.get("EntityName"))) {
            mainEntity = (String) mainMap.get("EntityName");
            allEntityList.add(mainEntity);
        }
        if (!mainMap.containsKey("JoinEntitys")) {
            return allEntityList;
        }
        List<HashMap<String, Object>> joinEntitys = (List<HashMap<String, Object>>) mainMap.get("JoinEntitys");
        if (joinEntitys == null || joinEntitys.size() < 1) {
            return allEntityList;
        }

        // Join names are added without an emptiness check, so a join map with no EntityName adds
        // null, and repeated names stay as duplicates.
        for (HashMap<String, Object> joinEntity : joinEntitys) {
            allEntityList.add((String) joinEntity.get("EntityName"));
        }
        return allEntityList;
    }
}
