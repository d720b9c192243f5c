/*
 * Serves a list page from an in-memory cached DataSet of function-entity rows instead of from a
 * database query. getData takes the list's QFilters and drops or rewrites those whose property the
 * row metadata does not know (checkQFilter, which uses reflection over FunctionEntityRowMeta). It
 * then splits them: filters on property "1" carry fuzzy-search text and go to
 * FuzzyQueryDSFunction, and the rest are rendered by filterToExp into a DataSet filter expression
 * with named parameters. The filtered DataSet is counted into dataCount, cut to the requested page
 * and mapped row by row into DynamicObjects, with base-data references shared along the way.
 * getRealCount reuses dataCount once getData has set it, and both paths close the Algo DataSets
 * when done.
 */
package kd.hr.hbp.formplugin.web.funcentity.dataprovider;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.lang.reflect.Modifier;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.CachedDataSet;
import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.util.Tuple2;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.list.QueryBuilder;
import kd.bos.entity.list.QueryResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.PKFieldProp;
import kd.bos.form.FormShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QEmptyValue;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.service.funcentity.annotation.EntityFieldProperty;
import kd.hr.hbp.business.service.funcentity.model.FunctionEntityRowMeta;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.funcentity.AbsFunctionBizEntityList;

import org.apache.commons.lang3.exception.ExceptionUtils;

/**
 * 功能实体数据源
 */
public class FunctionBizEntityDataProvider extends ListDataProvider {
    private static final Log LOGGER = LogFactory.getLog(AbsFunctionBizEntityList.class);
    private static final char SPACE_CHAR = ' ';
    /**
     * 过滤条件参数前缀
     */
    private static final String FILTER_PARAM_PREFIX = "filter_param_";
    /**
     * 功能实体公共数据源
     */
    private final CachedDataSet functionEntityCacheDS;
    /**
     * 功能实体行元数据
     */
    private final FunctionEntityRowMeta rowMeta;
    /**
     * 表单显示参数，用于读取自定义参数
     */
    private final FormShowParameter formShowParameter;
    /**
     * 数据条数
     */
    private Integer dataCount;
    /**
     * 过滤条件参数序号
     */
    private int paramIndex = 0;

    /**
     * The cached DataSet may be null, and getData then returns an empty page. The show parameter
     * is read in dataSetToDyList to decide whether ids become composite.
     */
    public FunctionBizEntityDataProvider(CachedDataSet functionEntityCacheDS, FunctionEntityRowMeta rowMeta,
        FormShowParameter formShowParameter) {
        this.functionEntityCacheDS = functionEntityCacheDS;
        this.rowMeta = rowMeta;
        this.formShowParameter = formShowParameter;
    }

    /**
     * 分页查询数据
     *
     * @param start 起始行
     * @param limit 行数
     * @return 当前页数据
     */
    @Override
    public DynamicObjectCollection getData(int start, int limit) {
        initContext(start, limit);
        QueryBuilder queryBuilder = getQueryBuilder();
        DynamicObjectType returnEntityType = queryBuilder.getReturnEntityType();
        DynamicObjectCollection collection = new DynamicObjectCollection(returnEntityType, null);
        try {
            // The filters are rewritten to row column names first. If that step fails it yields an
            // empty list, so the page is then unfiltered.
            List<QFilter> totalFilter = getAfterFilteringQFilters();
            // 过滤条件"1"
            List<QFilter> paramFilters =
                totalFilter.stream().filter(filter -> "1".equals(filter.getProperty())).collect(Collectors.toList());
            // 过滤条件: id等
            List<QFilter> baseFilters =
                totalFilter.stream().filter(filter -> !"1".equals(filter.getProperty())).collect(Collectors.toList());
            // Besides returning the page rows, this stores the filtered total in dataCount, so
            // getRealCount below returns that cached value instead of rebuilding the DataSet.
            List<DynamicObject> resultItemBySearch = getEntityDyByDataSet(start, limit, paramFilters, returnEntityType, baseFilters);
            if (!CollectionUtils.isEmpty(resultItemBySearch)) {
                collection.addAll(resultItemBySearch);
            }
            QueryResult queryResult = getQueryResult();
            queryResult.setDataCount(getRealCount());
            queryResult.setCollection(collection);
        } catch (Exception exception) {
            // Failures are only logged. The caller then gets the rows added so far, usually none,
            // and the query result may not receive the new count and collection.
            LOGGER.error("FunctionBizEntityDataProvider_getData_error_{}", ExceptionUtils.getStackTrace(exception));
        }
        return collection;
    }

