/* Stand-in of the host platform (low-code business platform API): the members this project calls, plain and in memory. */
package kd.bos.algo;

/** Rows of a query, read once. */
public interface DataSet extends Iterable<Row>, AutoCloseable {
    @Override
    void close();

    boolean hasNext();

    Row next();

    RowMeta getRowMeta();
}
