/*
 * Drives the multi-sheet import through a ScriptHost set up inline: a person list with its list
 * plug-in, import templates for persons and family members, the multi-entity template T01 and a
 * user role. The tests run it through the start form, the importing form and the template download
 * form. book writes a workbook cell by cell, openStart opens the start form from the list bar, and
 * importing uploads, confirms and ticks the importing form twice, so a file must exist before
 * importing runs. Saved rows are read back through BusinessDataServiceHelper or the rows command,
 * and failed rows through the details book; the last test calls MultiConfigService directly on the
 * same records.
 */
package kd.hr.hbp.formplugin.web.multimpt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.ScriptHost;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.hr.hbp.business.multimpt.MultiConfigService;

/** The multi-sheet import as the host drives it: list button, upload check, the import with progress, template download. */
class MultiEntityImportTest {
    private static final String PKG = "kd.hr.hbp.formplugin.web.multimpt.";

    /**
     * JUnit makes a new test instance for each test, so every test gets its own host and records.
     */
    private final ScriptHost host = new ScriptHost();

    @BeforeEach
    void records() throws ReflectiveOperationException {
        // Template A01 maps the person fields and marks number and name as must-input, A02 maps
        // the family number, and T01 joins them with number as each entity's unique value; user
        // 1's role covers hrtest_person only, and the family upload below is refused for lack of a
        // right.
        host.run("user 1", "entity hrtest_dept id number:text name:text enable:text",
                "row hrtest_dept {\"id\":1,\"number\":\"D01\",\"name\":\"研发部\",\"enable\":\"1\"}",
                "entity hrtest_person id number*:text name*:text salary:decimal dept:basedata=hrtest_dept",
                "caption hrtest_person 人员",
                "row hrtest_person {\"id\":9,\"number\":\"P001\",\"name\":\"张三\",\"salary\":5000,\"dept\":1}",
                "entity hrtest_family id number*:text relation*:text person:basedata=hrtest_person",
                "caption hrtest_family 家庭成员",
                "entity bos_entityobject id number:text",
                "row bos_entityobject {\"id\":1,\"number\":\"hrtest_person\"}",
                "row bos_entityobject {\"id\":2,\"number\":\"hrtest_family\"}",
                "entity bos_importtmplfield entitynumber:text ismustinput:boolean importprop:text",
                "entity bos_importtemplate id number:text bizobject:basedata=bos_entityobject fields:text treeentryentity:entry=bos_importtmplfield",
                "row bos_importtemplate {\"id\":11,\"number\":\"A01\",\"bizobject\":1,\"fields\":\"number,name,salary,dept\",\"treeentryentity\":["
                        + "{\"entitynumber\":\"number\",\"ismustinput\":true},{\"entitynumber\":\"name\",\"ismustinput\":true},{\"entitynumber\":\"salary\"}]}",
                "row bos_importtemplate {\"id\":12,\"number\":\"A02\",\"bizobject\":2,\"treeentryentity\":[{\"entitynumber\":\"number\",\"ismustinput\":true}]}",
                "entity hrcs_assoctmpl assocentitytmpl:basedata=bos_importtemplate entityuniqueval:text",
                "entity hrcs_multientityimptmpl id number:text name:text templatetype:text mainentitytmpl:basedata=bos_importtemplate "
                        + "mainentityuniqueval:text assocentitytmplentry:entry=hrcs_assoctmpl",
                "row hrcs_multientityimptmpl {\"id\":21,\"number\":\"T01\",\"name\":\"Person Family\",\"templatetype\":\"IMPT\",\"mainentitytmpl\":11,"
                        + "\"mainentityuniqueval\":\"number\",\"assocentitytmplentry\":[{\"assocentitytmpl\":12,\"entityuniqueval\":\"number\"}]}",
                "row perm_userrole {\"id\":1,\"user\":1,\"entity\":\"hrtest_person\",\"permitem\":\"4715a0df000000ac\"}",
                "entity hrcs_multientityimptstart importtype:text keyfields:text filename:text filepath:text",
                "list hrtest_person " + PKG + "MultiEntityImportDataPlugin");
    }

