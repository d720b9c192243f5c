/*
 * Exercises the batch import plugin and a host subclass of it over workbooks written by script
 * commands or by POI directly. New imports are expected to convert cells by field kind, save good
 * rows and log each failing row with its reason. Override updates stored records matched by key
 * field, override-new also adds the unmatched rows, and entry rows join the bill above them. The
 * failed-rows workbook must keep the template's drop-down lists and title comments. The helpers
 * staff and workbook seed the entities and sheets that most tests share through one host.
 */
package kd.hr.hbp.formplugin.web.imp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.poi.ss.usermodel.Comment;
import org.apache.poi.ss.usermodel.DataValidationHelper;
import org.apache.poi.ss.util.CellAddress;
import org.apache.poi.ss.util.CellRangeAddressList;
import org.apache.poi.xssf.usermodel.XSSFClientAnchor;
import org.apache.poi.xssf.usermodel.XSSFRichTextString;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;

import host.ScriptHost;
import host.StaffImportPlugin;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.plugin.impt.ImportContext;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

class HRBatchImportPluginTest {

    /**
     * JUnit creates a new instance for each test method by default, so each test starts from a
     * fresh host.
     */
    private final ScriptHost host = new ScriptHost();

    /**
     * Seeds departments D01 and D02 plus one stored staff record, E001 with id 9 in department 1.
     * Gender is a combo whose keys 1 and 2 show as 男 and 女, and dept is base data on hrtest_dept.
     */
    private void staff() throws ReflectiveOperationException {
        host.run("entity hrtest_dept id number:text name:text",
                "row hrtest_dept {\"id\":1,\"number\":\"D01\"}",
                "row hrtest_dept {\"id\":2,\"number\":\"D02\"}",
                "entity hrtest_staff id number:text name:text gender:combo=1/男,2/女 salary:decimal startdate:date"
                        + " manager:boolean dept:basedata=hrtest_dept",
                "row hrtest_staff {\"id\":9,\"number\":\"E001\",\"name\":\"张三\",\"gender\":\"1\",\"dept\":1}");
    }

    /**
     * Row 0 holds the sheet marker (name#entity#template), row 2 the field keys and row 3 the
     * titles, where * marks a required column; data rows start at row 4.
     */
    private String workbook(String file, String... rows) throws ReflectiveOperationException {
        host.run("cells " + file + " 员工 0 员工#hrtest_staff#T01",
                "cells " + file + " 员工 2 number|name|gender|salary|startdate|manager|dept.number",
                "cells " + file + " 员工 3 *工号|*姓名|性别|薪资|入职日期|管理者|部门.编码");
        for (int i = 0; i < rows.length; i++) {
            host.run("cells " + file + " 员工 " + (i + 4) + " " + rows[i]);
        }
        return file;
    }

    /**
     * Collectors.toMap throws on a duplicate key, so two stored rows with the same number would
     * fail the lookup rather than hide one another.
     */
    private Map<String, DynamicObject> staffByNumber() {
        return Arrays.stream(BusinessDataServiceHelper.load("hrtest_staff", "id", new QFilter[0]))
                .collect(Collectors.toMap(row -> row.getString("number"), row -> row));
    }

    @Test
    void newRowsAreConvertedAndSavedAndFailedRowsListTheirReasons() throws ReflectiveOperationException {
        staff();
        // Only E002 is valid. E004 names an unknown department, E005 an impossible date and E006 a
        // non-numeric salary.
        String file = workbook("t-new.xlsx", "E002|李四|女|6000|2024-03-01|是|D01", "E004|赵六|男|8000|2024-05-01|否|D99",
                "E005|钱七|女|9000|2024-13-45|否|D01", "E006|孙八|男|12x|2024-06-01|否|D01");
        String shown = host.run("import " + HRBatchImportPlugin.class.getName() + " hrtest_staff new " + file);

        DynamicObject saved = staffByNumber().get("E002");
        // 女 is stored as combo key 2, 是 as TRUE, and the department number resolves to the stored
        // D01 reference.
        assertEquals("2", saved.get("gender"));
        assertEquals(0, new BigDecimal("6000").compareTo(saved.getBigDecimal("salary")));
        assertEquals(Boolean.TRUE, saved.get("manager"));
        assertEquals("D01", saved.getDynamicObject("dept").get("number"));
        // The seeded E001 plus the saved E002 gives 2 records; none of the three failing rows is
        // saved.
        assertEquals(2, staffByNumber().size());
        assertTrue(shown.contains("log: total 4, failed 3"), shown);
        // Each failure line names the sheet and a row number, then the reason, then the row's
        // number cell after a bar.
        assertTrue(shown.contains("员工 3: 查询关联引用基础资料不存在{dept}: | E004"), shown);
        assertTrue(shown.contains("员工 4: 日期转换错误，无效值为：2024-13-45 | E005"), shown);
        assertTrue(shown.contains("员工 5: 数值字段 salary格式异常：12x | E006"), shown);
    }

