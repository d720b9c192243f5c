/*
 * Locates the existing records that update and override imports should write into. Rows are
 * grouped by main entity, and for each group the key-field values of all rows become one IN filter
 * per field. The matching records are read as property maps, and then the full records (main
 * fields plus the first entry's fields) are loaded by id. Each row is matched back to the found
 * records: one match updates the row from that record and adds its primary key to updateIds.
 * Several matches log an ambiguity error, and no match logs a not-found error only for "override".
 */
package kd.hr.hbp.formplugin.web.multimport;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.text.MessageFormat;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IMetadata;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.PictureProp;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.property.VarcharProp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.imp.MultiEntityRowData;

public class HRMultiEntityUpdate {

    /**
     * Property classes whose key values are turned into String or Long before going into the query
     * filter. instanceOf also accepts subclasses of these classes.
     */
    private static final List<Class<? extends DynamicProperty>> TEXT_TYPE_PROPS = Lists.newArrayList(TextProp.class, VarcharProp.class,
            ComboProp.class, PictureProp.class);
    private static final List<Class<? extends DynamicProperty>> LONG_TYPE_PROPS = Lists.newArrayList(LongProp.class);

    /**
     * 总方法，查询所有与导入一致的数据
     *
     * @param rowDataList
     */
    public static void queryBatchExistsRowDynamicObj(List<MultiEntityRowData> rowDataList, Map<String, String> entityQueryFieldMap, String optionCode, Set<Object> updateIds) {
        Map<String, List<MultiEntityRowData>> sheetGroupList = rowDataList.stream().collect(Collectors.groupingBy(MultiEntityRowData::getMainEntity));
        sheetGroupList.forEach((entityId, sheetDataList) -> {
            List<Map<String, Object>> resultList = queryBatchExistsRowDynamicObj(sheetDataList, entityId, entityQueryFieldMap);
            // When no records are found, an "override" import marks every row of the entity as
            // failed. Other options leave the rows unchanged and add no id.
            if (resultList.size() > 0) {
                List<DynamicObject> dbDyList = queryDbDys(resultList, entityId);
                updateSheetData(resultList, dbDyList, entityId, sheetDataList, optionCode, updateIds);
            } else {
                // 对于覆盖导入，查询不到原有数据则导入失败
                if ("override".equals(optionCode)) {
                    sheetDataList.forEach(HRMultiEntityUpdate::logUpdateFindDbNoData);
                }
            }
        });
    }

    /**
     * Writes a not-found error for the row that names each key field with its imported value. For
     * example, keys number and name with values 001 and Alice give "Number=001,Name=Alice", where
     * the labels are display names, or the field name when none is set. A missing value prints as
     * empty.
     */
    private static void logUpdateFindDbNoData(MultiEntityRowData row) {
        StringBuilder keyMsg = new StringBuilder();
        for (String keyField : row.getKeyfields()) {
            DynamicProperty property = ((DynamicObjectType) row.getMainEntityDy().getDataEntityType()).getProperty(keyField);
            keyMsg.append(Objects.nonNull(property.getDisplayName()) ? property.getDisplayName().getLocaleValue() : property.getName()).append("=").
                    append(Objects.nonNull(((JSONObject) row.getEntityJson().get(row.getMainEntity())).get(keyField)) ? ((JSONObject) row.getEntityJson().get(row.getMainEntity())).get(keyField) : "").append(",");
        }
        // Drops the comma appended after the last pair.
        keyMsg.deleteCharAt(keyMsg.length() - 1);
        // HRMultiEntityUpdate_1=数据更新失败，系统找不到“{0}”的数据行。
        row.writeImportLogger(MessageFormat.format(ResManager.loadKDString("数据更新失败，系统找不到“{0}”的数据行。", "HRMultiEntityUpdate_1", "hrmp-hbp-formplugin", new Object[0]), keyMsg.toString()));
    }