    /**
     * 获取过滤后的数据总数
     *
     * @return 数据总数
     */
    public int getRealCount() {
        try {
            // dataCount is still null if getEntityDyByDataSet has not run or found no cached
            // DataSet. This branch then rebuilds the filtered DataSet with the same "1"/other
            // split as getData and counts it on the entity id column.
            if (dataCount == null) {
                List<QFilter> totalFilter = getAfterFilteringQFilters();
                DataSet allDSByFilter = getAllDSByFilter(totalFilter.stream()
                    .filter(filter -> "1".equals(filter.getProperty())).collect(Collectors.toList()), totalFilter.stream()
                    .filter(filter -> !"1".equals(filter.getProperty())).collect(Collectors.toList()));
                return allDSByFilter.count(rowMeta.getEntityIdAlias(), false);
            } else {
                return dataCount;
            }
        } catch (Exception exception) {
            LOGGER.error("FunctionBizEntityDataProvider_getRealCount_error_{}", ExceptionUtils.getStackTrace(exception));
        } finally {
            // The finally block also runs after the returns above, so the DataSets opened for the
            // count are closed.
            Algo.closeAllDataSet();
        }
        // Reached only after an exception, so a count failure shows as zero rows.
        return 0;
    }

    private List<DynamicObject> getEntityDyByDataSet(int start, int limit, List<QFilter> paramFilters,
        DynamicObjectType objectType, List<QFilter> baseFilters) {
        try {
            // With no cached source there is nothing to page, and dataCount stays null.
            if (functionEntityCacheDS == null) {
                return Lists.newArrayListWithExpectedSize(0);
            }
            DataSet cloudAppEntityDS = getAllDSByFilter(paramFilters, baseFilters);
            // The total is counted on a copy, so cloudAppEntityDS itself is still available for
            // range and iteration.
            DataSet copy = cloudAppEntityDS.copy();
            dataCount = copy.count(rowMeta.getEntityIdAlias(), false);
            // range skips start rows and keeps at most limit rows: start 20 and limit 10 give rows
            // 20 to 29 of the filtered set.
            cloudAppEntityDS = cloudAppEntityDS.range(start, limit);
            // 将dataSet转换成DynamicObject集合
            return dataSetToDyList(objectType, cloudAppEntityDS);
        } finally {
            // The DataSets are closed only after dataSetToDyList has read every row, because the
            // return expression is evaluated before the finally block.
            Algo.closeAllDataSet();
        }
    }

    private DataSet getAllDSByFilter(List<QFilter> paramFilters, List<QFilter> baseFilters) {
        // Each call builds a new DataSet from the cache with a fresh Algo instance.
        Algo algo = Algo.create("kd.hr.hbp.formplugin.web.funcentity.dataprovider.FunctionBizEntityDataProvider");
        DataSet cloudAppEntityDS = functionEntityCacheDS.toDataSet(algo, false);
        // An empty list adds no expression filter. The fuzzy function is attached only when "1"
        // filters exist, because with an empty list it would reject every row.
        if (!baseFilters.isEmpty()) {
            Tuple2<String, Map<String, Object>> filterExpAndParamsMap = buildFilterExpAndParamsMap(baseFilters);
            cloudAppEntityDS = cloudAppEntityDS.filter(filterExpAndParamsMap.t1, filterExpAndParamsMap.t2);
        }
        if (!paramFilters.isEmpty()) {
            cloudAppEntityDS = cloudAppEntityDS.filter(new FuzzyQueryDSFunction(this.rowMeta, paramFilters));
        }
        return cloudAppEntityDS;
    }

