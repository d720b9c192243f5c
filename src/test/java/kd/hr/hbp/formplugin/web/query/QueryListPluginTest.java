/*
 * Drives multi-entity query lists through PluginHost over three hrpi_person rows.
 * hbp_entityreleaseinfo rows decide which data provider each query entity's list gets. The first
 * test checks provider choice, custom selected fields, paging without select-all, and export
 * parameters. The second checks that an F7 query list takes names and numbers from the data on
 * first selection and from its page cache afterwards.
 */
package kd.hr.hbp.formplugin.web.query;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import host.PluginHost;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.mvc.list.ListView;
import kd.hr.hbp.business.service.query.es.EsListDataProvider;
import kd.hr.hbp.business.service.query.ksql.KsqlListDataProvider;

/** Multi-entity query lists, driven as the host drives a list. */
class QueryListPluginTest {

    private final PluginHost host = new PluginHost(new PrintStream(OutputStream.nullOutputStream()));

    /**
     * The cast assumes the last line left a list view current. After a form command it throws
     * ClassCastException.
     */
    private ListView run(String... lines) throws ReflectiveOperationException {
        for (String line : lines) {
            host.run(line);
        }
        return (ListView) host.view();
    }

    /**
     * q_ksql is released as KSQL with IDQUERY and q_es as ES. q_none has no release row. All three
     * query entities are over hrpi_person, and the given lines run after this setup.
     */
    private ListView persons(String... lines) throws ReflectiveOperationException {
        run("row hrpi_person {\"id\":1,\"number\":\"E001\",\"name\":\"Li\"}",
                "row hrpi_person {\"id\":2,\"number\":\"E002\",\"name\":\"Han\"}",
                "row hrpi_person {\"id\":3,\"number\":\"E003\",\"name\":\"Wang\"}",
                "row hbp_entityreleaseinfo {\"id\":1,\"entitynumber\":\"q_ksql\",\"datasourcetype\":\"KSQL\",\"ksqlquerytype\":\"IDQUERY\"}",
                "row hbp_entityreleaseinfo {\"id\":2,\"entitynumber\":\"q_es\",\"datasourcetype\":\"ES\"}",
                "queryentity q_ksql hrpi_person", "queryentity q_es hrpi_person", "queryentity q_none hrpi_person");
        return run(lines);
    }

    private static List<Object> names(ListView list) {
        return list.getRows().stream().map(row -> row.get("name")).collect(Collectors.toList());
    }

    @Test
    void releaseInfoPicksTheProviderAndTheListPagesWithoutSelectAll() throws ReflectiveOperationException {
        // With MultEntity_CustomSelectedFields set to name, rows carry only id and name. The page
        // command yields Han and Wang, persons 2 and 3.
        ListView list = persons("param MultEntity_CustomSelectedFields name", "list q_ksql " + QueryListPlugin.class.getName(), "page 1 2");
        assertEquals(KsqlListDataProvider.class, list.getDataProvider().getClass());
        assertEquals(List.of("Han", "Wang"), names(list));
        assertEquals(List.of("id", "name"), List.copyOf(list.getRows().get(0).getDataEntityType().getProperties().stream()
                .map(property -> property.getName()).collect(Collectors.toList())), "custom selected fields");
        // The plugin's metadata for billlistap turns on page changing and suppresses selecting all
        // rows.
        assertEquals(Map.of("enabledChangePage", true, "suppressSelectAllRows", true), list.getControlMetadata().get("billlistap"));
        // Exporting passes the byList parameter to the operation.
        run("op exportlist");
        assertEquals(Map.of("byList", true), list.getLastOperate().getParameter());
        assertEquals(EsListDataProvider.class, run("list q_es " + QueryListPlugin.class.getName()).getDataProvider().getClass());
        // assertSame on the class means q_none gets the base ListDataProvider itself, not a
        // subclass.
        assertSame(ListDataProvider.class, run("list q_none " + QueryListPlugin.class.getName()).getDataProvider().getClass());
    }

    @Test
    void f7QueryListFillsNameAndNumberFromTheDataThenFromThePageCache() throws ReflectiveOperationException {
        // Both selected rows get name and number from the mapped fields of the person data.
        ListView list = persons("queryentity q_f7 hrpi_person name=name number=number",
                "list q_f7 " + QueryF7SelectRowResetListPlugin.class.getName(), "select 1 3");
        assertEquals("E001 Li, E003 Wang", selected(list));
        // Person 1 is renamed in the store and selected again. The name still reads Li because the
        // page cache filled on the first selection answers before the data.
        run("row hrpi_person {\"id\":1,\"number\":\"E001\",\"name\":\"Renamed\"}", "select 1");
        assertEquals("E001 Li", selected(list), "the page cache answers a row loaded before");
    }

    /**
     * Formats each selected row as number then name, joined by comma and space.
     */
    private static String selected(ListView list) {
        return list.getSelectedRows().stream().map(row -> row.getNumber() + " " + row.getName()).collect(Collectors.joining(", "));
    }
}