    /**
     * 查询数据库的实体数据
     *
     * @param sheetDataList 导入数据
     * @param entityId      实体标识
     * @param entityQueryFieldMap
     * @return
     */
    private static List<Map<String, Object>> queryBatchExistsRowDynamicObj(List<MultiEntityRowData> sheetDataList, String entityId, Map<String, String> entityQueryFieldMap) {
        // Values are gathered per filter field across all rows, so sourceValueMap holds one list
        // per key field, and each row that uses the field adds one value to it.
        Map<String, List<Object>> sourceValueMap = Maps.newHashMapWithExpectedSize(sheetDataList.size());

        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityId);
        // 组合查询条件
        sheetDataList.forEach(rowData -> rowData.getKeyfields().forEach(key -> {
            DynamicProperty property = mainEntityType.getProperty(key);
            Object value = ((JSONObject) rowData.getEntityJson().get(rowData.getMainEntity())).get(key);
            // A basedata key is filtered through its import property. For example, key org with
            // importprop number becomes org.number, and changeValueType extracts the matching
            // value.
            key = property instanceof BasedataProp ? key + "." + ((JSONObject) value).getString("importprop") : key;
            List<Object> queryFieldList = sourceValueMap.get(key);
            if (Objects.isNull(queryFieldList)) {
                queryFieldList = Lists.newArrayListWithExpectedSize(sheetDataList.size() * rowData.getKeyfields().size());
                sourceValueMap.put(key, queryFieldList);
            }
            queryFieldList.add(changeValueType(value, property));

        }));

        // Different fields are joined with AND while each field's values use IN, so a record can
        // match one row's first key and another row's second key. filterDataSetMap later rechecks
        // each row's full combination. When no row has key fields, the filter stays null and an
        // empty list is returned without querying.
        QFilter batchQFilter = null;
        for (Map.Entry<String, List<Object>> entry : sourceValueMap.entrySet()) {
            if (batchQFilter == null) {
                batchQFilter = new QFilter(entry.getKey(), "in", entry.getValue());
            } else {
                batchQFilter.and(new QFilter(entry.getKey(), "in", entry.getValue()));
            }
        }