    @Test
    void overrideMatchesTheKeyFieldAndOverrideNewAddsTheUnmatchedRows() throws ReflectiveOperationException {
        staff();
        String over = workbook("t-over.xlsx", "E001|张三|男|5500||否|D02", "E009|无名|男|1000||否|D01");
        // Under StaffImportPlugin's override, E001 matches the stored record while E009 has no
        // match and is reported as a missing query result on [number].
        String shown = host.run("import " + StaffImportPlugin.class.getName() + " hrtest_staff override " + over);
        assertTrue(shown.contains("row 5: [查询结果不存在:[number]]"), shown);
        DynamicObject e001 = staffByNumber().get("E001");
        // The matched record keeps id 9 and takes the sheet's department; the unmatched row is not
        // added, so the count stays 1.
        assertEquals(9L, e001.getLong("id"));
        assertEquals("张三", e001.get("name"));
        assertEquals("D02", e001.getDynamicObject("dept").get("number"));
        assertEquals(1, staffByNumber().size());

        // Override-new on the same file also adds E009, still updating E001 in place under id 9.
        host.run("import " + StaffImportPlugin.class.getName() + " hrtest_staff overridenew " + over);
        assertEquals(2, staffByNumber().size());
        assertEquals(9L, staffByNumber().get("E001").getLong("id"));
    }

    @Test
    void overrideKeepsTheStoredRecordsCreationDateAndCreator() throws ReflectiveOperationException {
        // The sheet has no createtime or creator columns, while the stored record has both set,
        // with creator pointing at user u7.
        String shown = host.run("entity bos_user id number:text", "row bos_user {\"id\":1,\"number\":\"admin\"}",
                "row bos_user {\"id\":7,\"number\":\"u7\"}",
                "entity hrtest_staff id number:text name:text createtime:createdate creator:creator=bos_user",
                "row hrtest_staff {\"id\":9,\"number\":\"E001\",\"name\":\"张三\",\"createtime\":\"2020-01-02\",\"creator\":7}",
                "cells t-create.xlsx 员工 0 员工#hrtest_staff#T01", "cells t-create.xlsx 员工 2 number|name",
                "cells t-create.xlsx 员工 3 *工号|*姓名", "cells t-create.xlsx 员工 4 E001|张叁",
                "import " + StaffImportPlugin.class.getName() + " hrtest_staff override t-create.xlsx", "rows hrtest_staff");
        // Only the name changes; the stored creation date and creator survive the override.
        assertTrue(shown.contains("{id=9, number=E001, name=张叁, createtime=2020-01-02, creator=u7}"), shown);
    }

    @Test
    void overrideWithoutKeyFieldsFailsTheWholeBatch() throws ReflectiveOperationException {
        staff();
        String file = workbook("t-nokey.xlsx", "E001|张三|男|5500||否|D02");
        // The plain plugin in override mode fails the whole batch with a template check error, so
        // E001 keeps its empty salary.
        String shown = host.run("import " + HRBatchImportPlugin.class.getName() + " hrtest_staff override " + file);
        assertTrue(shown.contains("row 4: [模板数据校验异常]"), shown);
        assertEquals(null, staffByNumber().get("E001").get("salary"));
    }

