/*
 * Replays the log-detail stub script through a PluginHost up to the line that opens the form. The
 * tests then click rows and toggle onlychanged, reading the tree entry grid back as
 * property|status|bv|av|next strings along with its cell fore colours. Both helpers read the live
 * view, so each assertion sees the state left by the command before it. The first test also opens
 * a second log record built from an inline JSON modify content, to check how entry flags set row
 * status.
 */
package kd.hr.hbp.formplugin.web.log;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import host.PluginHost;
import kd.bos.context.RequestContext;
import kd.bos.form.control.EntryGrid;

class HRLogDetailPluginTest {

    /**
     * Output goes to a null stream, so the tests read state only from the view, never from printed
     * text.
     */
    private final PluginHost host = new PluginHost(new PrintStream(OutputStream.nullOutputStream()));

    /** The script sets the current user; the next tests get back the one before. */
    private final long userBefore = RequestContext.get().getCurrUserId();

    @AfterEach
    void restoreUser() {
        RequestContext.get().setUserId(userBefore);
    }

    /**
     * Flattens each treeentryentity row into one string; an absent cell prints as null, and next
     * holds > on rows that open a deeper level.
     */
    private List<String> grid() {
        return host.view().getModel().getEntryEntity("treeentryentity").stream()
                .map(row -> row.get("property") + "|" + row.get("status") + "|" + row.get("bv") + "|" + row.get("av") + "|" + row.get("next"))
                .collect(Collectors.toList());
    }

    /**
     * Fore colours of the grid's cell styles in order; the tests pair #55A0F5 with modified rows,
     * #26B175 with added rows and #E1453E with deleted rows.
     */
    private List<String> colours() {
        return ((EntryGrid) host.view().getControl("treeentryentity")).getCellStyles().stream()
                .map(style -> style.getForeColor()).collect(Collectors.toList());
    }

    @Test
    void logRecordShowsChangedFieldsInTheUsersFormatAndZoneAndDrillsIntoEntries() throws Exception {
        // Runs lines up to and including the first form command; lines after it are not run here.
        for (String line : Files.readAllLines(Path.of("stubs/logdetail.script"))) {
            host.run(line);
            if (line.startsWith("form ")) {
                break;
            }
        }
        // The Onboard time is expected in Asia/Tokyo: 2024-03-01 08:00:00, parsed in the JVM's
        // default zone, is formatted in Tokyo, and the after value is the same time one day later.
        SimpleDateFormat tokyo = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        tokyo.setTimeZone(TimeZone.getTimeZone("Asia/Tokyo"));
        String onboard = tokyo.format(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse("2024-03-01 08:00:00"));
        String modified = "● 修改";
        // ID card shows the same masked text on both sides, and Education is a sub-entry row with
        // no values and > to drill in.
        assertEquals(List.of("Salary|" + modified + "|1000|1200|null", "Birthday|" + modified + "|1990-01-01|1990-02-01|null",
                "Onboard|" + modified + "|" + onboard + "|" + onboard.replace("03-01", "03-02") + "|null",
                "ID card|" + modified + "|1234****|1234****|null", "Education|" + modified + "|null|null|>"), grid());
        // Turning onlychanged on and then off brings back unchanged fields, so Name now heads the
        // grid.
        host.run("set onlychanged true");
        host.run("set onlychanged false");
        assertEquals("Name|" + modified + "|Ann|Ann|null", grid().get(0));
        // With all fields shown, row 5 is Education, which opens its entry rows.
        host.run("rowclick treeentryentity 5");
        assertEquals(List.of("Education.1|" + modified + "|null|null|>", "Education.2|● 新增|null|null|>"), grid());
        assertEquals(List.of("#55A0F5", "#26B175"), colours());
        // Row 0 opens Education.1, and its row 1 opens the Award entries; the subentryentity
        // breadcrumb then reads Award.
        host.run("rowclick treeentryentity 0");
        host.run("rowclick treeentryentity 1");
        assertEquals(List.of("Award.7|" + modified + "|null|null|>", "Award.8|● 删除|null|null|>"), grid());
        assertEquals("{text=Award}", host.view().getControlMetadata().get("subentryentity").toString());
        // Row 1 is now the deleted Award.8, whose only field, Title, has an old value and an empty
        // after value.
        host.run("rowclick treeentryentity 1");
        assertEquals(List.of("Title|● 删除|Old||null"), grid());
        assertEquals(List.of("#E1453E"), colours());
        // Going back to the bill level rebuilds the top grid of five changed fields.
        host.run("click bill");
        assertEquals(5, grid().size());
        assertEquals("Salary|" + modified + "|1000|1200|null", grid().get(0), "plug-ins made anew carry no status over");
        // an entry row without a flag after a flagged one is modified
        String content = "{'eduentry':[{'c':'Education.4','f':'-'},{'c':'Education.6','role':{'c':'Role','o':'Mate','n':'Captain'},'skills':[{'c':'Skill.41','f':'+'}],'certs':[{'c':'Cert.31'}]}]}".replace('\'', '"');
        // Stores the record as row 2 of hbss_logview, then opens a fresh log-detail form on pkId
        // 2.
        host.run("row hbss_logview " + JSON.toJSONString(Map.of("id", 2, "bizobj", "hrtest_emp", "modifycontent", content)));
        host.run("param pkId 2L");
        host.run("control treeentryentity TreeEntryGrid");
        host.run("form hbp_logdetail kd.hr.hbp.formplugin.web.log.HRLogDetailPlugin");
        host.run("rowclick treeentryentity 0");
        assertEquals(List.of("Education.4|● 删除|null|null|>", "Education.6|" + modified + "|null|null|>"), grid());
        // rebuilt by the box, a plain field after a flagged sub-entry keeps its row's status
        host.run("rowclick treeentryentity 1");
        // With onlychanged on, Education.6's rows keep their own statuses: Role is modified, Skill
        // is added through its + flag, and Cert is modified.
        host.run("set onlychanged true");
        List<String> rows = List.of("Role|" + modified + "|Mate|Captain|null", "Skill|● 新增|null|null|>", "Cert|" + modified + "|null|null|>");
        assertEquals(rows, grid(), "the box keeps each row's status");
        assertEquals(List.of("#55A0F5", "#26B175", "#55A0F5"), colours());
        host.run("set onlychanged false");
        assertEquals(rows, grid());
        // back by the line's breadcrumb, each sub-entry opens its own rows
        host.run("rowclick treeentryentity 1");
        host.run("click entryentityline");
        host.run("rowclick treeentryentity 2");
        assertEquals(List.of("Cert.31|" + modified + "|null|null|>"), grid());
    }

    @Test
    void theBoxKeepsTheEntryListAfterTheBreadcrumbLeadsBackToIt() throws Exception {
        for (String line : Files.readAllLines(Path.of("stubs/logdetail.script"))) {
            host.run(line);
            if (line.startsWith("form ")) {
                break;
            }
        }
        // Row 4 is Education while only changed fields show; row 0 opens Education.1, and the
        // entryentity breadcrumb leads back to the Education list, which the onlychanged toggle
        // must leave in place.
        host.run("rowclick treeentryentity 4");
        host.run("rowclick treeentryentity 0");
        host.run("click entryentity");
        host.run("set onlychanged true");
        host.run("set onlychanged false");
        assertEquals(List.of("Education.1|● 修改|null|null|>", "Education.2|● 新增|null|null|>"), grid());
    }
}