    private List<DynamicObject> dataSetToDyList(DynamicObjectType objectType, DataSet cloudAppEntityDS) {
        if (objectType == null || cloudAppEntityDS == null) {
            return Lists.newArrayListWithExpectedSize(0);
        }
        List<DynamicObject> resultDys = Lists.newArrayListWithExpectedSize(10);
        // Maps each DataSet column alias to one or more entity property paths. A path is either a
        // property name or "basedataProperty.subField".
        Map<String, String[]> fieldNameToEntityFieldPropertyMap = rowMeta.getFieldNameToEntityFieldPropertyMap();
        Field[] fields = cloudAppEntityDS.getRowMeta().getFields();
        // refBaseDataMap lives across all rows of the page and is keyed by the string form of the
        // primary key, so rows that reference the same base-data id share one DynamicObject.
        // refBaseDataFieldToIdMap, by contrast, is rebuilt for each row.
        Map<String, DynamicObject> refBaseDataMap = Maps.newHashMapWithExpectedSize(16);
        for (Row cloudAppEntity : cloudAppEntityDS) {
            Map<String, String> refBaseDataFieldToIdMap = Maps.newHashMapWithExpectedSize(16);
            DynamicObject entity = new DynamicObject(objectType);
            // The composite id is used only under the IS_F7_RETURN_ID_INCLUDE_APP_ID_KEY flag:
            // entity number "e1" and app id "a1" give "e1__a1".
            String entityId =
                    cloudAppEntity.getString(rowMeta.getEntityNumberAlias()) + "__" + cloudAppEntity.getString(rowMeta.getAppIdAlias());
            for (Field field : fields) {
                String[] entityFieldProperties = fieldNameToEntityFieldPropertyMap.get(field.getAlias());
                // Columns with no mapped property are not copied.
                if (entityFieldProperties == null || entityFieldProperties.length <= 0) {
                    continue;
                }
                for (String entityFieldProperty : entityFieldProperties) {
                    // 1. 非基础资料字段直接等于对应值
                    // 2. 基础资料：找实体id为基础资料的字段值，然后赋值
                    String[] keys = entityFieldProperty.split("\\.");
                    DynamicProperty property = objectType.getProperty(keys[0]);
                    if (property instanceof BasedataProp) {
                        // A one-segment path means this column holds the base-data primary key
                        // itself.
                        if (keys.length == 1) {
                            getRefDyObj(cloudAppEntity, field.getAlias(), (BasedataProp)property, refBaseDataMap,
                                refBaseDataFieldToIdMap);
                        } else if (keys.length == 2) {
                            DynamicObject refDyObj = getRefDyObj(cloudAppEntity,
                                rowMeta.getEntityFieldPropertyToRowFieldName(keys[0]), (BasedataProp)property, refBaseDataMap,
                                refBaseDataFieldToIdMap);
                            // The reference is null when keys[0] maps to no column or a Long
                            // primary key is null.
                            if (refDyObj != null) {
                                DynamicProperty refBdFieldProperty = refDyObj.getDynamicObjectType().getProperty(keys[1]);
                                if (refBdFieldProperty != null) {
                                    refDyObj.set(refBdFieldProperty, cloudAppEntity.get(field.getAlias()));
                                }
                            }
                        }
                    } else if (property != null) {
                    Object isF7ReturnIdIncludeAppId =
                        formShowParameter.getCustomParam("IS_F7_RETURN_ID_INCLUDE_APP_ID_KEY");
                    // String.valueOf lets both Boolean true and the string "true" switch this on.
                    // The primary key property, and any property named "id", then receive the
                    // composite entityId instead of the raw column value.
                    if ("true".equals(String.valueOf(isF7ReturnIdIncludeAppId))) {
                        if (!(property instanceof PKFieldProp) && !"id".equals(property.getName())) {
                            entity.set(property, cloudAppEntity.get(field.getAlias()));
                        } else {
                            entity.set(property, entityId);
                        }
                    } else {
                        entity.set(property, cloudAppEntity.get(field.getAlias()));}
                    }
                }
            }
            // 设置基础资料实体
            for (Map.Entry<String, String> refBaseDataEntry : refBaseDataFieldToIdMap.entrySet()) {
                // 数据实体、基础资料实体的id
                entity.set(refBaseDataEntry.getKey(), refBaseDataMap.get(refBaseDataEntry.getValue()));
            }
            resultDys.add(entity);
        }
        return resultDys;
    }
    /**
     * 获取过滤后的过滤条件
     *
     * @return 过滤条件集合
     */
    private List<QFilter> getAfterFilteringQFilters() {
        try {
            List<QFilter> qFilters = super.getQFilters();
            // The declared fields of rowMeta's runtime class define which properties are accepted.
            // Their values are row column names, and their EntityFieldProperty annotations list
            // the entity property names that map to them.
            java.lang.reflect.Field[] fields = rowMeta.getClass().getDeclaredFields();
            Iterator<QFilter> iterator = qFilters.iterator();
            while (iterator.hasNext()) {
                QFilter qFilter = iterator.next();
                // checkQFilter may also rewrite a kept filter's property to the column name, so
                // the returned filters already refer to DataSet columns.
                if (!checkQFilter(qFilter, fields)) {
                    iterator.remove();
                }
            }

            return qFilters;
        } catch (Exception exception) {
            LOGGER.error("FunctionBizEntityDataProvider_getQFilters_error_{}", ExceptionUtils.getStackTrace(exception));
        }
        // After any failure no filter is applied at all.
        return Lists.newArrayListWithExpectedSize(0);
    }

