/*
 * Checks that KsqlListDataProvider pages the same rows whether it queries with FULLSQL or PKSQL.
 * The rows are filtered by the list's own filter and by any join conditions in the KsqlConfig.
 */
package kd.hr.hbp.business.service.query.ksql;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.list.QueryBuilder;
import kd.bos.orm.query.QFilter;

class KsqlListDataProviderTest {

    /**
     * Builds five persons, of whom only id 2 has status B. The list excludes id 5 and sorts by id
     * descending, then reads a page of limit rows from start and returns the names.
     */
    private List<Object> page(String queryType, KsqlConfig config, int start, int limit) {
        Store store = new Store();
        for (long id = 1; id <= 5; id++) {
            DynamicObject row = new DynamicObject(store.type("hrpi_person"));
            row.set("id", id);
            row.set("name", "P" + id);
            row.set("status", id == 2 ? "B" : "C");
            store.put(row);
        }
        KsqlListDataProvider provider = new KsqlListDataProvider(null, config, queryType, false, true);
        provider.setQueryBuilder(new QueryBuilder(store.queryType("q_person", "hrpi_person"),
                new QFilter[] {new QFilter("id", "!=", 5L)}, "id desc"));
        return provider.getData(start, limit).stream().map(row -> row.get("name")).collect(Collectors.toList());
    }

    @Test
    void joinConditionsNarrowTheRowsAndBothQueryTypesGiveTheSamePage() {
        KsqlConfig config = new KsqlConfig();
        config.setJoinOnRelationMap(Map.of("hrpi_status", List.of(new QFilter("status", "=", "C"))));
        // The order gives 4, 3, 2, 1, and the status C join removes 2, leaving 4, 3, 1. Starting
        // at offset 1 with two rows gives P3 then P1.
        assertEquals(List.of("P3", "P1"), page("FULLSQL", config, 1, 2));
        assertEquals(List.of("P3", "P1"), page("PKSQL", config, 1, 2));
        // Without a join the rows are 4, 3, 2, 1, and the first two are P4 and P3.
        assertEquals(List.of("P4", "P3"), page("PKSQL", new KsqlConfig(), 0, 2), "no join: the list's conditions only");
    }
}