    /**
     * Clicks the list's importdata bar item and opens MultiEntityImportStartPlugin as its child
     * with the title and upload controls.
     */
    private String openStart() throws ReflectiveOperationException {
        return host.run("bar msimportdata importdata", "control title Label", "control btnupload Image", "child " + PKG + "MultiEntityImportStartPlugin");
    }

    /**
     * Sets the import type, uploads the file and confirms, then declares the importing form's
     * labels and ticks progress twice, returning what the ticks printed.
     */
    private String importing(String type, String file) throws ReflectiveOperationException {
        openStart();
        host.run("set importtype " + type, "upload btnupload " + file, "click btnok");
        host.run("control progressbarap ProgressBar", "control title Label", "control currentrow Label", "control rowcount Label", "control handlecount Label",
                "control success Label", "control failed Label", "control successall Label", "child " + PKG + "MultiEntityImportingPlugin");
        return host.run("progress progressbarap", "progress progressbarap");
    }

    private String book(String file, String... rows) throws ReflectiveOperationException {
        // Row 0 joins sheet caption, entity, entity template and multi template with #, row 2
        // holds field keys, row 3 holds captions with * on required ones, and data rows start at
        // 4; cells are split by | after an empty first cell.
        host.run("cells " + file + " 人员 0 人员#hrtest_person#A01#T01", "cells " + file + " 人员 2 |number|name|salary",
                "cells " + file + " 人员 3 |*编号|*姓名|薪资");
        for (int i = 0; i < rows.length; i++) {
            host.run("cells " + file + " 人员 " + (i + 4) + " " + rows[i]);
        }
        return file;
    }

    @Test
    void listButtonOpensTheStartFormWithTheListsEntityAndTheListRefreshesWhenItCloses() throws ReflectiveOperationException {
        // The start form gets the list's entity, its caption and the import op plug-in path as
        // parameters, and keyfields starts as false.
        String shown = host.run("bar msimportdata importdata");
        assertTrue(shown.contains("shows form hrcs_multientityimptstart  Modal"), shown);
        assertTrue(shown.contains("BillFormId=hrtest_person") && shown.contains("ListName=人员") && shown.contains("keyfields=false")
                && shown.contains("oppluginPath=kd.hr.hbp.formplugin.web.multimport.HRMultipleEntitiesImportPlugin"), shown);
        // Closing the start form refreshes the list, which still shows only the existing person.
        String closed = host.run("control title Label", "control btnupload Image", "child " + PKG + "MultiEntityImportStartPlugin", "close");
        assertTrue(closed.contains("list hrtest_person  filter: []  rows: 张三"), closed);
    }

    @Test
    void uploadIsCheckedSheetBySheetAndOkOpensTheImportingForm() throws ReflectiveOperationException {
        String start = openStart();
        // keyfields is shown disabled when the start form opens.
        assertTrue(start.contains("keyfields =   [disabled]"), start);
        // This header lacks the must-input name key, so the upload is refused and names the
        // missing field.
        host.run("cells nomust.xlsx 人员 0 人员#hrtest_person#A01#T01", "cells nomust.xlsx 人员 2 |number|salary", "cells nomust.xlsx 人员 4 |P002|1");
        assertTrue(host.run("upload btnupload nomust.xlsx").contains("error: 模板中未找到必录字段：name，请上传正确格式的数据模板。"));
        // A correct header with no data rows is reported as having no valid data.
        assertTrue(host.run("upload btnupload " + book("none.xlsx")).contains("message: 未解析到有效数据。"));
        host.run("cells fam.xlsx 家庭成员 0 家庭成员#hrtest_family#A02", "cells fam.xlsx 家庭成员 2 |number", "cells fam.xlsx 家庭成员 4 |F01");
        // The family sheet is refused for lack of the modify right on 家庭成员.
        assertTrue(host.run("upload btnupload fam.xlsx").contains("error: 您没有“家庭成员”的“修改”操作的功能权限。"));
        // None of the uploads above was kept, so ok asks for a data file first.
        assertTrue(host.run("click btnok").contains("error: 请上传数据文件后操作。"));

        // An override upload with one valid row is kept, and ok replaces the start form with the
        // importing form, passing the type and the file.
        host.run("set importtype override", "upload btnupload " + book("good.xlsx", "|P002|李四|6000"));
        String ok = host.run("click btnok");
        assertTrue(ok.contains("shows form hrcs_multientityimporting  InCurrentForm") && ok.contains("Type=override") && ok.contains("Url=good.xlsx"), ok);
        // The download button opens the template download dialog as a modal form.
        assertTrue(host.run("click btndownload").contains("shows form hrcs_dlmultientitytmpl  Modal"));
    }

