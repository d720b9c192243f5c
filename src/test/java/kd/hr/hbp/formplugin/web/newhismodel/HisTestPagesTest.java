/*
 * Runs two history-model form plugins through PluginHost and checks the messages their views
 * collect. Every test calls run once. run first loads three versions of business object 100, then
 * runs the test's own lines in order. The versions have consecutive date ranges: 2020-01-01 to
 * 2023-12-31, 2024-01-01 to 2027-12-31 and 2028-01-01 to 2999-12-31, with events 0, 11 and 12. The
 * first test revokes events and checks the stored rows afterwards. The second test checks the
 * version split that a save previews.
 */
package kd.hr.hbp.formplugin.web.newhismodel;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.List;

import org.junit.jupiter.api.Test;

import host.PluginHost;
import host.Store;

class HisTestPagesTest {

    /**
     * Printed output goes to a null stream, so the tests depend only on the view's messages and
     * the store.
     */
    private final PluginHost host = new PluginHost(new PrintStream(OutputStream.nullOutputStream()));

    /**
     * The seed rows go in before the test's lines, so each line acts on the three versions. The
     * result is the message list of whatever view is current after the last line.
     */
    private List<String> run(String... lines) throws ReflectiveOperationException {
        host.run("row hrtest_position {\"id\":1,\"boid\":100,\"bsed\":\"2020-01-01\",\"bsled\":\"2023-12-31\",\"datastatus\":\"2\",\"event\":0,\"iscurrentversion\":false}");
        host.run("row hrtest_position {\"id\":2,\"boid\":100,\"bsed\":\"2024-01-01\",\"bsled\":\"2027-12-31\",\"datastatus\":\"1\",\"event\":11,\"iscurrentversion\":false}");
        host.run("row hrtest_position {\"id\":3,\"boid\":100,\"bsed\":\"2028-01-01\",\"bsled\":\"2999-12-31\",\"datastatus\":\"0\",\"event\":12,\"iscurrentversion\":false}");
        for (String line : lines) {
            host.run(line);
        }
        return host.view().getMessages();
    }

    @Test
    void laterEventsBlockTheRevokeUntilTheyAreRevokedThemselves() throws ReflectiveOperationException {
        // Order matters here. getevent reports the later event 12. Revoking 11 then fails because
        // 12 follows it. Revoking 12 and then 11 both succeed. That gives four messages in this
        // order.
        List<String> messages = run("entity hrtest_getevent entryentity:entry=hrtest_getevent_entry",
                "form hrtest_getevent " + HisTestGetEventEdit.class.getName(),
                "set entitynumber hrtest_position", "set eventid \"11\"", "entry entryentity {\"inputboid\":\"100\"}",
                "op getevent", "op revokeall", "set eventid \"12\"", "op revokeall", "set eventid \"11\"", "op revokeall");
        // The literal is replaced by the local-time millis of 2028-01-01, so the expected tip
        // matches whatever the JVM time zone is.
        assertEquals(List.of("tip: [{\"boId\":100,\"bsed\":1830297600000,\"eventId\":12}]".replace("1830297600000",
                        String.valueOf(java.sql.Date.valueOf("2028-01-01").getTime())),
                "error: 事件存在后续事件，不能撤销。", "success: 撤销成功了", "success: 撤销成功了"), messages);
        // Once both events are revoked, the first version's end date stretches back to 2999-12-31
        // and the second version's datastatus reads -2.
        assertEquals("2999-12-31", String.valueOf(Store.current().get("hrtest_position", 1).getDate("bsled")));
        assertEquals("-2", Store.current().get("hrtest_position", 2).get("datastatus"));
    }

    @Test
    void savePreviewSplitsTheVersionItFallsIntoAndNeedsAnEffectiveDate() throws ReflectiveOperationException {
        // The first save has only boid set, so it stops at the missing-date tip. The second save's
        // range, 2022-01-01 to 2022-06-30, falls inside version 1 (2020-01-01 to 2023-12-31). The
        // preview splits version 1 into three parts: an updated head 2020-01-01 to 2021-12-31, the
        // new V0004, and a new unversioned tail 2022-07-01 to 2023-12-31. Nothing is deleted.
        List<String> messages = run("form hrtest_position " + HisTestCalcHisVersionDemoEdit.class.getName(),
                "set boid 100", "op save", "set bsed 2022-01-01", "set bsled 2022-06-30", "op save");
        assertEquals("tip: 生效日期不能为空。", messages.get(0));
        assertEquals("tip: {\"new\":\" version: null; data status : invalid; start date : 2022-07-01; end date: 2023-12-31;"
                + "   version: V0004; data status : invalid; start date : 2022-01-01; end date: 2022-06-30;  \","
                + "\"update\":\" version: null; data status : invalid; start date : 2020-01-01; end date: 2021-12-31;  \","
                + "\"delete\":\"null\"}", messages.get(1));
    }
}
