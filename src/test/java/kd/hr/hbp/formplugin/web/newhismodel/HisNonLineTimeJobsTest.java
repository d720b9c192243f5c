/*
 * End-to-end tests of records that have no time line, written in terms of what the user sees. Each
 * test either replays a whole example script through run() and searches the printed transcript, or
 * uses a ScriptHost set up from a script and a marker line, whose run returns what the given lines
 * printed. The text is the only evidence, so indentation, the "> command" echoes and the field
 * order of printed rows all matter. The flows covered are: change, change save as a temp version,
 * and confirm into the next hisversion; refusals of stale or repeated confirms; the business and
 * history lists; revise records; captions; disable and enable; and confirm and delete from the
 * history list.
 */
package kd.hr.hbp.formplugin.web.newhismodel;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import host.PluginHost;
import host.ScriptHost;

/** The jobs of records without a time line, run from the start on the example scripts; what the user sees. */
class HisNonLineTimeJobsTest {

    /**
     * Each call gets a fresh PluginHost printing UTF-8 with autoflush on, so all output is in the
     * buffer before it is decoded; the script's lines run in file order and the whole transcript
     * is returned.
     */
    static String run(String script) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PluginHost host = new PluginHost(new PrintStream(out, true, StandardCharsets.UTF_8));
        for (String line : Files.readAllLines(Path.of(script), StandardCharsets.UTF_8)) {
            host.run(line);
        }
        return out.toString(StandardCharsets.UTF_8);
    }

    /** The printed lines from the first that starts with the command on. */
    static String after(String printed, String command) {
        // Cuts from the first echo "> command" to the end, so the later text includes the output
        // of every following command as well; if the command was never echoed, indexOf gives -1
        // and substring throws StringIndexOutOfBoundsException.
        return printed.substring(printed.indexOf("> " + command));
    }

    @Test
    void changeSavesATempVersionAndConfirmMakesItCurrentOnce() throws Exception {
        String printed = run("stubs/hisnonline.script");
        assertTrue(printed.contains("caption 职级-Engineer]"));
        // The change opens the edit form in a new tab with a null pk, and its params carry boid
        // 100, pkId 100 and isChange=true.
        assertTrue(after(printed, "op change").contains("shows form hbp_jobgrade  MainNewTabPage  pk=null  status=EDIT  params: "
            + "{boid=100, disable_control_title=true, fromPage=fromHisAction, isChange=true, pkId=100}"));
        String changePage = after(printed, "child");
        // The two-space indent and the trailing newline pin the exact printed field line, so a
        // longer name starting with Engineer would not match.
        assertTrue(changePage.contains("  name = Engineer\n"), "the change page is filled from the current version");
        assertTrue(changePage.contains("  tbmain = bar_confirmchange tblclosehis\n"));
        assertTrue(after(printed, "bar bar_changesave").contains(
            "{number=G01, name=Senior, status=A, enable=1, iscurrentversion=false, datastatus=-3, boid=100, changedescription=, id="));
        String confirmed = after(printed, "bar bar_confirmchange");
        // Confirming makes the Senior row current as V002 with datastatus 1, and the row in force
        // until then (Engineer, V001) becomes non-current with datastatus 2.
        assertTrue(confirmed.contains("name=Senior, status=C, enable=1, iscurrentversion=true, datastatus=1, hisversion=V002, boid=100, sourcevid="));
        assertTrue(confirmed.contains("name=Engineer, status=C, enable=1, iscurrentversion=false, datastatus=2, hisversion=V001"));
        // A change save on that page after the confirm is refused, and the error names the V002
        // that the confirm produced.
        assertTrue(after(printed, "op changesave").contains("error: 该数据已被他人确认变更，生成V002版本，无法继续操作，请重新打开页面。"));
        assertTrue(after(printed, "op hisinfo").contains("shows form bos_list (list of hbp_jobgrade)  MainNewTabPage  status=ADDNEW  caption Senior历史版本"
            + "  params: {boid=100, hisinfolist=hisinfolist, option=showhisversion}"));
        String revise = after(printed, "op revise");
        assertTrue(revise.contains("fromPage=revise"));
        assertTrue(after(revise, "op save").contains("confirm: 保存后，将更新当前版本数据。确定保存吗？"));
        // A revise that is confirmed with Yes stores a non-current row with datastatus -1 under
        // the same hisversion V002.
        assertTrue(after(revise, "answer Yes").contains("name=Senior, status=C, enable=1, iscurrentversion=false, datastatus=-1, hisversion=V002, boid=100, sourcevid="),
            "the revised data is kept as a revised row of its version");
        assertTrue(after(printed, "op reviserecord").contains("action showSlideBill {\"formId\":\"hbp_revisepage\",\"params\":{\"pkId\":\""));
    }

    @Test
    void aConfirmWithoutChangeSaveEnablesTheRecordAndCannotRepeat() throws Exception {
        ScriptHost host = new ScriptHost("stubs/hisnonline.script", "row hbp_jobgrade");
        // Record 300 is current but disabled (enable "0") at V003, and it is changed and confirmed
        // without a change save first.
        host.run("row hbp_jobgrade {\"id\":300,\"boid\":300,\"number\":\"G03\",\"name\":\"Pilot\",\"status\":\"C\",\"enable\":\"0\","
            + "\"iscurrentversion\":true,\"datastatus\":\"1\",\"hisversion\":\"V003\",\"sourcevid\":301}",
            "show status EDIT", "show pkid 300", "form hbp_jobgrade kd.hr.hbp.formplugin.web.newhismodel.HisNonLineTimeTplFormEdit",
            "op change", "child kd.hr.hbp.formplugin.web.newhismodel.HisNonLineTimeTplFormEdit", "set name Captain");
        String confirmed = host.run("bar bar_confirmchange confirmchange", "answer Yes", "rows hbp_jobgrade");
        // One confirm yields two V004 rows named Captain, both enabled with datastatus 1: a
        // current one and a non-current one.
        assertTrue(confirmed.contains("name=Captain, status=C, enable=1, iscurrentversion=true, datastatus=1, hisversion=V004"));
        assertTrue(confirmed.contains("name=Captain, status=C, enable=1, iscurrentversion=false, datastatus=1, hisversion=V004"));
        // Running the same confirm again is refused with an error naming V004, and no V005 appears
        // in the rows.
        String again = host.run("bar bar_confirmchange confirmchange", "rows hbp_jobgrade");
        assertTrue(again.contains("error: 该数据已被他人确认变更，生成V004版本，无法继续操作，请重新打开页面。"));
        assertFalse(again.contains("V005"));
    }

    @Test
    void aConfirmFromAPageOpenedBeforeAnotherConfirmIsRefused() throws Exception {
        ScriptHost host = new ScriptHost("stubs/hisnonline.script", "# The user may revise");
        // The last line rewrites row 100 as V002 after the change page is already open, so the
        // page's data is older than what is stored.
        host.run("show status EDIT", "show pkid 100", "form hbp_jobgrade kd.hr.hbp.formplugin.web.newhismodel.HisNonLineTimeTplFormEdit",
            "op change", "child kd.hr.hbp.formplugin.web.newhismodel.HisNonLineTimeTplFormEdit", "set name Senior",
            "row hbp_jobgrade {\"id\":100,\"boid\":100,\"number\":\"G01\",\"name\":\"Staff\",\"enable\":\"1\",\"iscurrentversion\":true,"
                + "\"datastatus\":\"1\",\"hisversion\":\"V002\"}");
        assertTrue(host.run("bar bar_confirmchange confirmchange").contains("bar_confirmchange: 该数据已被他人确认变更，生成V002版本。"));
        // Row 105 is first stored as a temp (-3); after the page opens it is rewritten with
        // datastatus 1 and V003, and row 100 also moves to V003, so the page was filled from a
        // temp that has since been confirmed.
        String temp = "row hbp_jobgrade {\"id\":105,\"boid\":100,\"number\":\"G01\",\"name\":\"Staff\",\"enable\":\"1\",\"iscurrentversion\":false,";
        host.run(temp + "\"datastatus\":\"-3\"}", "show status EDIT", "show pkid 100",
            "form hbp_jobgrade kd.hr.hbp.formplugin.web.newhismodel.HisNonLineTimeTplFormEdit", "op change",
            "child kd.hr.hbp.formplugin.web.newhismodel.HisNonLineTimeTplFormEdit", temp + "\"datastatus\":\"1\",\"hisversion\":\"V003\"}",
            "row hbp_jobgrade {\"id\":100,\"boid\":100,\"number\":\"G01\",\"iscurrentversion\":true,\"datastatus\":\"1\",\"hisversion\":\"V003\"}");
        String stale = host.run("bar bar_confirmchange confirmchange", "rows hbp_jobgrade");
        assertTrue(stale.contains("bar_confirmchange: 该数据已被他人确认变更，生成V003版本，无法继续操作，请重新打开页面。"), "a page filled from a confirmed temp");
        // The refused confirm creates no V004 row.
        assertFalse(stale.contains("V004"));
    }

    @Test
    void businessListShowsCurrentVersionsAndHistoryListItsOtherVersions() throws Exception {
        String printed = run("stubs/hisnonlinelist.script");
        // The business list shows only current rows with datastatus other than -4; here those are
        // Lead and Manager.
        assertTrue(printed.contains("filter: [iscurrentversion = 1, datastatus != -4]  rows: Lead, Manager  selected: []"));
        String history = after(printed, "show hisinfolist");
        // The history list shows only non-current rows and excludes datastatus -1, which is the
        // status that revised rows get.
        assertTrue(history.contains("filter: [iscurrentversion = 0, datastatus != -1]  rows: Engineer, Lead, Senior, Principal"));
        assertTrue(history.contains("toolbarap = versionchangecomparebtn tblrefreshhis tblclosehis"));
        assertTrue(history.contains("filter column datastatus: [已删除, 生效中, 已废弃]"));
        String cells = after(printed, "columns");
        assertTrue(cells.contains("  hisversion=  number=G01  name=Engineer"), "version Z0001 shows blank");
        assertTrue(cells.contains("id=103  modifier.name=  modifytime=  listoperatecol=[revise]"));
        // Temp row 105 gets an empty operate column, with no revise link.
        assertTrue(cells.contains("id=105  modifier.name=  modifytime=  listoperatecol=\n"), "a temp version cannot be revised");
        assertTrue(after(printed, "link 102").contains("pk=102  status=EDIT  params: {boid=100, fromHisPageToEdit=fromHisAction, fromPage=fromHisAction}"));
        assertTrue(after(printed, "select 102").contains("fromPage=revise, isVersionDataPage=1, pkId=102"));
        // Revising row 103 is refused with a tip instead of opening a page.
        assertTrue(after(printed, "select 103").contains("tip: 不允许修订非本组织创建的数据。"));
        // The lookup adds status = C and datastatus = 1 to the business list's filter.
        assertTrue(after(printed, "show lookup").contains("filter: [iscurrentversion = 1, datastatus != -4, status = C, datastatus = 1]"));
    }

    @Test
    void reviseRecordPanelListsTheRevisionsAndOpensLogAndVersion() throws Exception {
        String printed = run("stubs/reviserecord.script");
        // The panel data for pkId 101 holds a revision record with logId 102, its hisversion,
        // description and modifier.
        assertTrue(printed.contains("customcontrolap.data = {\"boid\":100,\"pkId\":\"101\",\"records\":[{\"logId\":\"102\",\"entity\":\"hbp_jobgrade\","
            + "\"hisversion\":\"V002\",\"changedescription\":\"typo in name\",\"modifier\":\"Alice\""));
        assertTrue(after(printed, "custom customcontrolap showLogDetail").contains("shows form hbp_hisreviselog  MainNewTabPage  status=ADDNEW  "
            + "params: {entityNumber=hbp_jobgrade, hasAttachDownloadPerm=true, hasAttachSearchPerm=true, logId=102}"));
        assertTrue(after(printed, "custom customcontrolap showDetailVersion").contains("shows form hbp_jobgrade  Modal  pk=102  status=EDIT"));
        // For version 102 the same panel holds an empty records list.
        assertTrue(printed.contains("customcontrolap.data = {\"boid\":100,\"pkId\":\"102\",\"records\":[]}"));
    }

    @Test
    void captionsNameTheRecordOrTheNewOne() throws Exception {
        String printed = run("stubs/hisnonline.script");
        assertTrue(printed.contains("[hbp_jobgrade status EDIT, bill status AUDIT, caption 职级-Engineer]"));
        // After change save, the tab title shows the saved name Senior instead of the old
        // Engineer.
        assertTrue(after(printed, "bar bar_changesave").contains("title: 职级-Senior"), "the tab title follows the saved name");
        assertTrue(printed.contains("[hbp_jobgrade status ADDNEW, bill status ADDNEW, caption 新增职级]"));
        assertFalse(after(printed, "child").startsWith("> child\n  [hbp_jobgrade status EDIT, bill status EDIT, caption 职级"),
            "a page opened by a history action keeps the caption its opener gave");
    }

    @Test
    void theCardAndTheListDisableAndEnableTheRecordAndItsVersionAndTheListSetsTheStatusOfTheSelectedRows() throws Exception {
        ScriptHost host = new ScriptHost("stubs/hisnonline.script", "# The user may revise");
        String card = host.run("show pkid 100", "form hbp_jobgrade kd.hr.hbp.formplugin.web.newhismodel.HisNonLineTimeTplFormEdit",
            "op disable", "fields", "rows hbp_jobgrade");
        assertTrue(card.contains("  enable = 0\n"));
        // Disabling on the card sets enable 0 on current row 100 and also on row 101, which its
        // sourcevid points to.
        assertTrue(card.contains("enable=0, iscurrentversion=true, datastatus=1, hisversion=V001, boid=100, sourcevid=101, id=100}"));
        assertTrue(card.contains("enable=0, iscurrentversion=false, datastatus=1, hisversion=V001, boid=100, id=101}"), "the version it mirrors too");
        assertTrue(host.run("op enable", "rows hbp_jobgrade").contains("status=C, enable=1, iscurrentversion=true"));
        // The first unaudit runs with nothing selected and fails; after row 100 is selected,
        // unaudit sets status A and disable sets enable 0.
        String list = host.run("list hbp_jobgrade kd.hr.hbp.formplugin.web.newhismodel.HisNonLineTimeTplListPlugin", "op unaudit",
            "select 100", "op unaudit", "op disable", "rows hbp_jobgrade");
        assertTrue(list.contains("unaudit: failed, select the rows to unaudit first"));
        assertTrue(list.contains("status=A, enable=0, iscurrentversion=true"));
        assertFalse(list.contains("id=900001"), "the list's own model is not saved");
    }

    @Test
    void theHistoryListConfirmsTheSelectedTempVersionAndDeletesTheSelectedVersion() throws Exception {
        ScriptHost host = new ScriptHost("stubs/hisnonlinelist.script", "# The business list");
        // The opservice line binds the audithisconfirmchange operation to the version service
        // before the history list for boid 100 is opened.
        String confirmed = host.run("opservice hbp_jobgrade audithisconfirmchange "
                + "kd.hr.hbp.business.domain.service.impl.newhismodel.HisNonLineTimeVersionService",
            "show hisinfolist hisinfolist", "show boid 100", "list hbp_jobgrade kd.hr.hbp.formplugin.web.newhismodel.HisNonLineTimeTplListPlugin",
            "select 105", "op audithisconfirmchange", "rows hbp_jobgrade");
        // Confirming temp row 105 makes Principal current as V004 with sourcevid 105, while Lead
        // (V003) ends with datastatus 2.
        assertTrue(confirmed.contains("name=Principal, status=C, enable=1, iscurrentversion=true, datastatus=1, hisversion=V004, boid=100, sourcevid=105,"));
        assertTrue(confirmed.contains("name=Lead, status=C, iscurrentversion=false, datastatus=2, hisversion=V003"), "the version in force till now ends");
        String deleted = host.run("select 101", "op deletehis", "rows hbp_jobgrade");
        assertTrue(deleted.contains("rows: Principal, Lead, Senior  selected: []"));
        // Deleting version 101 removes Engineer from the list, which leaves Principal, Lead and
        // Senior with nothing selected.
        assertFalse(after(deleted, "op deletehis").contains("Engineer"));
    }
}