    @Test
    void importRunsWithProgressAndTotalsAndOffersTheFailedRows() throws ReflectiveOperationException {
        // P003 lacks the required name, so one of the two rows is saved and one fails, leaving two
        // persons in the table.
        String progress = importing("new", book("new.xlsx", "|P002|李四|6000", "|P003||7000"));
        assertTrue(progress.contains("handlecount = 2") && progress.contains("success = 1") && progress.contains("failed = 1"), progress);
        assertTrue(progress.contains("progressbarap: 100%"), progress);
        assertEquals(2, BusinessDataServiceHelper.load("hrtest_person", "id", new QFilter[0]).length);
        // The details book lists each failed row with its reason first, as P003's row shows.
        String detail = host.run("click btndetails", "downloaded");
        assertTrue(detail.contains("数据行有必填项未填写:姓名; |  | P003"), detail);
        // Closing the importing form refreshes the list, which now shows both names.
        assertTrue(host.run("close").contains("rows: 张三, 李四"));
    }

    @Test
    void entryRowsWithBaseDataAreSavedAndANumberTwoRecordsShareFailsOnlyItsRow() throws ReflectiveOperationException {
        // Adds a post entry with a dept base-data field and two depts that share number D09; row 5
        // has no number or name, so it becomes a second post of P031, while P032's D09 matches two
        // depts and fails only that row.
        host.run("row hrtest_dept {\"id\":2,\"number\":\"D02\",\"enable\":\"1\"}", "row hrtest_dept {\"id\":3,\"number\":\"D09\",\"enable\":\"1\"}",
                "row hrtest_dept {\"id\":4,\"number\":\"D09\",\"enable\":\"1\"}", "entity hrtest_post id:long pdept:basedata=hrtest_dept",
                "table t_hrtest_post hrtest_post fentryid=id", "entity hrtest_person hrtest_post:entry=hrtest_post",
                "cells post.xlsx 人员 0 人员#hrtest_person#A01#T01", "cells post.xlsx 人员 2 |number|name|pdept.number",
                "cells post.xlsx 人员 3 |*编号|*姓名|部门.编码", "cells post.xlsx 人员 4 |P031|吴一|D01", "cells post.xlsx 人员 5 |||D02",
                "cells post.xlsx 人员 6 |P032|吴二|D09");
        assertTrue(importing("new", "post.xlsx").contains("success = 1"));
        // The saved person holds two post entries, D01 then D02, each with a generated id.
        assertTrue(host.run("rows hrtest_person").matches("(?s).*P031, name=吴一, hrtest_post=\\[\\{id=\\d+, pdept=D01}, \\{id=\\d+, pdept=D02}].*"));
        assertTrue(host.run("click btndetails", "downloaded").contains("系统中存在多个编码或名称“D09”的{pdept}"));
    }

    @Test
    void entryRowsFillingDifferentBaseDataFieldsAreSaved() throws ReflectiveOperationException {
        // Each entry row fills a different base-data column, pdept on the first and pdept2 on the
        // second, and the blank column is left out of each saved entry.
        host.run("row hrtest_dept {\"id\":2,\"number\":\"D02\",\"enable\":\"1\"}",
                "entity hrtest_post id:long pdept:basedata=hrtest_dept pdept2:basedata=hrtest_dept", "table t_hrtest_post hrtest_post fentryid=id",
                "entity hrtest_person hrtest_post:entry=hrtest_post", "cells two.xlsx 人员 0 人员#hrtest_person#A01#T01",
                "cells two.xlsx 人员 2 |number|name|pdept.number|pdept2.number", "cells two.xlsx 人员 3 |*编号|*姓名|部门.编码|部门2.编码",
                "cells two.xlsx 人员 4 |P051|郑一|D01|", "cells two.xlsx 人员 5 ||||D02");
        assertTrue(importing("new", "two.xlsx").contains("successall = 1"));
        assertTrue(host.run("rows hrtest_person").matches("(?s).*P051, name=郑一, hrtest_post=\\[\\{id=\\d+, pdept=D01}, \\{id=\\d+, pdept2=D02}].*"));
    }

