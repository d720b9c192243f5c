/* Stand-in of the host platform (low-code business platform API): the members this project calls, plain and in memory. */
package kd.bos.db;

import host.Database;
import kd.bos.algo.DataSet;

/** Runs SQL on the database: here an in-memory H2 database holding the store's rows of the declared tables. */
public class DB {
    public static long genLongId(String tableName) {
        return kd.bos.servicehelper.DBServiceHelper.genLongIds(tableName, 1)[0];
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        return Database.query(sql, params);
    }

    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        return Database.query(sql, params, handler);
    }
}
