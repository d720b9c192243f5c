/*
 * Stand-in of the host platform: its database. SQL that the code writes runs on a fresh in-memory H2 database holding
 * the declared tables, filled from the store's rows of their entities as the statement runs.
 */
package host;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.TreeMap;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.db.ResultSetHandler;
import kd.bos.dataentity.entity.DynamicObject;

public class Database {
    /** Table name to its entity and its columns (column name to the entity's field path). */
    private static final Map<String, Object[]> TABLES = new LinkedHashMap<>();

    /** Declares a table of an entity; a column given as name=path reads that field (a base data field: its id). */
    public static void table(String table, String entity, Map<String, String> columns) {
        TABLES.put(table, new Object[] {entity, columns});
    }

    /** The platform's TO_INTEGER function. */
    public static Long toInteger(String value) {
        return value == null ? null : Long.valueOf(value.trim());
    }

    /** Runs the query with its parameters and returns its rows. */
    public static DataSet query(String sql, Object[] params) {
        return query(sql, params, Database::rows);
    }

    /** Runs the query with its parameters and hands its result set to the handler. */
    public static <T> T query(String sql, Object[] params, ResultSetHandler<T> handler) {
        try (Connection connection = DriverManager.getConnection("jdbc:h2:mem:")) {
            try (Statement statement = connection.createStatement()) {
                statement.execute("CREATE ALIAS TO_INTEGER FOR 'host.Database.toInteger'");
            }
            for (Map.Entry<String, Object[]> table : TABLES.entrySet()) {
                fill(connection, table.getKey(), (String) table.getValue()[0], (Map<String, String>) table.getValue()[1]);
            }
            try (PreparedStatement statement = connection.prepareStatement(sql)) {
                for (int i = 0; params != null && i < params.length; i++) {
                    statement.setObject(i + 1, params[i]);
                }
                return handler.handle(statement.executeQuery());
            }
        } catch (Exception e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    /** The table declared for the entity, or null. */
    public static String tableOf(String entity) {
        return TABLES.entrySet().stream().filter(table -> entity.equals(table.getValue()[0])).map(Map.Entry::getKey).findFirst().orElse(null);
    }

    /** The column of the entity's declared table that holds the field, or null. */
    public static String column(String entity, String field) {
        String table = tableOf(entity);
        return table == null ? null : ((Map<String, String>) TABLES.get(table)[1]).entrySet().stream()
                .filter(column -> field.equals(column.getValue())).map(Map.Entry::getKey).findFirst().orElse(null);
    }

    /** Creates the table (a column whose values are all numbers is BIGINT, any other VARCHAR) and inserts the entity's rows. */
    private static void fill(Connection connection, String table, String entity, Map<String, String> columns) throws SQLException {
        List<DynamicObject> rows = Store.current().query(entity, (kd.bos.orm.query.QFilter) null);
        StringJoiner create = new StringJoiner(", ", "CREATE TABLE " + table + " (", ")");
        StringJoiner marks = new StringJoiner(", ");
        for (Map.Entry<String, String> column : columns.entrySet()) {
            List<Object> values = rows.stream().map(row -> value(row, column.getValue())).filter(value -> value != null).toList();
            boolean number = !values.isEmpty() && values.stream().allMatch(value -> value instanceof Number);
            create.add(column.getKey() + (number ? " BIGINT" : " VARCHAR"));
            marks.add("?");
        }
        try (Statement statement = connection.createStatement()) {
            statement.execute(create.toString());
        }
        try (PreparedStatement insert = connection.prepareStatement("INSERT INTO " + table + " VALUES (" + marks + ")")) {
            for (DynamicObject row : rows) {
                int i = 1;
                for (String path : columns.values()) {
                    Object value = value(row, path);
                    insert.setObject(i++, value instanceof Number || value == null ? value : String.valueOf(value));
                }
                insert.executeUpdate();
            }
        }
    }

    /** A column's value in a row: the field path's value, or a constant written in quotes ('zh_CN'). */
    private static Object value(DynamicObject row, String path) {
        return path.startsWith("'") ? path.substring(1, path.length() - 1) : Store.valueAt(row, path);
    }

    private static DataSet rows(ResultSet resultSet) throws SQLException {
        List<Map<String, Object>> rows = new ArrayList<>();
        String[] names = new String[resultSet.getMetaData().getColumnCount()];
        for (int i = 1; i <= names.length; i++) {
            names[i - 1] = resultSet.getMetaData().getColumnLabel(i);
        }
        while (resultSet.next()) {
            Map<String, Object> values = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            for (int i = 1; i <= names.length; i++) {
                values.put(names[i - 1], resultSet.getObject(i));
            }
            rows.add(values);
        }
        return dataSet(rows, names);
    }

    /** A DataSet of the rows (values by column name) with these columns. */
    public static DataSet dataSet(List<Map<String, Object>> rows, String[] fieldNames) {
        Iterator<Map<String, Object>> cursor = rows.iterator();
        return new DataSet() {
            @Override
            public Iterator<Row> iterator() {
                return rows.stream().map(values -> (Row) values::get).iterator();
            }

            @Override
            public boolean hasNext() {
                return cursor.hasNext();
            }

            @Override
            public Row next() {
                return cursor.next()::get;
            }

            @Override
            public RowMeta getRowMeta() {
                return new RowMeta(fieldNames);
            }

            @Override
            public void close() {
            }
        };
    }
}
