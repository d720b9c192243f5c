/* Stand-in of the host platform (low-code business platform API): the members this project calls, plain and in memory. */
package kd.bos.algo;

/** Rows of a query, read once. */
public interface DataSet extends Iterable<Row>, AutoCloseable {
    @Override
    void close();

    boolean hasNext();

    Row next();

    RowMeta getRowMeta();

    /** Keeps the rows in the host's cache as the hint says. */
    default CachedDataSet cache(CacheHint hint) {
        CachedDataSet cached = new CachedDataSet(Algo.rows(this), getRowMeta().getFieldNames());
        Algo.cache(hint, cached);
        return cached;
    }

    /** The rows, or the distinct values of the field. */
    default int count(String field, boolean distinct) {
        java.util.List<java.util.Map<String, Object>> rows = Algo.rows(this);
        return distinct ? (int) rows.stream().map(row -> row.get(field)).distinct().count() : rows.size();
    }

    default DataSet copy() {
        return Algo.of(Algo.rows(this), getRowMeta().getFieldNames());
    }

    /** At most limit rows from row start (0 the first). */
    default DataSet range(int start, int limit) {
        return Algo.of(Algo.rows(this).stream().skip(start).limit(limit).collect(java.util.stream.Collectors.toList()), getRowMeta().getFieldNames());
    }

    /** The rows meeting the expression, its parameters by name. */
    default DataSet filter(String expr, java.util.Map<String, Object> params) {
        return Algo.of(Algo.rows(this).stream().filter(row -> Algo.matches(expr, row, params)).collect(java.util.stream.Collectors.toList()),
            getRowMeta().getFieldNames());
    }

    default DataSet filter(FilterFunction function) {
        return Algo.of(Algo.rows(this).stream().filter(row -> function.test(row::get)).collect(java.util.stream.Collectors.toList()),
            getRowMeta().getFieldNames());
    }
}