    @Test
    void entryRowsContinueTheBillAboveAndASavedBillStaysOutOfTheFailedRows() throws ReflectiveOperationException {
        // Row 5 has blank bill cells, so it continues R01 as a second education entry. R02's
        // degree 博士 is not a combo item.
        String shown = host.run("entity hrtest_edu school:text degree:combo=1/本科,2/硕士",
                "entity hrtest_resume id number:text name:text edu:entry=hrtest_edu",
                "cells t-resume.xlsx 履历 0 履历#hrtest_resume#T02",
                "cells t-resume.xlsx 履历 2 number|name|school|degree",
                "cells t-resume.xlsx 履历 3 *编号|姓名|学校|学历",
                "cells t-resume.xlsx 履历 4 R01|张三|一中|本科",
                "cells t-resume.xlsx 履历 5 ||二中|硕士",
                "cells t-resume.xlsx 履历 6 R02|李四|三中|博士",
                "import " + HRBatchImportPlugin.class.getName() + " hrtest_resume new t-resume.xlsx",
                "rows hrtest_resume");
        // Both entries land under R01 with their combo keys and generated ids.
        assertTrue(shown.matches("(?s).*edu=\\[\\{school=一中, degree=1, id=\\d+}, \\{school=二中, degree=2, id=\\d+}].*"), shown);
        assertTrue(shown.contains("履历 3: degree匹配不到下拉选项：博士 | R02"), shown);
        // R01 was saved, so it must not appear among the failed rows even though R02 on the same
        // sheet failed.
        assertTrue(!shown.contains("| R01"), shown);
    }

    @Test
    void theFailedRowsWorkbookKeepsTheTemplatesDropDownListsAndTitleComments() throws Exception {
        staff();
        // The workbook is written straight into the file service root so that the import context
        // can find it by name.
        Path file = Files.createDirectories(FileServiceFactory.root()).resolve("t-lists.xlsx");
        try (XSSFWorkbook book = new XSSFWorkbook(); OutputStream out = Files.newOutputStream(file)) {
            XSSFSheet sheet = book.createSheet("员工");
            sheet.createRow(0).createCell(0).setCellValue("员工#hrtest_staff#T01");
            sheet.createRow(1).createCell(0).setCellValue("说明");
            String[][] rows = {{"number", "name", "gender"}, {"*工号", "*姓名", "性别"}, {"E002", "李四", "未知"}};
            for (int i = 0; i < rows.length; i++) {
                XSSFRow row = sheet.createRow(i + 2);
                for (int col = 0; col < 3; col++) {
                    row.createCell(col).setCellValue(rows[i][col]);
                }
            }
            DataValidationHelper helper = sheet.getDataValidationHelper();
            // The drop-down covers C5:C21, the gender column on rows 4 to 20 counted from zero.
            sheet.addValidationData(helper.createValidation(helper.createExplicitListConstraint(new String[]{"男", "女"}),
                    new CellRangeAddressList(4, 20, 2, 2)));
            // The comment hangs on the gender title cell, C4.
            Comment comment = sheet.createDrawingPatriarch().createCellComment(new XSSFClientAnchor(0, 0, 0, 0, 2, 3, 4, 5));
            comment.setString(new XSSFRichTextString("男或女"));
            sheet.getRow(3).getCell(2).setCellComment(comment);
            book.write(out);
        }
        // The plugin runs directly on an ImportContext here, with the import type set in its
        // options, instead of going through the script host.
        ImportContext ctx = new ImportContext("hrtest_staff", List.of("t-lists.xlsx"));
        ctx.getOption().put("importtype", "new");
        HRBatchImportPlugin plugin = new HRBatchImportPlugin();
        plugin.setContext(ctx);
        plugin.run();

        try (XSSFWorkbook failed = new XSSFWorkbook(Files.newInputStream(Path.of(ctx.getLogger("t-lists.xlsx").getErrFile())))) {
            XSSFSheet sheet = failed.getSheet("员工");
            // The failed-rows workbook inserts a reason column at A, so the marker moves to B, the
            // validation to D5:D21 and the title comment to D4.
            assertEquals("员工#hrtest_staff#T01", sheet.getRow(0).getCell(1).getStringCellValue());
            assertTrue(sheet.getRow(4).getCell(0).getStringCellValue().contains("匹配不到下拉选项：未知"));
            assertEquals("D5:D21", sheet.getDataValidations().get(0).getRegions().getCellRangeAddress(0).formatAsString());
            assertEquals("男或女", sheet.getCellComment(new CellAddress(3, 3)).getString().getString());
        }
    }
}