        List<Map<String, Object>> resultList = Lists.newArrayListWithExpectedSize(16);
        if (batchQFilter == null) {
            return resultList;
        }
        String selectFields = entityQueryFieldMap.get(entityId);
        // The id column is added when the cached select fields lack it, because queryDbDys and the
        // row matching look records up by "id". Wrapping the list in commas makes the check match
        // a whole field name: "name,id" contains ",id," while "pid,name" does not.
        if (selectFields != null && !("," + selectFields + ",").contains(",id,")) {
            selectFields = "id," + selectFields;
        }
        HRBaseServiceHelper baseServiceHelper = new HRBaseServiceHelper(entityId);
        DynamicObject[] results = baseServiceHelper.query(selectFields, new QFilter[]{batchQFilter});
        // Each record becomes a map from property name to value, which is the form
        // filterDataSetMap compares against.
        for (DynamicObject result : results) {
            Map<String, Object> rowMap = Maps.newHashMapWithExpectedSize(16);
            DataEntityPropertyCollection properties = result.getDynamicObjectType().getProperties();
            properties.forEach(property -> rowMap.put(property.getName(), result.get(property.getName())));
            resultList.add(rowMap);
        }
        return resultList;
    }

    /**
     * 根据查询结果的唯一主键ID获取对应的数据库DB查询数据
     *
     * @param resultList
     * @param entityNumber
     * @return
     */
    private static List<DynamicObject> queryDbDys(List<Map<String, Object>> resultList, String entityNumber) {

        String mainEntityFields;

        // Builds the select list for loading the complete records. Main-entity fields skip the
        // field named multilanguagetext and any LongProp marked as a reference id. Only the first
        // entry property found is added, as entryname.field for each item field other than
        // multilanguagetext.
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityNumber);

        DataEntityPropertyCollection properties = dataEntityType.getProperties();
        // 主实体的保存字段
        // 过滤掉多语的字段和引用ID的数字字段
        mainEntityFields = properties.stream()
                .filter(filed -> !Objects.equals(filed.getName(), "multilanguagetext") &&
                        ((filed instanceof LongProp && !((LongProp) filed).isRefId()) || !(filed instanceof LongProp))
                )
                .map(IMetadata::getName).collect(Collectors.joining(","));
        // 分录的保存字段
        Optional<IDataEntityProperty> entryOptional = properties.stream().filter(propertie -> propertie instanceof EntryProp).findFirst();
        if (entryOptional.isPresent()) {
            DynamicObjectType entryPropertyType = ((EntryProp) entryOptional.get()).getDynamicCollectionItemPropertyType();
            String entryName = entryPropertyType.getName();
            StringJoiner joiner = new StringJoiner(",");
            // The separating comma is added only when the entry type has properties, so an empty
            // entry type adds nothing.
            if (entryPropertyType.getProperties().size() > 0) {
                mainEntityFields = mainEntityFields + ",";
            }

            Set<String> baseDataIdSet = Sets.newHashSetWithExpectedSize(entryPropertyType.getProperties().size());
            for (IDataEntityProperty field : entryPropertyType.getProperties()) {
                if (field instanceof BasedataProp) {
                    baseDataIdSet.add(entryName + "." + field.getName());
                }
                if ("multilanguagetext".equals(field.getName())) {
                    continue;
                }
                String fieldTemp = entryName + "." + field.getName();
                joiner.add(fieldTemp);
            }
            mainEntityFields = mainEntityFields + joiner;
            // Removes the "_id" companion column of each entry basedata field, such as
            // ",entry.org_id" for basedata field org, while keeping the basedata field itself.
            // replaceAll treats this text as a regular expression.
            for (String baseDataId : baseDataIdSet) {
                mainEntityFields = mainEntityFields.replaceAll("," + baseDataId + "_id", "");
            }

        }
        // The ids come from the first query, which is why that query's select list must include
        // id.
        List<Object> pkList = resultList.stream().map(el -> el.get("id")).collect(Collectors.toList());
        HRBaseServiceHelper baseServiceHelper = new HRBaseServiceHelper(entityNumber);
        DynamicObject[] dbDyArrays = baseServiceHelper.query(mainEntityFields, new QFilter[]{new QFilter("id", "in", pkList)});
        return Lists.newArrayList(dbDyArrays);
    }

    /**
     * 更新sheets里面的数据
     *
     * @param resultList 查询结果集
     * @param dbDyList   db里面的数据
     */
    private static void updateSheetData(List<Map<String, Object>> resultList, List<DynamicObject> dbDyList, String entityId, List<MultiEntityRowData> rowDataList, String optionCode, Set<Object> updateIndex) {

        // Each row is compared with every found record. When several records match, the error
        // lists the display names of the row's key fields joined by '+', such as "Number+Name",
        // and the row is left unchanged.
        for (MultiEntityRowData rowData : rowDataList) {
            // 过滤取出与用户录入匹配的数据
            List<Map<String, Object>> optMapList = filterDataSetMap(rowData, resultList);
            if (optMapList.size() > 1) {
                ImportLogger importLogger = rowData.getImportLogger();
                StringBuilder stringBuilder = new StringBuilder();
                MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(entityId);
                dataEntityType.getProperties().forEach(property -> {
                    if (rowData.getKeyfields().contains(property.getName())) {
                        stringBuilder.append(property.getDisplayName().getLocaleValue()).append('+');
                    }
                });

                importLogger.log(rowData.getRownum(), ResManager.loadKDString("根据数据替换唯一值字段“%s”，系统中存在多条满足覆盖条件的数据。", "HRMultiEntityUpdate_0",
                        "hrmp-hbp-formplugin", new Object[]{stringBuilder.length() > 0 ? stringBuilder.substring(0, stringBuilder.length() - 1) : ""}));
            } else if (optMapList.size() > 0) {
                // The single match is paired with the loaded record that has the same id, and the
                // row is updated from both.
                DynamicObject[] updateData = dbDyList.stream().filter(el -> el.get("id").equals(optMapList.get(0).get("id"))).toArray(DynamicObject[]::new);
                rowData.updateRowDyFromDataSetMap(optMapList.get(0), updateData[0], entityId);
                // The key added is the primary key of the row's own dynamic object for this
                // entity, read after the update.
                updateIndex.add(((DynamicObject) rowData.getRowDynamicObject().get(entityId)).getPkValue());
            } else {
                //未匹配到满足条件的数据
                if ("override".equals(optionCode)) {
                    logUpdateFindDbNoData(rowData);
                }
            }

        }
    }

    /**
     * A record matches a row only if every key field agrees. Map values on both sides are
     * multilingual and are compared in the current request language. A JSON value with importprop
     * is a basedata reference, compared on that property against the record's DynamicObject.
     * Anything else is compared as strings, so "001" matches a record value of 001.
     */
    private static List<Map<String, Object>> filterDataSetMap(MultiEntityRowData rowData, List<Map<String, Object>> resultList) {
        return resultList.stream().filter(dataSetMap -> {
            JSONObject jsonObject = (JSONObject) rowData.getEntityJson().get(rowData.getMainEntity());
            for (String key : rowData.getKeyfields()) {
                if (jsonObject.get(key) instanceof Map && dataSetMap.get(key) instanceof Map) {
                    //多语
                    String locale = RequestContext.get().getLang().name();
                    if (!Objects.equals(((Map<?, ?>) jsonObject.get(key)).get(locale), ((Map<?, ?>) dataSetMap.get(key)).get(locale))) {
                        return false;
                    }
                } else if (jsonObject.get(key) instanceof JSONObject && jsonObject.getJSONObject(key).containsKey("importprop")) {
                    String importprop = jsonObject.getJSONObject(key).getString("importprop");
                    if (!HRStringUtils.equals(jsonObject.getJSONObject(key).getString(importprop), ((DynamicObject) dataSetMap.get(key)).getString(importprop))) {
                        return false;
                    }
                } else if (!HRStringUtils.equals(jsonObject.getString(key), dataSetMap.get(key).toString())) {
                    return false;
                }
            }
            return true;
        }).collect(Collectors.toList());
    }

    /**
     * Converts an imported key value to the type the filter needs, and the first rule that applies
     * wins. Null stays null, and a long-type property parses its text, so "12" gives 12L. A
     * multilingual map yields the entry for the current language, and text-type properties become
     * strings. A basedata JSON yields the value of its importprop, so importprop number with
     * number A01 gives "A01". Other values pass through unchanged.
     */
    private static Object changeValueType(Object value, DynamicProperty property) {
        if (Objects.isNull(value)) {
            return null;
        }
        if (instanceOf(property, LONG_TYPE_PROPS)) {
            return Long.valueOf(String.valueOf(value));
        }
        if (property instanceof MuliLangTextProp) {
            Map<String, String> multiLangMap = (Map<String, String>) value;
            return multiLangMap.get(RequestContext.get().getLang().name());
        }
        if (instanceOf(property, TEXT_TYPE_PROPS)) {
            return String.valueOf(value);
        }

        if (property instanceof BasedataProp) {
            return ((JSONObject) value).getString(((JSONObject) value).getString("importprop"));
        }

        return value;
    }


    /**
     * A null property or class list gives false. isAssignableFrom lets subclasses of a listed
     * class match.
     */
    public static boolean instanceOf(DynamicProperty property, List<Class<? extends DynamicProperty>> classes) {
        if (property == null || classes == null) {
            return false;
        }
        Class<?> propClass = property.getClass();
        for (Class<? extends DynamicProperty> tmp : classes) {
            if (tmp.isAssignableFrom(propClass)) {
                return true;
            }
        }
        return false;
    }
}
