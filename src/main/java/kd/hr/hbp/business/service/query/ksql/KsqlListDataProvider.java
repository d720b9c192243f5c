/*
 * Fetches one page of a multi-entity query list. getData merges the list's own filters with every
 * join-on filter list from KsqlConfig. With PKSQL it queries all matching ids, slices the page in
 * memory and reloads full rows by those ids. With any other type it queries full rows and slices
 * them. selectFields chooses the columns, and page does the in-memory slicing for both paths.
 */
package kd.hr.hbp.business.service.query.ksql;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.QueryEntityType;
import kd.bos.entity.list.QueryBuilder;
import kd.bos.form.IFormView;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRQueryEntityHelper;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 多实体查询列表的 KSQL 取数：列表条件加上各关联实体的 join on 条件；
 * 查询字段取自定义查询字段，否则取查询实体的字段。
 * PKSQL 先按条件分页取主键、再按主键取整行；FULLSQL 直接分页取整行。
 */
public class KsqlListDataProvider extends ListDataProvider {

    private final IFormView formView;
    private final KsqlConfig ksqlConfig;
    private final String queryType;
    private final boolean useUnion;

    /**
     * @param queryType PKSQL 或 FULLSQL
     * @param useUnion  条件中的或关系按 union 拼接
     * @param isList    为列表取数
     */
    public KsqlListDataProvider(IFormView formView, KsqlConfig ksqlConfig, String queryType, boolean useUnion, boolean isList) {
        this.formView = formView;
        this.ksqlConfig = ksqlConfig;
        this.queryType = queryType;
        this.useUnion = useUnion;
    }

    @Override
    public DynamicObjectCollection getData(int start, int limit) {
        QueryBuilder queryBuilder = getQueryBuilder();
        QueryEntityType queryEntityType = (QueryEntityType) queryBuilder.getReturnEntityType();
        List<QFilter> filters = new ArrayList<>(Arrays.asList(queryBuilder.getFilters()));
        // Each join-on list is appended after the list filters, and the whole array is passed to
        // the query as one set of conditions.
        ksqlConfig.getJoinOnRelationMap().values().forEach(filters::addAll);
        QFilter[] where = filters.toArray(new QFilter[0]);
        String orderBys = queryBuilder.getOrderBys();
        HRQueryEntityHelper helper = HRQueryEntityHelper.getInstance();
        // Only the exact string PKSQL takes this branch; any other value, null included, takes the
        // full-row path below.
        if ("PKSQL".equals(queryType)) {
            // Only the id column is read for every match, and the slice keeps orderBys order. For
            // example, start 20 and limit 10 keep the 21st through 30th ids.
            List<Object> pks = page(helper.getQueryDyoColl(queryEntityType, "id", where, orderBys), start, limit).stream()
                    .map(row -> row.get("id")).collect(Collectors.toList());
            // orderBys is applied again because the rows come back sorted by it, not by the
            // position of each id in the pks list.
            return helper.getQueryDyoColl(queryEntityType, selectFields(queryEntityType), new QFilter[] {new QFilter("id", "in", pks)}, orderBys);
        }
        return page(helper.getQueryDyoColl(queryEntityType, selectFields(queryEntityType), where, orderBys), start, limit);
    }

    private String selectFields(QueryEntityType queryEntityType) {
        String fields = ksqlConfig.getCustomSelectedFields();
        if (HRStringUtils.isEmpty(fields)) {
            // Uses the aliases of the query entity's selected fields, or the main entity's
            // property names when no fields are selected.
            fields = queryEntityType.getSelectFields().isEmpty()
                    ? queryEntityType.getMainEntityType().getProperties().stream().map(property -> property.getName()).collect(Collectors.joining(","))
                    : queryEntityType.getSelectFields().stream().map(field -> field.getAlias()).collect(Collectors.joining(","));
        }
        // Makes sure id is among the columns. The split is on bare commas, so name,number becomes
        // id,name,number, while a list already holding the exact token id is kept as is.
        return Arrays.asList(fields.split(",")).contains("id") ? fields : "id," + fields;
    }

    /**
     * Copies rows from start up to start+limit into a new collection of the same type. Both bounds
     * are clamped to the row count, so with 25 rows, start 20 and limit 10 keep rows 20 to 24, and
     * a start past the end gives an empty page.
     */
    private static DynamicObjectCollection page(DynamicObjectCollection rows, int start, int limit) {
        DynamicObjectCollection page = new DynamicObjectCollection(rows.getDynamicObjectType(), null);
        for (DynamicObject row : rows.subList(Math.min(start, rows.size()), Math.min(start + limit, rows.size()))) {
            page.add(row);
        }
        return page;
    }
}
