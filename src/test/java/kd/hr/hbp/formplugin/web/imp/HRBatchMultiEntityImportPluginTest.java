/*
 * Imports through a query entity with PersonImportPlugin, whose saves land in the base entity.
 * Override-new is expected to update records matched by key and add new ones, leaving failed rows'
 * stored records untouched. An entry id already held in the entry table fails only its bill, and
 * template-enabled NULL cells on a bill's first row clear the field. The last test checks that a
 * large sheet saves each row exactly once.
 */
package kd.hr.hbp.formplugin.web.imp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import host.PersonImportPlugin;
import host.ScriptHost;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

class HRBatchMultiEntityImportPluginTest {

    private final ScriptHost host = new ScriptHost();

    private Map<String, DynamicObject> persons() {
        return Arrays.stream(BusinessDataServiceHelper.load("hrtest_person", "id", new QFilter[0]))
                .collect(Collectors.toMap(row -> row.getString("number"), row -> row));
    }

    @Test
    void rowsAreSavedThroughTheQueryEntityAndExistingOnesOverriddenByTheKeyField() throws ReflectiveOperationException {
        // D03 is stored with enable 0, and every row that points at it is expected to fail the
        // department lookup. The query entity joins contacts on person and selects the person
        // fields.
        host.run("entity hrtest_dept id number:text enable:text",
                "row hrtest_dept {\"id\":1,\"number\":\"D01\",\"enable\":\"1\"}",
                "row hrtest_dept {\"id\":2,\"number\":\"D02\",\"enable\":\"1\"}",
                "row hrtest_dept {\"id\":3,\"number\":\"D03\",\"enable\":\"0\"}",
                "entity hrtest_person id number:text name:text salary:decimal dept:basedata=hrtest_dept",
                "row hrtest_person {\"id\":9,\"number\":\"P001\",\"name\":\"张三\",\"salary\":5000,\"dept\":1}",
                "row hrtest_person {\"id\":8,\"number\":\"P008\",\"name\":\"周八\",\"salary\":800,\"dept\":1}",
                "entity hrtest_contact id person:basedata=hrtest_person phone:text",
                "queryentity hrtest_personq hrtest_person join=hrtest_contact:id:person select=number,name,salary,dept",
                "cells t-multi.xlsx 人员 0 人员#hrtest_person#T01",
                "cells t-multi.xlsx 人员 2 number|name|salary|dept.number",
                "cells t-multi.xlsx 人员 3 *编号|*姓名|薪资|部门.编码",
                "cells t-multi.xlsx 人员 4 P001|张三|5500|D02",
                "cells t-multi.xlsx 人员 5 P002|李四|abc|D01",
                "cells t-multi.xlsx 人员 6 P003|王五|7000|D03",
                "cells t-multi.xlsx 人员 7 P004|赵六|3000|D01",
                "cells t-multi.xlsx 人员 8 P008|周改|1|D03");
        String shown = host.run("import " + PersonImportPlugin.class.getName() + " hrtest_personq overridenew t-multi.xlsx");

        // P001 is updated, P004 added and P008 left alone, giving 3 records. P002 fails on salary
        // and P003 on its department.
        assertEquals(3, persons().size());
        DynamicObject p001 = persons().get("P001");
        // The override keeps P001's stored id 9 while replacing its salary and department.
        assertEquals(9L, p001.getLong("id"));
        assertEquals(0, new BigDecimal("5500").compareTo(p001.getBigDecimal("salary")));
        assertEquals("D02", p001.getDynamicObject("dept").get("number"));
        assertEquals("D01", persons().get("P004").getDynamicObject("dept").get("number"));
        assertTrue(shown.contains("人员 3: 数值字段 salary格式异常：abc"), shown);
        assertTrue(shown.contains("人员 4: 查询关联引用基础资料不存在{dept}: | P003"), shown);
        // P008's override names D03, so the row fails and the stored name 周八 stays.
        assertEquals("周八", persons().get("P008").getString("name"), "a failed override row leaves the stored record as it was");
    }

