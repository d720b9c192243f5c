/*
 * Static pass-throughs to the platform DB class: one returns a DataSet, the other hands the rows
 * to a ResultSetHandler and returns whatever the handler builds. Both pass the SQL and the
 * parameter array on unchanged.
 */
package kd.hr.hbp.common.util;

import kd.bos.algo.DataSet;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;

/**
 * HR数据库访问工具
 */
public class HRDBUtil {

    private HRDBUtil() {
    }

    /**
     * 执行查询SQL，返回结果集（调用方负责关闭）
     */
    public static DataSet queryDataSet(String algoKey, DBRoute dbRoute, String sql, Object[] params) {
        return DB.queryDataSet(algoKey, dbRoute, sql, params);
    }

    /**
     * 执行查询SQL，由处理器读取结果集
     */
    public static <T> T query(DBRoute dbRoute, String sql, Object[] params, ResultSetHandler<T> handler) {
        return DB.query(dbRoute, sql, params, handler);
    }
}