    @Test
    void aRowOfAnOrgTheUserMayNotViewAndARowWhoseOrgMayNotUseItsBaseDataFailTheOthersAreSaved() throws ReflectiveOperationException {
        // Depts D05 and D06 use control strategy 5, and D05 is usable by orgs 101 and 102 through
        // hrtest_dept_u while D06 is usable by neither; user 1's new role is limited to org 101,
        // so P041 is saved, P042 fails on 二公司's data right and P043 fails on D06's use right.
        host.run("entity bos_org id number:text name:text", "row bos_org {\"id\":101,\"number\":\"O1\",\"name\":\"一公司\"}",
                "row bos_org {\"id\":102,\"number\":\"O2\",\"name\":\"二公司\"}", "entity hrtest_dept ctrlstrategy:text",
                "row hrtest_dept {\"id\":5,\"number\":\"D05\",\"enable\":\"1\",\"ctrlstrategy\":\"5\"}",
                "row hrtest_dept {\"id\":6,\"number\":\"D06\",\"enable\":\"1\",\"ctrlstrategy\":\"5\"}", "row bd_bdctrlstrgy {\"id\":1,\"entity\":\"hrtest_dept\"}",
                "entity hrtest_dept_u id dataid:long useorg:long", "table t_hrtest_dept_u hrtest_dept_u fdataid=dataid fuseorgid=useorg",
                "row hrtest_dept_u {\"id\":1,\"dataid\":5,\"useorg\":101}", "row hrtest_dept_u {\"id\":2,\"dataid\":5,\"useorg\":102}",
                "entity hrtest_person org:basedata=bos_org:mainorg dept:basedata=hrtest_dept:org=org",
                "row perm_userrole {\"id\":2,\"user\":1,\"entity\":\"hrtest_person\",\"permitem\":\"47150e89000000ac\",\"org\":101}",
                "row bos_app {\"id\":5,\"number\":\"hrtest\"}", "app hrtest", "list hrtest_person " + PKG + "MultiEntityImportDataPlugin",
                "cells org.xlsx 人员 0 人员#hrtest_person#A01#T01", "cells org.xlsx 人员 2 |number|name|org.name|dept.number",
                "cells org.xlsx 人员 3 |*编号|*姓名|组织.名称|部门.编码", "cells org.xlsx 人员 4 |P041|甲|一公司|D05", "cells org.xlsx 人员 5 |P042|乙|二公司|D05",
                "cells org.xlsx 人员 6 |P043|丙|一公司|D06");
        assertTrue(importing("new", "org.xlsx").contains("success = 1"));
        String detail = host.run("click btndetails", "downloaded");
        assertTrue(detail.contains("没有“二公司”业务组织的数据权限。; |  | P042") && detail.contains("根据管控策略，没有“D06”编码的基础资料使用权限。; |  | P043"), detail);
    }

    @Test
    void detailsOfACleanImportShowNothing() throws ReflectiveOperationException {
        // When every row succeeds, details shows no error and offers no download.
        assertTrue(importing("new", book("clean.xlsx", "|P021|周一|4100")).contains("successall = 1"));
        String detail = host.run("click btndetails");
        assertFalse(detail.contains("error:") || detail.contains("action download"), detail);
    }

