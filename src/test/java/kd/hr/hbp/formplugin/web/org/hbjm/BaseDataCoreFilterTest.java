/*
 * Checks the filters that the controllers registered per entity add to the F7s of hr_jobinfo and
 * to a list's filter column. Position F7s show only row 1, the one with createmode 1 and
 * datastatus 1. The datastatus 0 row joins when showfuture is true or billFormId is
 * homs_positionhis. The createmode 3 row is never shown. Job grade F7s keep to grades of the
 * scheme row with iscurrentversion 1, unless the F7's own filter names the scheme.
 */
package kd.hr.hbp.formplugin.web.org.hbjm;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import host.ScriptHost;
import kd.hr.hbp.formplugin.web.controller.PositionBaseDataF7FastFilter;

/** The core filters that the base data controllers add when an F7 or a list's filter column opens. */
class BaseDataCoreFilterTest {

    private final ScriptHost host = new ScriptHost();

    @Test
    void controllersFilterPositionsAndTheCurrentSchemeVersionInF7sAndFilterColumns() throws ReflectiveOperationException {
        // Grade G2024 points at scheme 1, which is current, and G2020 at scheme 2, which is not.
        // This pair is what tells the current-version filter apart from no filter.
        host.run("row homs_position {\"id\":1,\"name\":\"Now\",\"createmode\":\"1\",\"datastatus\":\"1\"}",
                "row homs_position {\"id\":2,\"name\":\"Future\",\"createmode\":\"1\",\"datastatus\":\"0\"}",
                "row homs_position {\"id\":3,\"name\":\"Made\",\"createmode\":\"3\",\"datastatus\":\"1\"}",
                "row hbjm_jobgradescmhr {\"id\":1,\"iscurrentversion\":\"1\"}",
                "row hbjm_jobgradescmhr {\"id\":2,\"iscurrentversion\":\"0\"}",
                "entity hbjm_jobgradehr name jobgradescm:basedata=hbjm_jobgradescmhr",
                "row hbjm_jobgradehr {\"id\":1,\"name\":\"G2024\",\"jobgradescm\":1}",
                "row hbjm_jobgradehr {\"id\":2,\"name\":\"G2020\",\"jobgradescm\":2}",
                "controller homs_position " + PositionBaseDataF7FastFilter.class.getName(),
                "controller hbjm_jobgradehr " + JobGradeFastFilter.class.getName(),
                "entity hr_jobinfo position:basedata=homs_position jobgrade:basedata=hbjm_jobgradehr",
                "form hr_jobinfo");
        assertEquals("rows: Now", rows(host.run("f7 position")));
        assertEquals("rows: Now, Future", rows(host.run("param showfuture true", "f7 position")));
        assertEquals("rows: Now, Future", rows(host.run("param billFormId homs_positionhis", "f7 position")));
        assertEquals("rows: G2024", rows(host.run("f7 jobgrade")));
        // An explicit scheme condition replaces the current-version filter. Both the dotted form
        // jobgradescm.id and the underscore form jobgradescm_id are recognised, so G2020 comes
        // back even though its scheme is not current.
        assertEquals("rows: G2020", rows(host.run("f7 jobgrade jobgradescm.id = 2")));
        assertEquals("rows: G2020", rows(host.run("f7 jobgrade jobgradescm_id = 2")));
        // Opening the list makes the next filtercolumn command act on a list rather than the form.
        host.run("list hr_jobinfo");
        assertEquals("rows: G2024", rows(host.run("filtercolumn jobgrade.name")), "a list's filter column too");
    }

    /**
     * Keeps the printed output from "rows:" onward. If the marker is absent, indexOf gives -1 and
     * substring throws StringIndexOutOfBoundsException.
     */
    private static String rows(String printed) {
        return printed.substring(printed.indexOf("rows:")).trim();
    }
}
