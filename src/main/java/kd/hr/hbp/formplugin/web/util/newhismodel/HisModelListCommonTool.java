/*
 * Static helpers for historical-model list plugins. hasBdQFilter detects base-data control
 * filters: a property containing "inner join <alias>_u", or a ctrlstrategy = "5" filter whose
 * nested value mentions "<alias>_u". changeHisListBdQFilter rewrites those filters so they match
 * on boid instead of id. addVersionFilter turns the cached filter-container state into a
 * datastatus filter or applies defaults. removeHisListSchemeFilters drops scheme filters from the
 * backend list by comparing serialized strings, remembering them in the page cache between calls.
 * The createListColumn overloads build plain or grouped list columns.
 */
package kd.hr.hbp.formplugin.web.util.newhismodel;

import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.filter.FilterKeyValue;
import kd.bos.entity.filter.FilterKeyValueCollection;
import kd.bos.filter.FilterContainer;
import kd.bos.filter.FilterContainerFilterValues;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.container.Container;
import kd.bos.list.ListColumn;
import kd.bos.orm.query.QFilter;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * @Description 列表插件通用方法封装
 */
public class HisModelListCommonTool {



    public static boolean hasBdQFilter(String entityNum, List<QFilter> qFilters) {
        // Matching is case-insensitive on the entity's table alias; for alias t_x the patterns are
        // "inner join t_x_u" and "t_x_u".
        String alias = EntityMetadataCache.getDataEntityType(entityNum).getAlias();
        String innerTable_u = getInnerTableU(alias);
        String table_u = getTableU(alias);

        for (QFilter qFilter : qFilters) {
            if (qFilter == null) {
                continue;
            }
            String property = qFilter.getProperty();
            if (StringUtils.isEmpty(property)) {
                continue;
            }
            // Returns on the first match, and null filters or filters without a property are
            // skipped.
            if (property.toLowerCase().contains(innerTable_u) || hasBdQFilter2(qFilter, table_u)) {
                return true;
            }
        }

        return false;
    }

    private static String getInnerTableU(String alias) {
        return ("inner join " + alias + "_u").toLowerCase();
    }

    private static String getTableU(String alias) {
        return (alias + "_u").toLowerCase();
    }

