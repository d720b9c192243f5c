/* The example app's (hrtest) multi-sheet import functions for its person entity, as MultiSheetInvoker finds them by app and entity. */
package host.service.hrtest;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.formplugin.web.multisheet.helper.MultiSheetImportCusFn;

public class hrtest_person implements MultiSheetImportCusFn {
    /** The drop-down lists of a template: the person sheet's department number column offers the enabled departments' numbers. */
    @Override
    public Table<String, Integer, List<String>> beforeUploadImptTmpl(DynamicObject template, Map<String, Map<String, Integer>> entityToFieldCol) {
        Table<String, Integer, List<String>> lists = HashBasedTable.create();
        Integer deptCol = entityToFieldCol.getOrDefault("hrtest_person", Map.of()).get("dept.number");
        if (deptCol != null) {
            lists.put("hrtest_person", deptCol, Store.current().query("hrtest_dept", new QFilter("enable", "=", "1")).stream()
                    .map(dept -> dept.getString("number")).collect(Collectors.toList()));
        }
        return lists;
    }
}
