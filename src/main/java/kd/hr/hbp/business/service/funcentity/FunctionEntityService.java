/*
 * Builds an in-memory data set with one row per entity object, nested under its business app and
 * that app's business cloud. Three unfiltered queries load clouds ordered by seq, apps ordered by
 * seq and entity objects ordered by number. The apps are then grouped by bizcloud and the entities
 * by bizappid. Columns come from a FunctionEntityRowMeta: a column whose alias is null is dropped
 * from both the row values and the row metadata, so the two line up.
 */
package kd.hr.hbp.business.service.funcentity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.hr.hbp.business.service.funcentity.model.FunctionEntityRowMeta;

/**
 * 职能业务实体：各业务云下各应用的实体（实体 bos_entityobject 的 bizappid 为其应用），按云、应用的顺序
 */
public class FunctionEntityService {
    private static final String CLOUD_ENTITY = "bos_devportal_bizcloud";
    private static final String APP_ENTITY = "bos_devportal_bizapp";
    private static final String ENTITY_OBJECT = "bos_entityobject";

    private FunctionEntityService() {
    }

    /** 实体数据集，行字段名取自 rowMeta（未设置的别名不出现） */
    public static DataSet getFunctionEntityDS(FunctionEntityRowMeta rowMeta) {
        // LinkedHashMap keeps the seq order of the cloud query, which sets the outer row order.
        Map<Object, DynamicObject> clouds = new LinkedHashMap<>(16);
        QueryServiceHelper.query(CLOUD_ENTITY, "id, name, seq", new QFilter[0], "seq").forEach(cloud -> clouds.put(cloud.get("id"), cloud));
        // Apps and entities are grouped by the raw parent value returned by the query; the lookups
        // below must use equal keys, the cloud and app id values.
        Map<Object, List<DynamicObject>> appsByCloud = new HashMap<>(16);
        QueryServiceHelper.query(APP_ENTITY, "id, name, industry, bizcloud, seq", new QFilter[0], "seq")
            .forEach(app -> appsByCloud.computeIfAbsent(app.get("bizcloud"), key -> new ArrayList<>()).add(app));
        Map<Object, List<DynamicObject>> entitiesByApp = new HashMap<>(16);
        QueryServiceHelper.query(ENTITY_OBJECT, "id, number, name, bizappid", new QFilter[0], "number")
            .forEach(entity -> entitiesByApp.computeIfAbsent(entity.get("bizappid"), key -> new ArrayList<>()).add(entity));
        String[] aliases = new String[] {rowMeta.getCloudIdAlias(), rowMeta.getCloudNameAlias(), rowMeta.getCloudIndexAlias(),
            rowMeta.getAppIdAlias(), rowMeta.getAppNameAlias(), rowMeta.getAppIndustryNameAlias(), rowMeta.getEntityIdAlias(),
            rowMeta.getEntityNumberAlias(), rowMeta.getEntityNameAlias()};
        List<Object[]> rows = new ArrayList<>();
        // cloudIndex is the 1-based position of the cloud in seq order and also counts clouds that
        // add no rows, so indexes in the data set can skip numbers.
        int cloudIndex = 0;
        for (DynamicObject cloud : clouds.values()) {
            cloudIndex++;
            // Clouds without apps and apps without entities add no rows.
            for (DynamicObject app : appsByCloud.getOrDefault(cloud.get("id"), new ArrayList<>())) {
                for (DynamicObject entity : entitiesByApp.getOrDefault(app.get("id"), new ArrayList<>())) {
                    // The values are in the same order as aliases, so select drops exactly the
                    // values whose alias is null; ids are turned into text with String.valueOf.
                    rows.add(select(aliases, new Object[] {String.valueOf(cloud.get("id")), cloud.getString("name"), cloudIndex,
                        String.valueOf(app.get("id")), app.getString("name"), app.getString("industry"), String.valueOf(entity.get("id")),
                        entity.getString("number"), entity.getString("name")}));
                }
            }
        }
        // The row meta is built from the non-null aliases, so the column names are the aliases
        // themselves.
        return Algo.create(FunctionEntityService.class.getName()).createDataSet(rows, new RowMeta(select(aliases, aliases)));
    }

    /** 别名已设置的那些值 */
    private static <T> T[] select(String[] aliases, T[] values) {
        // Keeps values[i] for each non-null aliases[i]. Example: aliases [a, null, c] with values
        // [1, 2, 3] give [1, 3].
        List<T> selected = new ArrayList<>();
        for (int i = 0; i < aliases.length; i++) {
            if (aliases[i] != null) {
                selected.add(values[i]);
            }
        }
        // The zero-length copy of values gives toArray an array of the same runtime type as
        // values.
        return selected.toArray(java.util.Arrays.copyOf(values, 0));
    }
}
