/*
 * Keeps a DataSet row only if it satisfies every fuzzy-search filter passed in by
 * FunctionBizEntityDataProvider. Each filter value has the form "fields#values": entity property
 * names separated by commas, then search terms separated by the backspace character. A filter
 * matches when any mapped field contains any term, ignoring case.
 */
package kd.hr.hbp.formplugin.web.funcentity.dataprovider;

import java.util.List;

import kd.bos.algo.FilterFunction;
import kd.bos.algo.Row;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.service.funcentity.model.FunctionEntityRowMeta;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 数据源(DataSet)模糊查询,
 * 过滤值格式为 "字段1,字段2#值1\b值2", 值之间用 "\b" 连接
 */
class FuzzyQueryDSFunction extends FilterFunction {

    private static final long serialVersionUID = 8138104306442702228L;
    private final FunctionEntityRowMeta rowMeta;
    private final List<QFilter> fuzzyQFilters;

    public FuzzyQueryDSFunction(FunctionEntityRowMeta rowMeta, List<QFilter> fuzzyQFilters) {
        this.rowMeta = rowMeta;
        this.fuzzyQFilters = fuzzyQFilters;
    }

    @Override
    public boolean test(Row row) {
        // 校验过滤条件中模糊搜索部分
        boolean isMatch = false;
        // An empty filter list leaves isMatch false, which rejects every row.
        for (QFilter filter : this.fuzzyQFilters) {
            String filterValue = String.valueOf(filter.getValue());
            String[] fieldAndValueArray = filterValue.split("#");
            String[] fields = fieldAndValueArray[0].split(",");
            // For example, "number,name#ab\bCD" checks number and name for "ab" or "cd".
            String[] values = fieldAndValueArray[1].split("\b");
            boolean filterMatch = matchQFilterValue(row, fields, values);
            // 所有过滤条件都须匹配, 只要存在false直接跳出
            if (filterMatch) {
                isMatch = true;
            } else {
                isMatch = false;
                break;
            }
        }
        return isMatch;
    }

    private boolean matchQFilterValue(Row row, String[] fields, String[] values) {
        // 行数据是否匹配
        boolean filterMatch = false;
        // 循环被模糊的字段
        for (String field : fields) {
            // Entity property names are translated to DataSet column names through rowMeta.
            String fieldName = rowMeta.getEntityFieldPropertyToRowFieldName(field);
            // An unmapped field is skipped, and the later fields are still checked.
            if (fieldName == null) {
                continue;
            }
            // 取字段值
            String fieldValue = row.getString(fieldName);
            // Null or empty column values never match.
            if (HRStringUtils.isNotEmpty(fieldValue)) {
                // 循环搜索条件
                for (String value : values) {
                    if (fieldValue.toLowerCase().contains(value.toLowerCase())) {
                        // 符合条件的 "or"
                        filterMatch = true;
                        break;
                    }
                }
            }
        }
        return filterMatch;
    }

}
