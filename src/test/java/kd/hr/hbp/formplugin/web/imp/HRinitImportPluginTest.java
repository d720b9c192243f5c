/*
 * Runs HRinitImportPlugin twice over one sheet with a batch id placed in the hbp app cache
 * beforehand. The first import is expected to stamp every row with that id. The second import is
 * expected to override the same two records without the cached id.
 */
package kd.hr.hbp.formplugin.web.imp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.OutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

import host.PluginHost;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

class HRinitImportPluginTest {

    /**
     * The host's printed output is discarded; these tests read only stored rows.
     */
    private final PluginHost host = new PluginHost(new PrintStream(OutputStream.nullOutputStream()));

    private void run(String... lines) throws ReflectiveOperationException {
        for (String line : lines) {
            host.run(line);
        }
    }

    private DynamicObject[] rows() {
        return BusinessDataServiceHelper.load("hrtest_init", "id", new QFilter[0]);
    }

    @Test
    void everyRowGetsTheCachedBatchIdOnceAndAnotherImportOverridesTheSameRecords() throws ReflectiveOperationException {
        // Column 0 is left blank in the key row and in the data rows, so the fields start at
        // column 1.
        run("entity hrtest_init id number:text name:text batchid:text",
                "cells t-init.xlsx 人员 0 人员#hrtest_init",
                "cells t-init.xlsx 人员 2 |number|name",
                "cells t-init.xlsx 人员 4 |E001|张三",
                "cells t-init.xlsx 人员 5 |E002|李四",
                "appcache hbp session1hrtest_init B01",
                "import " + HRinitImportPlugin.class.getName() + " hrtest_init - t-init.xlsx");
        assertEquals(2, rows().length);
        assertEquals("B01", rows()[0].get("batchid"));
        assertEquals("B01", rows()[1].get("batchid"));

        // Still 2 rows means the records were overridden, not added, and the empty batchid shows
        // the cached id was applied only once.
        run("import " + HRinitImportPlugin.class.getName() + " hrtest_init - t-init.xlsx");
        assertEquals(2, rows().length);
        assertNull(rows()[0].get("batchid"));
    }
}
