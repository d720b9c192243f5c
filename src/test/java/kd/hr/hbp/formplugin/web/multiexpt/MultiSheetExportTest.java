/*
 * Replays the multi-sheet export stub script into a fresh ScriptHost for each test, with the
 * person list open and one row selected. The export helper opens the progress form with
 * MultiSheetExportDataTask and ticks it three times, returning what the ticks printed; the written
 * workbook is then read back through the downloaded command. One test switches to user 2, which is
 * why the user is restored after each test.
 */
package kd.hr.hbp.formplugin.web.multiexpt;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.ScriptHost;
import kd.bos.context.RequestContext;

/** The multi-sheet template export: the template picker, then the task through the progress form, as the host drives them. */
class MultiSheetExportTest {
    private ScriptHost host;

    /** A test sets another user; the next tests get back the one before. */
    private final long userBefore = RequestContext.get().getCurrUserId();

    @AfterEach
    void restoreUser() {
        RequestContext.get().setUserId(userBefore);
    }

    @BeforeEach
    void records() throws Exception {
        host = new ScriptHost("stubs/multisheetexport.script");
        // Opens the person list and selects one row before each test; the exported books must hold
        // only Ann's person and family rows.
        host.run("list hrtest_person", "select 1");
    }

    @Test
    void exportsTheChosenTemplatesSheetsWithTheRelatedRows() throws ReflectiveOperationException {
        // The template picker gets the template type, bill form and permission item as shown
        // parameters; ok with nothing picked is refused, a name link opens template 31 for
        // editing, and ok with 31 picked returns its id to the parent.
        host.run("show TemplateType EXPT", "show BillFormId hrtest_person", "show PermissionItemId 4730fc9f000004ae",
                "control billlistap BillList hrcs_multientityimptmpl", "form bos_multisheetselecttemplate " + MultiSheetSelectExportTempPlugin.class.getName());
        assertTrue(host.run("click btnok").contains("error: 请选择模板。"));
        assertTrue(host.run("link 31 name billlistap").contains("shows form hrcs_multientityimptmpl  Modal  pk=31  status=EDIT"));
        assertTrue(host.run("billlist billlistap 31", "click btnok").contains("returned to parent: [31]"));
        // Template 31 exports three rows, one person row and two family rows, which matches total
        // and complete in bos_exportlog.
        String shown = export(31);
        assertTrue(shown.contains("operation log of hrtest_person: 引出数据 - 按引出模板引出，共3条数据"), shown);
        String book = host.run("downloaded");
        assertTrue(book.contains("Person 4: P01 | Ann | Female | 1990-03-07 | 5000.5") && book.contains("Family 4: spouse | Al") && book.contains("Family 5: child | Amy"), book);
        // Rows of unselected records must not appear in any sheet.
        assertFalse(book.contains("Bob") || book.contains("Ben") || book.contains("Cid"), book);
        assertTrue(host.run("rows bos_exportlog").contains("total=3, complete=3"));
    }

    /** The progress form running the task for the template; what its ticks showed. */
    private String export(int templateId) throws ReflectiveOperationException {
        host.run("show entitynumber hrtest_person", "show entityname Person", "show templateId " + templateId,
                "show taskClassName " + MultiSheetExportDataTask.class.getName(), "show EXPORT_LIST_TYPE EXPT",
                "control progressbarap ProgressBar", "control listname Label", "control total Label", "control complete Label",
                "form hrcs_exportdataprogress kd.hr.hbp.formplugin.web.export.ExportDataProgressFormPlugin");
        // After the third tick the task must have written the book that the tests download.
        return host.run("progress progressbarap", "progress progressbarap", "progress progressbarap");
    }

    @Test
    void aTemplateOfTheMainEntityAloneExportsItsRows() throws ReflectiveOperationException {
        // Template 32 has only the main sheet, so one row is counted and no Family sheet is
        // written.
        assertTrue(export(32).contains("共1条数据"));
        String book = host.run("downloaded");
        assertTrue(book.contains("Person 4: P01 | Ann | Female | 1990-03-07 | 5000.5") && !book.contains("Family"), book);
    }

    @Test
    void aSheetLinkedByIdStillGetsItsRowsWhenAnEarlierSheetIsLinkedByIdno() throws ReflectiveOperationException {
        // Adds a card entity and template 13 linked by idno, then template 33 listing the card
        // sheet first and the family sheet, linked by id, second; the family rows must still be
        // found after the idno link.
        host.run("entity hrtest_person idno:text", "entity hrtest_card id idno:text kind:text", "row bos_entityobject {\"id\":3,\"number\":\"hrtest_card\"}",
                "row bos_importtemplate {\"id\":13,\"number\":\"A03\",\"name\":\"Card\",\"bizobject\":3,\"fields\":\"kind\"}",
                "row hrcs_multientityimptmpl {\"id\":33,\"number\":\"T03\",\"templatetype\":\"EXPT\",\"mainentitytmpl\":11,\"assocentitytmplentry\":["
                        + "{\"assocentitytmpl\":13,\"relationleftprop\":\"hrtest_card.idno\",\"relationrightprop\":\"hrtest_person.idno\"},"
                        + "{\"assocentitytmpl\":12,\"relationleftprop\":\"hrtest_family.person\",\"relationrightprop\":\"hrtest_person.id\"}]}");
        export(33);
        String book = host.run("downloaded");
        assertTrue(book.contains("Family 4: spouse | Al") && book.contains("Family 5: child | Amy"), book);
    }

    @Test
    void okWithoutTheExportPermissionIsRefused() throws ReflectiveOperationException {
        // Under user 2, ok on template 31 must fail with the permission error and return nothing
        // to the parent.
        host.run("user 2", "show TemplateType EXPT", "show BillFormId hrtest_person", "show PermissionItemId 4730fc9f000004ae",
                "control billlistap BillList hrcs_multientityimptmpl", "form bos_multisheetselecttemplate " + MultiSheetSelectExportTempPlugin.class.getName());
        String refused = host.run("billlist billlistap 31", "click btnok");
        assertTrue(refused.contains("error: no permission") && !refused.contains("returned to parent"), refused);
    }
}