    private static boolean hasBdQFilter2(QFilter qFilter, String table_u) {
        if (qFilter == null) {
            return false;
        }

        // The value must be the String "5"; a numeric 5 does not match.
        boolean isBdQFilter2 = HRStringUtils.equals(qFilter.getProperty(), "ctrlstrategy")
                && "=".equals(qFilter.getCP())
                && qFilter.getValue() instanceof String
                && HRStringUtils.equals(qFilter.getValue().toString(), "5");
        if (isBdQFilter2) {
            List<QFilter.QFilterNest> nests = qFilter.getNests(true);
            for (QFilter.QFilterNest nest : nests) {
                if (nest == null) {
                    continue;
                }
                QFilter filter = nest.getFilter();
                if (filter == null) {
                    continue;
                }
                Object value = filter.getValue();
                if (!(value instanceof String)) {
                    continue;
                }

                String strValue = (String) value;
                if (StringUtils.isEmpty(strValue)) {
                    continue;
                }

                // Only a nested filter whose String value contains the alias_u table name
                // qualifies the outer ctrlstrategy filter.
                if (strValue.toLowerCase().contains(table_u)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Two passes run in order: first the inner-join property rewrite on top-level filters, then
     * the recursive id-to-boid rewrite.
     */
    public static void changeHisListBdQFilter(String entityNum, List<QFilter> qFilters) {
        String alias = EntityMetadataCache.getDataEntityType(entityNum).getAlias();
        String innerTable_u = getInnerTableU(alias);

        for (QFilter qFilter : qFilters) {
            if (qFilter != null) {
                changeQFilter(innerTable_u, qFilter);
            }
        }

        changeHisListBdQFilter2(entityNum, qFilters);
    }

    private static void changeQFilter(String innerTable_u, QFilter qFilter) {
        if (qFilter == null) {
            return;
        }
        String property = qFilter.getProperty();
        if (StringUtils.isNotEmpty(property)) {
            if (property.toLowerCase().contains(innerTable_u)) {
                // String.replace changes every occurrence of "fid" in the property text to
                // "fboid".
                qFilter.__setProperty(property.replace("fid", "fboid"));
            }
        }
    }

    public static void changeHisListBdQFilter2(String entityNum, List<QFilter> qFilters) {
        String alias = EntityMetadataCache.getDataEntityType(entityNum).getAlias();
        String table_u = getTableU(alias);

        for (QFilter qFilter : qFilters) {
            changeQFilter2(table_u, qFilter);
        }
    }

    private static void changeQFilter2(String table_u, QFilter qFilter) {
        if (qFilter == null) {
            return;
        }
        // Recurses through nested filters; a filter that has nests is not itself checked as a
        // leaf.
        List<QFilter.QFilterNest> nests = qFilter.getNests(true);
        if (CollectionUtils.isNotEmpty(nests)) {
            for (QFilter.QFilterNest nest : nests) {
                changeQFilter2(table_u, nest.getFilter());
            }
        } else {
            String property = qFilter.getProperty();
            if (!HRStringUtils.equals(property, "id")) {
                return;
            }

            Object value = qFilter.getValue();
            if (!(value instanceof String)) {
                return;
            }

            String strValue = (String) value;
            if (StringUtils.isEmpty(strValue)) {
                return;
            }

            if (strValue.toLowerCase().contains(table_u)) {
                // Only the property is renamed to boid; the subquery value stays as it was.
                qFilter.__setProperty("boid");
            }
        }
    }

    /**
     * Returns true only when the cached filter state holds a datastatus field with an empty value,
     * in which case no status filter is added. Otherwise it adds exactly one datastatus filter and
     * returns false.
     */
    public static boolean addVersionFilter(List<QFilter> qfilters, IPageCache pageCache, Set<String> defaultDataStatus) {
        String cachedFilterStr = pageCache.get("filtercontainerap_cachedFilterValues");
        if (cachedFilterStr != null) {
            FilterContainerFilterValues values = FilterContainerFilterValues.deSerialize(cachedFilterStr);
            boolean isFind = false;
            // isFind survives across collections, so the first "Value" entry after a datastatus
            // "FieldName" entry is taken, in whatever order the cache lists them.
            for (FilterKeyValueCollection filterKeyValueCollection : values.getOtherFilterValues().getFilterValueCollection()) {
                for (FilterKeyValue filterKeyValue : filterKeyValueCollection.getFilterKeyValues()) {
                    //是否包含数据状态过滤，不管过滤逻辑
                    if (filterKeyValue.getKey().equals("FieldName") && filterKeyValue.getValue().get(0).equals("datastatus")) {
                        isFind = true;
                        continue;
                    }
                    if (isFind && "Value".equals(filterKeyValue.getKey())) {
                        // An empty value list, or a single blank string, counts as "no status
                        // chosen".
                        if (filterKeyValue.getValue().size() == 0
                                || (filterKeyValue.getValue().size() == 1 && HRStringUtils.isEmpty((String) filterKeyValue.getValue().get(0)))) {
                            return true;
                        } else {
                            QFilter dataStatusFilter = new QFilter("datastatus", "in", filterKeyValue.getValue());
                            qfilters.add(dataStatusFilter);
                            return false;
                        }
                    }
                }
            }
        }
        // 默认数据状态过滤
        QFilter dataStatusQFilter = new QFilter("datastatus", "in", defaultDataStatus);
        // Reached when nothing is cached or no datastatus value entry follows a datastatus field
        // name.
        qfilters.add(dataStatusQFilter);
        return false;
    }

    /**
     * 从前端获取方案过滤条件，并从后台过滤条件中移除
     *
     * @param view        页面视图
     * @param qFilters    返回后台的过滤条件
     * @param chooseAll   是否查询全部数据
     */
    public static void removeHisListSchemeFilters(IFormView view, List<QFilter> qFilters, boolean chooseAll) {
        // Without a filter container there is nothing to compare, so the list is left unchanged.
        FilterContainer filtercontainer = view.getControl("filtercontainerap");
        if (filtercontainer == null) {
            return;
        }

        // 获取所有方案过滤条件
        final List<QFilter> schemeQFilters = filtercontainer.getContext().getClientQueryFilterParameter().getQFilters();

        // 存放方案过滤条件的序列化串，用于从全部条件中区分出方案条件
        Set<String> schemeQFilterStrSet = Sets.newHashSetWithExpectedSize(16);
        if (schemeQFilters.isEmpty()) {
            // 1. 从前端获取的方案过滤条件为空
            if (chooseAll) {
                // 查询全部数据时清空缓存的方案条件
                view.getPageCache().remove("schemeFilterSetStr");
            } else {
                // When not querying all data, the cached scheme strings from an earlier call are
                // reused, because this request sent none.
                String schemeFilterSetStr = view.getPageCache().get("schemeFilterSetStr");
                if (HRStringUtils.isNotEmpty(schemeFilterSetStr)) {
                    schemeQFilterStrSet.addAll(SerializationUtils.fromJsonString(schemeFilterSetStr, Set.class));
                }
            }
        } else {
            // 2. 从前端获取的方案过滤不为空，将该过滤条件缓存到后台
            schemeQFilters.forEach(qFilter -> schemeQFilterStrSet.add(qFilter.toSerializedString()));
            String schemeFilterSetStr = SerializationUtils.toJsonString(schemeQFilterStrSet);
            String cacheSchemeFilterSetStr = view.getPageCache().get("schemeFilterSetStr");
            if (HRStringUtils.isNotEmpty(cacheSchemeFilterSetStr)) {
                // When the current scheme differs from the cache, the cache is dropped and the set
                // cleared, so nothing is removed on this call. The new scheme is cached on a later
                // call.
                if (!HRStringUtils.equals(schemeFilterSetStr, cacheSchemeFilterSetStr)) {
                    view.getPageCache().remove("schemeFilterSetStr");
                    schemeQFilterStrSet.clear();
                }
            } else {
                view.getPageCache().put("schemeFilterSetStr", schemeFilterSetStr);
            }
        }

        // 3. 过滤后台相关方案条件
        if (!schemeQFilterStrSet.isEmpty()) {
            // Null entries are removed. Because each matched string is taken out of the set, only
            // the first of several identical filters is removed.
            qFilters.removeIf(filter -> {
                if (filter == null) {
                    return true;
                }

                String filterStr = filter.toSerializedString();
                return schemeQFilterStrSet.remove(filterStr);
            });
        }

    }

    /**
     * 生成基础列
     */
    public static ListColumn createListColumn(String key, String caption) {
        ListColumn col = new ListColumn();
        return createListColumn(col, key, caption);
    }

    /**
     * 生成组内列
     */
    public static ListColumn createListColumn(String key, String caption, Container parent) {
        ListColumn col = new ListColumn();
        // Both the parent key and the parent object are set so the column sits inside that group
        // container.
        col.setParentViewKey(parent.getKey());
        col.setParent(parent);

        return createListColumn(col, key, caption);
    }

    /**
     * Key, list field key and field name all take the same key, and the caption is wrapped in a
     * LocaleString.
     */
    private static ListColumn createListColumn(ListColumn col, String key, String caption) {
        col.setCaption(new LocaleString(caption));
        col.setKey(key);
        col.setListFieldKey(key);
        col.setFieldName(key);
        col.setVisible(63);
        return col;
    }


}
