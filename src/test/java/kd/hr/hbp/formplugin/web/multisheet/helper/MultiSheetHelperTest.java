/*
 * Checks the multi-sheet import helper through a scripted plugin host. Each test sends text
 * commands to one PluginHost to build entities and rows. It then reads either what the host
 * printed or the helper's static results. The first test drives the template command, searches the
 * printed sheet rows, and names the export file from a fixed date and the stored template record.
 * The other two tests call the helper's static methods directly, on plain input or on permission
 * rows the host has stored.
 */
package kd.hr.hbp.formplugin.web.multisheet.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

import host.PluginHost;
import host.Store;

class MultiSheetHelperTest {

    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    /**
     * Autoflush is on and the stream writes into printed, so every line the host prints is in the
     * buffer by the time a test reads it back as UTF-8.
     */
    private final PluginHost host = new PluginHost(new PrintStream(printed, true, StandardCharsets.UTF_8));

    /**
     * Sends each command to the shared host in the order given, so later lines see the entities
     * and rows that earlier ones made.
     */
    private void run(String... lines) throws ReflectiveOperationException {
        for (String line : lines) {
            host.run(line);
        }
    }

    @Test
    void theTemplateHasTheMainSheetThenOneSheetPerAssociatedTemplate() throws ReflectiveOperationException {
        // Main template 11 points at entity 1 (hrtest_staff) and lists the fields number,name.
        // Associated template 12 points at entity 2 (hrtest_family) and has no fields. Multi
        // template 21 takes 11 as its main template and 12 through its entry.
        run("entity hrtest_staff id number:text name:text salary:decimal",
                "entity hrtest_family id relation:text",
                "entity bos_entityobject id number:text",
                "row bos_entityobject {\"id\":1,\"number\":\"hrtest_staff\"}",
                "row bos_entityobject {\"id\":2,\"number\":\"hrtest_family\"}",
                "entity bos_importtemplate id number:text bizobject:basedata=bos_entityobject fields:text",
                "row bos_importtemplate {\"id\":11,\"number\":\"A01\",\"bizobject\":1,\"fields\":\"number,name\"}",
                "row bos_importtemplate {\"id\":12,\"number\":\"A02\",\"bizobject\":2}",
                "entity hrtest_tmplentry assocentitytmpl:basedata=bos_importtemplate",
                "entity hrtest_multitmpl id number:text name:text mainentitytmpl:basedata=bos_importtemplate"
                        + " assocentitytmplentry:entry=hrtest_tmplentry",
                "row hrtest_multitmpl {\"id\":21,\"number\":\"T01\",\"name\":\"Staff Base\",\"mainentitytmpl\":11,"
                        + "\"assocentitytmplentry\":[{\"assocentitytmpl\":12}]}",
                "template hrtest_multitmpl 21");
        String shown = printed.toString(StandardCharsets.UTF_8);
        // Row 0 of the main sheet joins the entity number, the entity, template A01 and multi
        // template T01 with #. The associated sheet's row 0 ends at A02 and has no multi template
        // number.
        assertTrue(shown.contains("hrtest_staff 0: hrtest_staff#hrtest_staff#A01#T01"), shown);
        // Row 2 of the main sheet shows number and name from template 11's fields value, joined by
        // " | ".
        assertTrue(shown.contains("hrtest_staff 2: number | name\n"), shown);
        assertTrue(shown.contains("hrtest_family 0: hrtest_family#hrtest_family#A02\n"), shown);
        // Worked example: the name Staff Base becomes Staff_Base and 2024-03-05 gives 0305, so the
        // expected name joins the prefix, the name and the month-day with underscores.
        assertEquals("数据模板_Staff_Base_0305",
                MultiSheetHelper.getExportFileName(LocalDate.of(2024, 3, 5), Store.current().get("hrtest_multitmpl", 21L)));
    }

    @Test
    void sheetNamesEndWhenOnlyDropDownSheetsAreLeft() {
        // The set is mutable and both calls share it. With the same set the answer turns from
        // false to true, so the first call's effect carries into the second, leaving only the
        // DDM_gender sheet.
        Set<String> names = new HashSet<>(List.of("员工", "家庭", "DDM_gender"));
        assertFalse(MultiSheetHelper.handSheetNames(names, "员工"));
        assertTrue(MultiSheetHelper.handSheetNames(names, "家庭"));
    }

    @Test
    void theBaseDataFilterAddsTheUsersRuleOnlyWhereOneIsGiven() throws ReflectiveOperationException {
        run("entity hrcs_bdpropperm user entity field basedataids",
                "row hrcs_bdpropperm {\"id\":1,\"user\":1,\"entity\":\"hrtest_staff\",\"field\":\"dept\",\"basedataids\":\"3,4\"}");
        // Only the dept field has a permission row, so its basedataids 3,4 become an id in filter
        // added to 1 = 1. The org field has no row and keeps the bare 1 = 1.
        assertEquals("1 = 1 and (id in [3, 4])", MultiSheetHelper.handlePermBaseDataReference("hrtest_staff", "dept").toString());
        assertEquals("1 = 1", MultiSheetHelper.handlePermBaseDataReference("hrtest_staff", "org").toString());
    }
}
