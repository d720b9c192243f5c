/*
 * Opens a report form and then the org tree option form with AdminOrgTreeList. It checks that
 * includesub starts from the includesub parameter, and that a change is written to the page cache
 * of the report opened before it.
 */
package kd.hr.hbp.formplugin.web.report;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.OutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

import host.FormView;
import host.PluginHost;

class AdminOrgTreeListTest {

    private final PluginHost host = new PluginHost(new PrintStream(OutputStream.nullOutputStream()));

    private FormView run(String... lines) throws ReflectiveOperationException {
        for (String line : lines) {
            host.run(line);
        }
        return host.view();
    }

    @Test
    void includeSubStartsFromItsParameterAndReachesTheParentCache() throws ReflectiveOperationException {
        FormView report = run("form hrrpt_report");
        // The param line applies to this form command only. The later open without it starts
        // unchecked, as the last assertion requires.
        FormView option = run("param includesub true", "form hrrpt_orgtreeoption " + AdminOrgTreeList.class.getName());
        assertEquals(Boolean.TRUE, option.getModel().getValue("includesub"));
        run("set includesub false");
        // The report view was kept from the first run. Its cache holds the unchecked value as the
        // string "false".
        assertEquals("false", report.getPageCache().get("includesub"));
        FormView unchecked = run("form hrrpt_orgtreeoption " + AdminOrgTreeList.class.getName());
        assertEquals(Boolean.FALSE, unchecked.getModel().getValue("includesub"), "no parameter starts unchecked");
    }
}
