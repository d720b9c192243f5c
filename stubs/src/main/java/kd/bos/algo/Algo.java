/* Stand-in of the host platform (low-code business platform API): the members this project calls, plain and in memory. */
package kd.bos.algo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.jexl3.JexlBuilder;
import org.apache.commons.jexl3.JexlEngine;
import org.apache.commons.jexl3.MapContext;

/**
 * The host's data set engine: data sets made from rows, filtered by an expression or a function, kept in the
 * cache of the running host (its store) for a time. Everything is in memory, so closing frees nothing.
 */
public class Algo {
    private static final Map<List<Object>, Object[]> CACHE = new HashMap<>();
    private static final JexlEngine ENGINE = new JexlBuilder().strict(false).silent(false).create();
    private static final Pattern QUOTED = Pattern.compile("\"((?:\\\\.|[^\"\\\\])*)\"");

    private Algo() {
    }

    public static Algo create(String algoKey) {
        return new Algo();
    }

    /** Nothing is held open in memory. */
    public static void closeAllDataSet() {
    }

    /** The cached data set of that id, or null when there is none or it timed out. */
    public static CachedDataSet getCacheDataSet(String cacheId) {
        Object[] cached = CACHE.get(cacheKey(cacheId));
        return cached == null || (long) cached[1] < System.currentTimeMillis() ? null : (CachedDataSet) cached[0];
    }

    static void cache(CacheHint hint, CachedDataSet dataSet) {
        CACHE.put(cacheKey(hint.getCacheId()), new Object[] {dataSet, System.currentTimeMillis() + hint.getTimeout()});
    }

    private static List<Object> cacheKey(String cacheId) {
        return List.of(System.identityHashCode(host.Store.current()), String.valueOf(cacheId));
    }

    /** A data set of the rows, each holding the values of the row meta's fields in order. */
    public DataSet createDataSet(List<Object[]> rows, RowMeta rowMeta) {
        List<Map<String, Object>> maps = new ArrayList<>();
        for (Object[] row : rows) {
            Map<String, Object> values = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            for (int i = 0; i < rowMeta.getFieldNames().length; i++) {
                values.put(rowMeta.getFieldNames()[i], row[i]);
            }
            maps.add(values);
        }
        return of(maps, rowMeta.getFieldNames());
    }

    static DataSet of(List<Map<String, Object>> rows, String[] fieldNames) {
        return host.Database.dataSet(rows, fieldNames);
    }

    static List<Map<String, Object>> rows(DataSet dataSet) {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Row row : dataSet) {
            Map<String, Object> values = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            for (String name : dataSet.getRowMeta().getFieldNames()) {
                values.put(name, row.get(name));
            }
            rows.add(values);
        }
        return rows;
    }

    /**
     * Whether the row meets the filter expression: field names, parameters by name, = <> != > >= < <=, in / not in a
     * parameter's collection, like / not like "text with %", is null / is not null, and / or, parentheses.
     */
    static boolean matches(String expr, Map<String, Object> row, Map<String, Object> params) {
        MapContext context = new MapContext(new HashMap<>(row));
        params.forEach(context::set);
        StringBuffer script = new StringBuffer();
        Matcher quoted = QUOTED.matcher(expr);
        int index = 0;
        while (quoted.find()) {
            String variable = "__text" + index++;
            String[] parts = quoted.group(1).replace("\\\"", "\"").split("%", -1);
            context.set(variable, String.join(".*", java.util.Arrays.stream(parts).map(Pattern::quote).toArray(String[]::new)));
            quoted.appendReplacement(script, variable);
        }
        quoted.appendTail(script);
        String jexl = script.toString()
            .replaceAll("(?i)\\bis\\s+not\\s+null\\b", "!= null").replaceAll("(?i)\\bis\\s+null\\b", "== null")
            .replaceAll("(?i)\\bnot\\s+(like|in)\\b", "!~").replaceAll("(?i)\\b(like|in)\\b", "=~")
            .replace("<>", "!=").replaceAll("(?<![<>!=~])=(?![=~])", "==");
        Object result = ENGINE.createExpression(jexl).evaluate(context);
        return Boolean.TRUE.equals(result);
    }
}
