/*
 * Checks four levels of industry base data on a company form. Each level's F7 is filtered by the
 * code in front of the '_' in the name chosen one level above, and changing a level clears the
 * lower levels and enables only the next one. f7Filter returns the filter of the F7 list that the
 * form would show for a field.
 */
package kd.hr.hbp.formplugin.web.basicdata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

import host.FormView;
import host.PluginHost;
import kd.bos.orm.query.QFilter;

class IndustryAttrEditPlugInTest {

    private final PluginHost host = new PluginHost(new PrintStream(OutputStream.nullOutputStream()));

    private void run(String... lines) throws ReflectiveOperationException {
        for (String line : lines) {
            host.run(line);
        }
    }

    private QFilter f7Filter(String field) {
        return host.view().showF7(field).getListFilterParameter().getFilter();
    }

    @Test
    void eachLevelClearsAndEnablesTheNextAndFiltersItsF7ByTheNamePrefix() throws ReflectiveOperationException {
        // The names carry codes before '_': "01", "0101" and "010101"; "Other" has none.
        run("entity bd_industry name",
                "row bd_industry {\"id\":1,\"name\":\"01_Farming\"}",
                "row bd_industry {\"id\":2,\"name\":\"0101_Crops\"}",
                "row bd_industry {\"id\":3,\"name\":\"010101_Grain\"}",
                "row bd_industry {\"id\":4,\"name\":\"Other\"}",
                "entity hr_company firstindustry:basedata=bd_industry secondindustry:basedata=bd_industry"
                        + " thirdindustry:basedata=bd_industry fourthindustry:basedata=bd_industry",
                "form hr_company " + IndustryAttrEditPlugIn.class.getName(),
                "set firstindustry 1", "set secondindustry 2", "set thirdindustry 3");
        FormView view = host.view();
        QFilter filter = f7Filter("thirdindustry");
        assertEquals("name", filter.getProperty());
        assertEquals("like", filter.getCP());
        // The third level takes "0101" from the second level's "0101_Crops" and matches names that
        // start with it.
        assertEquals("0101%", filter.getValue());
        assertEquals("010101%", f7Filter("fourthindustry").getValue());
        // The first level has no level above it, so its F7 is not filtered.
        assertNull(f7Filter("firstindustry"));
        assertTrue(view.getControl("fourthindustry").isEnable());

        // Changing the first level clears levels two and three, enables only level two, and gives
        // no filter, because "Other" has no code.
        run("set firstindustry 4");
        assertNull(view.getModel().getValue("secondindustry"));
        assertNull(view.getModel().getValue("thirdindustry"));
        assertTrue(view.getControl("secondindustry").isEnable());
        assertFalse(view.getControl("thirdindustry").isEnable());
        assertFalse(view.getControl("fourthindustry").isEnable());
        assertNull(f7Filter("secondindustry"), "a name without '_' gives no filter");

        // Clearing the first level disables level two.
        run("set firstindustry null");
        assertFalse(view.getControl("secondindustry").isEnable());
        assertNull(f7Filter("secondindustry"), "an empty level gives no filter");
    }
}
