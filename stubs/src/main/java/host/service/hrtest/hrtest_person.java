/* The example app's (hrtest) multi-sheet import service for its person entity, as MultiSheetInvoker finds it by app and entity. */
package host.service.hrtest;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class hrtest_person {
    /** The drop-down lists of a template: the person sheet's department column offers the enabled departments' numbers. */
    public Table<String, Integer, List<String>> beforeUploadImptTmpl(DynamicObject template, Map<String, Map<String, Integer>> entityToFieldCol) {
        Table<String, Integer, List<String>> lists = HashBasedTable.create();
        Integer deptCol = entityToFieldCol.getOrDefault("hrtest_person", Map.of()).get("dept");
        if (deptCol != null) {
            lists.put("hrtest_person", deptCol, Store.current().query("hrtest_dept", new QFilter("enable", "=", "1")).stream()
                    .map(dept -> dept.getString("number")).collect(Collectors.toList()));
        }
        return lists;
    }
}