    /**
     * A filter is kept when its property equals the value of a non-static rowMeta field, or
     * matches one of that field's annotated names. Property "1" (fuzzy search) is kept without a
     * match.
     */
    private boolean checkQFilter(QFilter qFilter, java.lang.reflect.Field[] fields) throws IllegalAccessException {
        String property = qFilter.getProperty();
        boolean hasFind = false;
        for (java.lang.reflect.Field field : fields) {
            if (!Modifier.isStatic(field.getModifiers())) {
                // Makes private rowMeta fields readable through reflection.
                field.setAccessible(true);
                Object value = field.get(rowMeta);
                if (property.equals(value)) {
                    hasFind = true;
                    break;
                }
                EntityFieldProperty fieldProperty = field.getAnnotation(EntityFieldProperty.class);
                if (fieldProperty != null) {
                    String[] values = fieldProperty.value();
                    for (String propertyName : values) {
                        // On this path the property is rewritten to the field's value. For
                        // example, an annotated name "creator" on a field holding "creatorid"
                        // matches "creator.id" and turns it into "creatorid".
                        if (property.equals(propertyName) || (property.startsWith(propertyName) && property.endsWith(".id"))) {
                            hasFind = true;
                            qFilter.__setProperty(String.valueOf(value));
                            break;
                        }
                    }
                }
            }
        }
        if (!hasFind && !"1".equals(property)) {
            return false;
        }
        // Nested conditions are checked recursively. Once an OR nest has been seen, hasOr stays
        // true, so any later unknown nest rejects the whole filter. Unknown nests before that are
        // AND-joined and are simply removed: "a = 1 and x = 2" with unknown x keeps "a = 1", while
        // "a = 1 or x = 2" is dropped.
        List<QFilter.QFilterNest> nests = qFilter.getNests(true);
        Iterator<QFilter.QFilterNest> iterator = nests.iterator();
        boolean hasOr = false;
        while (iterator.hasNext()) {
            QFilter.QFilterNest next = iterator.next();
            if (!next.isAnd()) {
                hasOr = true;
            }
            QFilter nestFilter = next.getFilter();
            boolean nestHasFind = checkQFilter(nestFilter, fields);
            if (!nestHasFind) {
                if (hasOr) {
                    return false;
                } else {
                    iterator.remove();
                }
            }
        }
        return true;
    }