    @Test
    void overrideNewUpdatesByTheUniqueKeyAndRejectsDuplicatesAndOverrideNeedsAnExistingRow() throws ReflectiveOperationException {
        // overridenew updates P001 by its unique number and adds P004, and the second P004 row
        // repeats that key, so it is rejected and the salary stays 8000.
        importing("overridenew", book("both.xlsx", "|P001|张三|5500", "|P004|赵六|8000", "|P004|赵六六|8100"));
        Map<Object, Object> salaries = new java.util.HashMap<>();
        for (var row : BusinessDataServiceHelper.load("hrtest_person", "id", new QFilter[0])) {
            salaries.put(row.getString("number"), row.getBigDecimal("salary").intValue());
        }
        assertEquals(Map.of("P001", 5500, "P004", 8000), salaries);
        // dept is not a column in this sheet, so the update keeps P001's D01.
        assertEquals("D01", BusinessDataServiceHelper.loadSingle(9L, "hrtest_person").getDynamicObject("dept").getString("number"));
        assertTrue(host.run("click btndetails", "downloaded").contains("根据数据替换唯一值字段“number”，Excel中存在多条更新数据。"));
        host.run("close");
        // override only updates, so P099, which has no match, fails.
        importing("override", book("over.xlsx", "|P099|无名|100"));
        assertTrue(host.run("click btndetails", "downloaded").contains("数据更新失败，系统找不到“number=P099”的数据行。"));
    }

    @Test
    void suspendStopsTheImportBeforeItSaves() throws ReflectiveOperationException {
        openStart();
        // A single tick starts the import, and suspend before the next tick stops it with nothing
        // saved, leaving only the first person.
        host.run("upload btnupload " + book("more.xlsx", "|P005|孙七|1"), "click btnok", "control progressbarap ProgressBar", "control title Label",
                "control currentrow Label", "control rowcount Label", "control handlecount Label", "child " + PKG + "MultiEntityImportingPlugin",
                "progress progressbarap");
        assertTrue(host.run("click btnsuspend", "progress progressbarap").contains("success: 导入数据已被终止。"));
        assertEquals(1, BusinessDataServiceHelper.load("hrtest_person", "id", new QFilter[0]).length);
    }

    @Test
    void chosenTemplateIsWrittenWithTheMainSheetThenOnePerAssociatedEntity() throws ReflectiveOperationException {
        openStart();
        // Adds template 0 with only a main template; its name link is refused for editing below.
        host.run("row hrcs_multientityimptmpl {\"id\":0,\"number\":\"ALL\",\"templatetype\":\"IMPT\",\"mainentitytmpl\":11}", "click btndownload",
                "control billlistap BillList hrcs_multientityimptmpl", "child " + PKG + "MultiEntityDlImptTmplPlugin");
        assertTrue(host.run("click btnok").contains("tip: 请选择导入模板"));
        assertTrue(host.run("link 21 name billlistap").contains("shows form hrcs_multientityimptmpl  Modal  pk=21  status=EDIT"));
        assertTrue(host.run("link 0 name billlistap").contains("tip: 不支持编辑"), "the full template is not edited");
        // The property caps how many templates one download may hold; at 0 every download is
        // refused, and clearing it in finally keeps the next tests unaffected.
        System.setProperty("max.download.template.count", "0");
        try {
            assertTrue(host.run("billlist billlistap 21", "click btnok").contains("message: 每次只能下载0个模板。"));
        } finally {
            System.clearProperty("max.download.template.count");
        }
        String written = host.run("billlist billlistap 21", "click btnok", "downloaded");
        // dept becomes number and name columns, row 3 stars the must-input keys, and a sheet for
        // the family template follows the main one.
        assertTrue(written.contains("人员 0: 人员#hrtest_person#A01#T01") && written.contains("人员 2: number | name | salary | dept.number | dept.name"), written);
        assertTrue(written.contains("人员 3: *number | *name | salary | dept.number | dept.name"), written);
        assertTrue(written.contains("家庭成员 0: 家庭成员#hrtest_family#A02"), written);
    }

    @Test
    void uniqueKeysAndUpdatedFieldsComeFromTheTemplateOfEachEntity() {
        // Unique keys come from T01's mainentityuniqueval and entityuniqueval; the selected fields
        // match A01's treeentryentity rows rather than its fields text with dept, an entity
        // outside the template gives an empty string, and an unknown code gives an empty map.
        assertEquals(Map.of("hrtest_person", Set.of("number"), "hrtest_family", Set.of("number")), MultiConfigService.queryMultiConfig("T01"));
        assertEquals("number,name,salary", MultiConfigService.getSelectFieldsByTemplateCode("T01", "hrtest_person"));
        assertEquals("", MultiConfigService.getSelectFieldsByTemplateCode("T01", "hrtest_dept"));
        assertTrue(MultiConfigService.queryMultiConfig("T99").isEmpty());
    }
}
