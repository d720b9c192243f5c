/*
 * Checks the F7 fast filter that a history-model controller puts on base data lookups. f7Rows
 * sends script lines to one host and opens the F7 for the position field. It takes the filters
 * that list would use, runs them against the stored hrtest_position rows and returns the matching
 * ids joined by commas. The host is a field, so rows and settings from earlier calls in a test
 * stay in place for later ones.
 */
package kd.hr.hbp.formplugin.web.newhismodel;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import host.PluginHost;
import host.Store;
import kd.bos.orm.query.QFilter;

class HisBaseDataF7FastFilterTest {

    private final PluginHost host = new PluginHost(new PrintStream(OutputStream.nullOutputStream()));

    private String f7Rows(String... lines) throws ReflectiveOperationException {
        for (String line : lines) {
            host.run(line);
        }
        // The F7 is shown from the host's current view, so it must follow the form line. toArray
        // turns the filter list into the array the store query takes.
        QFilter[] filters = host.view().showF7("position").getListFilterParameter().getQFilters().toArray(new QFilter[0]);
        return Store.current().query("hrtest_position", filters).stream().map(row -> row.getString("id")).collect(Collectors.joining(","));
    }

    @Test
    void businessFieldsOfferCurrentEffectiveVersionsAndVersionFieldsTheOthers() throws ReflectiveOperationException {
        // There are four versions: 1 is not current with status 2, 2 is not current with status
        // -1, 3 is current with status 1, and 5 is current with status 2.
        host.run("row hrtest_position {\"id\":1,\"iscurrentversion\":\"0\",\"datastatus\":\"2\"}");
        host.run("row hrtest_position {\"id\":2,\"iscurrentversion\":\"0\",\"datastatus\":\"-1\"}");
        host.run("row hrtest_position {\"id\":3,\"iscurrentversion\":\"1\",\"datastatus\":\"1\"}");
        host.run("row hrtest_position {\"id\":5,\"iscurrentversion\":\"1\",\"datastatus\":\"2\"}");
        host.run("controller hrtest_position " + HisBaseDataF7FastFilter.class.getName());
        host.run("entity hrtest_transfer position:basedata=hrtest_position");
        // A plain business field keeps only id 3, the current version with datastatus 1. Id 5 is
        // current but has status 2, so it drops out.
        assertEquals("3", f7Rows("form hrtest_transfer"));
        // With the field shown as a HisModelBasedataEdit with bdversion, only id 1 comes back. The
        // current versions and id 2, with status -1, all drop out.
        assertEquals("1", f7Rows("control position HisModelBasedataEdit bdversion", "form hrtest_transfer"));
        // A caller's list parameter already holds an id filter over the use table's fdataid
        // column.
        kd.bos.list.ListShowParameter calling = new kd.bos.list.ListShowParameter();
        calling.getListFilterParameter().getQFilters().add(new QFilter("id", "in", "t_hrtest_position_u.fdataid"));
        // The F7 keeps that caller filter first but rewrites its property from id to boid.
        assertEquals("boid", host.view().showF7("position", calling).getListFilterParameter().getQFilters().get(0).getProperty());
    }

    @Test
    void aTimeLineEntityUnderAControlStrategyOffersWhatTheOrgMayUseFirstEffectiveByTheDate() throws ReflectiveOperationException {
        // Row 2 is used by the same org as row 1 but has first date 2099-01-01 and datastatus 0.
        // Row 3 is used only by org 2. The bd_bdctrlstrgy row puts the entity under a control
        // strategy, and only id 1 is offered.
        assertEquals("1", f7Rows("entity hrtest_position masterid ctrlstrategy iscurrentversion datastatus firstbsed:date",
                "inherit hrtest_position hbp_linetimeseqtpl",
                "table t_hrtest_position_u hrtest_positionuse fdataid=dataid fuseorgid=useorg",
                "row hrtest_position {\"id\":1,\"masterid\":1,\"ctrlstrategy\":\"5\",\"iscurrentversion\":\"1\",\"datastatus\":\"1\",\"firstbsed\":\"2020-01-01\"}",
                "row hrtest_position {\"id\":2,\"masterid\":9,\"ctrlstrategy\":\"5\",\"iscurrentversion\":\"1\",\"datastatus\":\"0\",\"firstbsed\":\"2099-01-01\"}",
                "row hrtest_position {\"id\":3,\"masterid\":3,\"ctrlstrategy\":\"5\",\"iscurrentversion\":\"1\",\"datastatus\":\"1\",\"firstbsed\":\"2020-01-01\"}",
                "row hrtest_positionuse {\"id\":1,\"dataid\":1,\"useorg\":1}",
                "row hrtest_positionuse {\"id\":2,\"dataid\":2,\"useorg\":1}",
                "row hrtest_positionuse {\"id\":3,\"dataid\":3,\"useorg\":2}",
                "row bd_bdctrlstrgy {\"id\":1,\"entity\":\"hrtest_position\"}",
                "controller hrtest_position " + HisBaseDataF7FastFilter.class.getName(),
                "entity hrtest_transfer position:basedata=hrtest_position",
                "form hrtest_transfer"));
    }
}