    /**
     * 将过滤条件转化成表达式和参数Map
     *
     * @param qFilters 合法过滤条件
     * @return 条件表达式和参数Map
     */
    public Tuple2<String, Map<String, Object>> buildFilterExpAndParamsMap(List<QFilter> qFilters) {
        List<String> exprList = Lists.newArrayList();
        Map<String, Object> params = Maps.newHashMapWithExpectedSize(16);
        for (QFilter qFilter : qFilters) {
            String filterExpStr = this.filterToExp(qFilter, params);
            // Filters on "1" render to nothing and are skipped here.
            if (HRStringUtils.isNotEmpty(filterExpStr)) {
                // 给每个条件表达式加上括号
                filterExpStr = "(" + filterExpStr + ")";
                exprList.add(filterExpStr);
            }
        }
        // The conditions are AND-joined, and an empty list gives an empty expression. For example,
        // "name = x" and "id in list" with paramIndex 0 give "((name = filter_param_0)) and ((id
        // in filter_param_1))".
        String expr = String.join(" and ", exprList);
        return new Tuple2<>(expr, params);
    }

    /**
     * 将过滤条件转化为数据集过滤表达式
     *
     * @param filter 过滤条件
     * @param params 参数集合
     * @return 条件表达式
     */
    public String filterToExp(QFilter filter, Map<String, Object> params) {
        StringBuilder builder = new StringBuilder();
        // A "not exists" condition is rendered as equality to the empty value, which
        // filterToExpBuilder expands into blank, null and empty-string checks.
        if (filter.getCP().equalsIgnoreCase("not exists")) {
            QFilter qFilter = new QFilter(filter.getProperty(), "=", QEmptyValue.value);
            filterToExpBuilder(qFilter, params, builder);
        } else {
            filterToExpBuilder(filter, params, builder);
        }
        String property = filter.getProperty();
        List<QFilter.QFilterNest> nests = filter.getNests(false);
        // Each nest wraps everything built so far, which gives left-nested grouping: A with nests
        // "and B" and "or C" becomes "((A and B) or C)".
        for (QFilter.QFilterNest nest : nests) {
            builder.insert(0, '(');
            // The connector is left out when the preceding part came from property "1", because
            // that part renders no text. property then moves on to the nest just added.
            if (!HRStringUtils.equals(property, "1")) {
                if (nest.isAnd()) {
                    builder.append(" and");
                } else {
                    builder.append(" or");
                }
            }
            QFilter nestQFilter = nest.getFilter();
            // A nest that has its own nests is rendered by recursion, sharing params so the
            // parameter keys stay distinct.
            if (!nestQFilter.getNests(false).isEmpty()) {
                builder.append(SPACE_CHAR).append(filterToExp(nestQFilter, params));
            } else {
                builder.append(SPACE_CHAR);
                filterToExpBuilder(nestQFilter, params, builder);
            }
            builder.append(')');
            property = nestQFilter.getProperty();
        }
        return builder.toString();
    }

