/* Stand-in of the host platform (low-code business platform API): the members this project calls, plain and in memory. */
package kd.bos.db;

import java.sql.ResultSet;

/** Reads a query's result set into a value. */
public interface ResultSetHandler<T> {
    T handle(ResultSet resultSet) throws Exception;
}
