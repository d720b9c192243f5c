/*
 * Runs the whole background task script and checks that the ended task t1 is confirmed as
 * COMPLETED and the overdue t2 as TIMEOUT, while the running t3 is left unconfirmed, with a
 * success message, an error and a tip shown in that order.
 */
package kd.hr.hbp.formplugin.web.bgtask;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

import host.PluginHost;
import host.Store;

class AbstractBizTaskClickTest {

    @Test
    void endedTaskIsConfirmedWithItsStatusOverdueOneAsTimeoutRunningOneOnlyTold() throws Exception {
        PluginHost host = new PluginHost(new PrintStream(OutputStream.nullOutputStream()));
        for (String line : Files.readAllLines(Path.of("stubs/bgtask.script"))) {
            host.run(line);
        }
        assertEquals("COMPLETED", Store.current().get("sch_task", "t1").get("confirmed"));
        assertEquals("TIMEOUT", Store.current().get("sch_task", "t2").get("confirmed"));
        assertNull(Store.current().get("sch_task", "t3").get("confirmed"));
        assertEquals(List.of("success: import finished: COMPLETED", "error: import timed out", "tip: import still running"),
                host.view().getMessages());
    }
}