    private void filterToExpBuilder(QFilter filter, Map<String, Object> params, StringBuilder builder) {
        // "1" filters are fuzzy-search markers handled by FuzzyQueryDSFunction, so they add no
        // expression text.
        if (HRStringUtils.equals(filter.getProperty(), "1")) {
            return;
        }

        Object filterValue = getFilterValue(filter);
        String propertyAlias = filter.getProperty();
        String cp = filter.getCP();

        // Express values are inserted verbatim, with no parameter.
        if (filter.isExpressValue()) {
            builder.append(propertyAlias);
            builder.append(SPACE_CHAR).append(cp).append(SPACE_CHAR);
            builder.append(filterValue);
        } else if (cp.equalsIgnoreCase("is null") || cp.equalsIgnoreCase("is not null")) {
            builder.append(propertyAlias);
            builder.append(SPACE_CHAR).append(cp);
        } else if (cp.equalsIgnoreCase("like") || cp.equalsIgnoreCase("not like")) {
            builder.append(propertyAlias);
            builder.append(SPACE_CHAR).append(cp).append(SPACE_CHAR);
            // Like values become a double-quoted literal wrapped in %, with no parameter: ab"c
            // becomes "%ab\"c%".
            builder.append('"').append("%").append(handleSpecialChar(String.valueOf(filterValue))).append("%").append('"');
        } else if (cp.equalsIgnoreCase("in") || cp.equalsIgnoreCase("not in")) {
            // An in-list is passed as one named parameter that holds the whole value.
            builder.append('(').append(propertyAlias);
            builder.append(SPACE_CHAR).append(cp).append(SPACE_CHAR);
            String paramKey = buildParamKey();
            builder.append(paramKey).append(')');
            params.put(paramKey, filterValue);
        } else {
            builder.append('(');
            if (filter.getValue() == QEmptyValue.value && filterValue == null) {
                builder.append(propertyAlias).append(" is null ");
            } else {
                builder.append(propertyAlias);
                builder.append(SPACE_CHAR).append(cp).append(SPACE_CHAR);
                String paramKey = buildParamKey();
                builder.append(paramKey);
                params.put(paramKey, filterValue);
                // An empty-value filter also matches null and the empty string. With cp "=" and
                // paramIndex 3 it becomes "(name = filter_param_3 or name is null  or name =
                // filter_param_4)", with params " " and "".
                if (filter.getValue() == QEmptyValue.value) {
                    builder.append(" or ").append(propertyAlias).append(" is null ");
                    paramKey = buildParamKey();
                    builder.append(" or ").append(propertyAlias).append(" = ").append(paramKey);
                    params.put(paramKey, "");
                }
            }
            builder.append(')');
        }
    }

    /**
     * 特殊字符处理
     *
     * @param value 值
     * @return String 返回特殊字符处理后的值
     */
    @ExcludeFromJacocoGeneratedReport
    private String handleSpecialChar(String value) {
        // 将双引号前面添加斜杠
        return value.replace("\"", "\\\"");
    }

    /**
     * paramIndex is never reset, so keys keep rising over the provider's life and stay distinct
     * across calls.
     */
    private String buildParamKey() {
        return FILTER_PARAM_PREFIX + paramIndex++;
    }

    private Object getFilterValue(QFilter filter) {
        Object filterValue = filter.getOriginValue();
        // QEmptyValue is bound as a single space.
        if (filterValue == QEmptyValue.value) {
            filterValue = " ";
        }
        return filterValue;
    }

    private DynamicObject getRefDyObj(Row cloudAppEntity, String fieldAlias, BasedataProp property,
        Map<String, DynamicObject> refBaseDataMap, Map<String, String> refBaseDataFieldToIdMap) {
        // fieldAlias is null when keys[0] has no mapped column.
        if (fieldAlias == null) {
            return null;
        }
        Object pkValue = cloudAppEntity.get(fieldAlias);
        // The cache key is the string form of the raw value, so every row and column with the same
        // key reuses one base-data object.
        DynamicObject refBaseData = refBaseDataMap.get(String.valueOf(pkValue));
        if (refBaseData == null) {
            DynamicObjectType dynamicComplexPropertyType = property.getDynamicComplexPropertyType();
            ISimpleProperty primaryKey = dynamicComplexPropertyType.getPrimaryKey();
            if (primaryKey instanceof LongProp) {
                // A null value leaves the reference empty. A non-numeric value makes parseLong throw
                // NumberFormatException.
                if (pkValue == null) {
                    return null;
                }
                pkValue = Long.parseLong(String.valueOf(pkValue));
            }
            // The new object carries only its primary key. Sub-fields are filled in by two-segment
            // paths in dataSetToDyList.
            refBaseData = new DynamicObject(dynamicComplexPropertyType, pkValue);
            refBaseDataMap.put(String.valueOf(pkValue), refBaseData);
        }
        // Records which base-data object this row's property points to. dataSetToDyList assigns it
        // after all columns are read.
        refBaseDataFieldToIdMap.put(property.getName(), String.valueOf(pkValue));
        return refBaseData;

    }

}
