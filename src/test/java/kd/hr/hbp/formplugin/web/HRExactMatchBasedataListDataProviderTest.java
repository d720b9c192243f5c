/*
 * Drives the host through a base data list of five skills with an exact-match list data provider.
 * It checks that rows whose name or number equals the search text come first, the other matches
 * follow in the list's own order, and paging is applied after that reordering. The ids helper runs
 * script lines on the one shared host and reads the ids of the current list view's rows, so each
 * call builds on the state left by the calls before it.
 */
package kd.hr.hbp.formplugin.web;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import host.PluginHost;
import kd.bos.mvc.list.ListView;

/** Exact-match-first search in a base data list, with exact matching on (the example's provider) and off. */
class HRExactMatchBasedataListDataProviderTest {

    private final PluginHost host = new PluginHost(new PrintStream(OutputStream.nullOutputStream()));

    private List<Object> ids(String... lines) throws ReflectiveOperationException {
        for (String line : lines) {
            host.run(line);
        }
        // The ids are read after all the lines have run, so only the last list, search or page
        // shown counts.
        return ((ListView) host.view()).getRows().stream().map(row -> row.get("id")).collect(Collectors.toList());
    }

    @Test
    void exactNameOrNumberComesFirstThenTheListOrderThenThePage() throws ReflectiveOperationException {
        // Sorted by number descending, the order is Sales, S05, S03, S02, S01, because a lowercase
        // letter sorts after a digit.
        ids("row hbss_skill {\"id\":1,\"number\":\"S01\",\"name\":\"Pre-sales\"}",
                "row hbss_skill {\"id\":2,\"number\":\"S02\",\"name\":\"Sales\"}",
                "row hbss_skill {\"id\":3,\"number\":\"S03\",\"name\":\"Sales support\"}",
                "row hbss_skill {\"id\":4,\"number\":\"Sales\",\"name\":\"Field sales\"}",
                "row hbss_skill {\"id\":5,\"number\":\"S05\",\"name\":\"Accounting\",\"remark\":\"Sales\"}",
                "provider host.ExactMatchListDataProvider", "list hbss_skill", "order number desc");
        // Row 4 (number "Sales") and row 2 (name "Sales") equal the text and lead; rows 3 and 1
        // only contain it and keep the number-descending order; row 5 matches neither field.
        assertEquals(List.of(4L, 2L, 3L, 1L), ids("search number,name Sales"));
        // With a page size of 2, page 2 is the third and fourth rows of [4, 2, 3, 1].
        assertEquals(List.of(3L, 1L), ids("page 2 2"));
        assertEquals(List.of(5L), ids("search remark Sales"), "a search off name and number is the plain query");
        // The list is reopened with no provider line, so rows 4, 3, 2 and 1 keep plain
        // number-descending order.
        assertEquals(List.of(4L, 3L, 2L, 1L), ids("list hbss_skill", "order number desc", "search number,name Sales"),
                "without exact matching the list's order stays");
    }
}