    @Test
    void anEntryIdThatTheEntryTableHoldsFailsItsRowAndTheOtherBillKeepsItsEntryRows() throws ReflectiveOperationException {
        // The physical table maps fentryid onto the entry id, so 1234567890 counts as an existing
        // entry id.
        String shown = host.run("entity edu id:long school:text",
                "row edu {\"id\":1234567890,\"school\":\"一中\"}",
                "table t_hrtest_edu edu fentryid=id",
                "entity hrtest_resume id number:text edu:entry=edu",
                "queryentity hrtest_resumeq hrtest_resume select=number",
                "cells t-edu.xlsx 履历 0 履历#hrtest_resume#T02",
                "cells t-edu.xlsx 履历 2 number|edu_id|school",
                "cells t-edu.xlsx 履历 3 *编号|分录内码|学校",
                "cells t-edu.xlsx 履历 4 R01||二中",
                "cells t-edu.xlsx 履历 5 |2234567890|三中",
                "cells t-edu.xlsx 履历 6 R02|1234567890|一中",
                "import " + PersonImportPlugin.class.getName() + " hrtest_resumeq new t-edu.xlsx",
                "rows hrtest_resume");
        // R02 reuses the stored entry id and fails. R01's continuation row with a fresh id
        // 2234567890 is saved under it.
        assertTrue(shown.contains("履历 3: 分录内码：1234567890在数据库中已存在，请检查模板数据，或联系管理员处理。 | R02"), shown);
        assertTrue(shown.contains("{id=2234567890, school=三中}"), shown);
        assertTrue(!shown.contains("| R01"), shown);
        // The T02 template record enables NULL cells for the following imports.
        host.run("entity bos_importtemplate id number:text enablesetnull:boolean", "row bos_importtemplate {\"id\":31,\"number\":\"T02\",\"enablesetnull\":true}",
                "cells t-edu2.xlsx 履历 0 履历#hrtest_resume#T02", "cells t-edu2.xlsx 履历 2 number|school", "cells t-edu2.xlsx 履历 3 *编号|学校",
                "cells t-edu2.xlsx 履历 4 R01|四中");
        // Importing the same override file twice appends 四中 each time after the existing entries,
        // giving four entries rather than replacing them.
        String overridden = host.run("import " + PersonImportPlugin.class.getName() + " hrtest_resumeq override t-edu2.xlsx",
                "import " + PersonImportPlugin.class.getName() + " hrtest_resumeq override t-edu2.xlsx", "rows hrtest_resume");
        assertTrue(overridden.matches("(?s).*R01, edu=\\[\\{id=\\d+, school=二中}, \\{id=\\d+, school=三中}, \\{id=\\d+, school=四中}, \\{id=\\d+, school=四中}].*"), overridden);
    }

    @Test
    void aNullCellOnTheBillsFirstRowClearsTheFieldWhenEntryRowsFollow() throws ReflectiveOperationException {
        // The stored R01 has name 旧名. The sheet writes NULL into name on R01's first row and
        // continues with an entry-only row.
        String shown = host.run("entity edu id:long school:text", "entity hrtest_resume id number:text name:text edu:entry=edu",
                "row hrtest_resume {\"id\":5,\"number\":\"R01\",\"name\":\"旧名\"}",
                "queryentity hrtest_resumeq hrtest_resume select=number,name",
                "entity bos_importtemplate id number:text enablesetnull:boolean",
                "row bos_importtemplate {\"id\":31,\"number\":\"T02\",\"enablesetnull\":true}",
                "cells t-null.xlsx 履历 0 履历#hrtest_resume#T02", "cells t-null.xlsx 履历 2 number|name|school",
                "cells t-null.xlsx 履历 3 *编号|姓名|学校", "cells t-null.xlsx 履历 4 R01|NULL|一中", "cells t-null.xlsx 履历 5 ||二中",
                "import " + PersonImportPlugin.class.getName() + " hrtest_resumeq override t-null.xlsx", "rows hrtest_resume");
        // The printed record has no name key, so the name was cleared, while both entry rows were
        // still attached.
        assertTrue(shown.matches("(?s).*\\{id=5, number=R01, edu=\\[\\{id=\\d+, school=一中}, \\{id=\\d+, school=二中}]}.*"), shown);
    }

    @Test
    void aSecondBatchSavesOnlyItsOwnRows() throws ReflectiveOperationException {
        host.run("entity hrtest_person id number:text name:text", "queryentity hrtest_personq hrtest_person select=number,name",
                "cells t-batch.xlsx 人员 0 人员#hrtest_person#T01", "cells t-batch.xlsx 人员 2 number|name",
                "cells t-batch.xlsx 人员 3 *编号|*姓名");
        // Rows 4 to 505 give 502 data rows, P4 to P505.
        for (int i = 4; i < 506; i++) {
            host.run("cells t-batch.xlsx 人员 " + i + " P" + i + "|N" + i);
        }
        host.run("import " + PersonImportPlugin.class.getName() + " hrtest_personq new t-batch.xlsx");
        // Exactly 502 records means no row was saved twice and none was dropped across batches.
        assertEquals(502, BusinessDataServiceHelper.load("hrtest_person", "id", new QFilter[0]).length);
    }
}
