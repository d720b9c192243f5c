/*
 * Checks how the history list plugin filters a bill whose position field points at versioned data.
 * rowsAfter sends script lines to one host and returns the ids of the rows the list view shows.
 * filterF7 reads the filter a field's F7 lookup would use. The cache line changes later searches,
 * so the order of the asserts is part of the test.
 */
package kd.hr.hbp.formplugin.web.newhismodel;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import host.PluginHost;
import kd.bos.mvc.list.ListView;

class HisCommonListPluginTest {

    private final PluginHost host = new PluginHost(new PrintStream(OutputStream.nullOutputStream()));

    private List<Object> rowsAfter(String... lines) throws ReflectiveOperationException {
        for (String line : lines) {
            host.run(line);
        }
        return ((ListView) host.view()).getRows().stream().map(row -> row.get("id")).collect(Collectors.toList());
    }

    @Test
    void historyFieldFiltersAllVersionsOfTheBusinessObjectUnlessTheF7StyleIsVersionData() throws ReflectiveOperationException {
        // Transfer 11 points at position 1, the old version, and transfer 13 at position 3, the
        // current one. Both positions have boid 3 and number P03.
        rowsAfter("entity hrtest_position number name boid iscurrentversion",
                "row hrtest_position {\"id\":1,\"number\":\"P03\",\"boid\":3,\"iscurrentversion\":\"0\"}",
                "row hrtest_position {\"id\":3,\"number\":\"P03\",\"boid\":3,\"iscurrentversion\":\"1\"}",
                "entity hrtest_transfer position:basedata=hrtest_position",
                "row hrtest_transfer {\"id\":11,\"position\":1}",
                "row hrtest_transfer {\"id\":13,\"position\":3}",
                "list hrtest_transfer " + HisBillCommonListPlugin.class.getName());
        assertEquals("[iscurrentversion = 1]", ((ListView) host.view()).filterF7("position.name").toString());
        // Searching position.id 3 in the filter grid also returns 11, so the id is widened to
        // every version with the same boid.
        assertEquals(List.of(11L, 13L), rowsAfter("filtersearch filtergridview position.id 3"));
        // Both versions share number P03, so a number search matches both transfers without any
        // widening.
        assertEquals(List.of(11L, 13L), rowsAfter("filtersearch filtergridview position.number P03"), "a number filter stays as it is");
        // With position_fromFilterGridView cached as 2 the id stays exact and only 13 matches. The
        // name F7 then loses its current-version filter.
        assertEquals(List.of(13L), rowsAfter("cache position_fromFilterGridView 2", "filtersearch filtergridview position.id 3"));
        assertEquals("[]", ((ListView) host.view()).filterF7("position.name").toString());
        // The scheme filter view still widens the id despite the cached value, so it returns both
        // transfers.
        assertEquals(List.of(11L, 13L), rowsAfter("filtersearch schemefilterview position.id 3"));
    }
}
