/* Stand-in of the host platform (low-code business platform API): the members this project calls, plain and in memory. */
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** A data set's rows kept in the cache; each use reads them as a new data set. */
public class CachedDataSet {
    private final List<Map<String, Object>> rows;
    private final String[] fieldNames;

    CachedDataSet(List<Map<String, Object>> rows, String[] fieldNames) {
        this.rows = rows;
        this.fieldNames = fieldNames;
    }

    public DataSet toDataSet(Algo algo, boolean closeCachedDataSet) {
        return Algo.of(new ArrayList<>(rows), fieldNames);
    }
}
