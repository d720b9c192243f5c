/*
 * Runs the time-line history jobs end to end through script hosts and checks the printed
 * transcript. Some tests replay a whole stub script with run and slice its output with after at a
 * command. Others build a ScriptHost, add entities, rows and page parameters, open a form or list,
 * send operations and read what each run call returns. A host keeps its store, pages and cache
 * across calls, so show parameters come before the form they feed. A control line comes before the
 * child that uses it, and a page array can be run again to reopen the same page.
 */
package kd.hr.hbp.formplugin.web.newhismodel;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import static kd.hr.hbp.formplugin.web.newhismodel.HisNonLineTimeJobsTest.after;
import static kd.hr.hbp.formplugin.web.newhismodel.HisNonLineTimeJobsTest.run;

import org.junit.jupiter.api.Test;

import host.ScriptHost;
import kd.bos.form.control.EntryGrid;

/** The jobs of records with a time line, run from the start on the example scripts; what the user sees. */
class HisLineTimeJobsTest {

    /**
     * Replays the hisline script once and checks each step of a change. These are the filled
     * change page, the version tips, a data-rule refusal and the temp save. Then come a second
     * confirm that is refused, the change-style page, a page that skips the tips, and the revise
     * record.
     */
    @Test
    void changeShowsVersionTipsChecksTheDataRuleAndRefusesAConfirmedVersion() throws Exception {
        String printed = run("stubs/hisline.script");
        String changePage = after(printed, "child kd.hr.hbp.formplugin.web.newhismodel.HisLineTimeTplFormEdit");
        assertTrue(changePage.contains("  number = D02\n  name = Finance\n"), "the change page is filled from the current data");
        String tips = after(printed, "child kd.hr.hbp.formplugin.web.newhismodel.HisLineTimeShowOpTipsPlugin");
        // Worked example: a change from 2025-03-01 ends V0001 at 2025-02-28, the day before, and
        // the new V0002 runs from 2025-03-01 to 2999-12-31.
        assertTrue(tips.contains("\"updateVersions\":[{\"id\":21,\"hisversion\":\"V0001\",\"bsed\":\"2024-01-01\",\"bsled\":\"2025-02-28\"}]"));
        assertTrue(tips.contains("\"newVersions\":[{\"hisversion\":\"V0002\",\"bsed\":\"2025-03-01\",\"bsled\":\"2999-12-31\"}]"));
        String refused = after(tips, "close");
        // Only the text before the next op save is searched, so the data-rule tip must come from
        // closing the tips page and not from the save.
        assertTrue(refused.substring(0, refused.indexOf("> op save")).contains("tip: 对不起，您的数据权限已发生变更，无法继续操作，请重新打开页面。"));
        String saved = after(printed, "rows hbp_hisdept");
        // The temp version is not current and has datastatus -3; it carries the new name
        // FinanceTax and the changed start date.
        assertTrue(saved.contains("{number=D02, name=FinanceTax, enable=1, boid=2, iscurrentversion=false, datastatus=-3, bsed=2025-03-01"),
            "saved as a temp version");
        assertTrue(after(printed, "op confirmchange").contains("error: 该数据已被他人确认变更，生成V0002版本，无法继续操作，请重新打开页面。"));
        // The change-style page lists temp version 31 of boid 3. Its link opens 31 as a new
        // record, and confirm with nothing chosen asks for a selection. A row click returns choice
        // 2 with id 31, and close opens 31 for edit.
        String style = after(printed, "grid versionentry");
        assertTrue(style.contains("0: 31 | D03 | Legal and Risk | 2024-12-20"));
        assertTrue(after(style, "link").contains("shows form hbp_hisdept  Modal  pk=31  status=ADDNEW  params: {boid=3, entityId=hbp_hisdept, fromPage=fromHisViewWindow}"));
        assertTrue(after(style, "op confirm").contains("tip: 请选择数据。"));
        assertTrue(after(style, "rowclick").contains("returned to parent: {\"radiogroupfield\":\"2\",\"tempVersionId\":31}"));
        assertTrue(after(style, "close").contains("pk=31  status=EDIT  params: {boid=3, fromPage=fromHisAction, his_action=open_data_page}"));
        // Searched up to the next entity line, the text after this set must not mention the tips
        // form hbp_hisoptips.
        String skipped = after(printed, "set bsed 2026-01-01");
        assertTrue(skipped.contains("save: done"), "a page that skips the tips saves at once");
        assertFalse(skipped.substring(0, skipped.indexOf("> entity")).contains("hbp_hisoptips"));
        // The revise page of the current record opens with pkId 32, its source version, and boid
        // 3.
        assertTrue(after(printed, "op reviserecord").contains("{\"formId\":\"hbp_revisepage\",\"params\":{\"pkId\":\"32\",\"boid\":\"3\""),
            "a current record's revise record is its source version's");
    }

    /**
     * The id returned on confirm must follow the ticked row, not the focused one, so a second temp
     * version 33 is added next to the existing one.
     */
    @Test
    void goingOnWithATempVersionReturnsTheTickedRowNotTheFocusedOne() throws Exception {
        ScriptHost host = new ScriptHost("stubs/hisline.script", "# D02 opened");
        // Row 33 is a temp version of boid 3 starting 2025-06-01. Choice 2 is set before confirm
        // so that the page returns a temp version id.
        host.run("row hbp_hisdept {\"id\":33,\"number\":\"D03\",\"name\":\"Legal Ops\",\"boid\":3,"
                + "\"iscurrentversion\":false,\"datastatus\":\"-3\",\"bsed\":\"2025-06-01\",\"modifytime\":\"2024-12-21\"}",
            "show pkid 3", "form hbp_hisdept kd.hr.hbp.formplugin.web.newhismodel.HisLineTimeTplFormEdit", "op insertdata_his",
            "control versionentry EntryGrid", "child kd.hr.hbp.formplugin.web.newhismodel.HisChooseChangeStylePlugin",
            "set radiogroupfield \"2\"");
        // row 0 keeps the focus, row 1 is ticked
        ((EntryGrid) host.view().getControl("versionentry")).selectRows(new int[] {1}, 0);
        String returned = host.run("op confirm");
        // tempVersionId 33 is the ticked row's id, not the focused row's.
        assertTrue(returned.contains("returned to parent: {\"radiogroupfield\":\"2\",\"tempVersionId\":33}"));
    }

    /**
     * Saves a change as a temp version, confirms it in a later step, and checks that the stored
     * versions match what the tips listed.
     */
    @Test
    void confirmAfterSaveWritesTheVersionsTheTipsShowed() throws Exception {
        ScriptHost host = new ScriptHost("stubs/hisline.script", "# D02 opened");
        String tips = "child kd.hr.hbp.formplugin.web.newhismodel.HisLineTimeShowOpTipsPlugin";
        // A user role on hbp_hisdept is added first. The change renames the record and moves the
        // start to 2026-02-01, then goes through save and the tips page.
        host.run("row perm_userrole {\"id\":1,\"user\":1,\"entity\":\"hbp_hisdept\"}", "show pkid 2",
            "form hbp_hisdept kd.hr.hbp.formplugin.web.newhismodel.HisLineTimeTplFormEdit", "op insertdata_his",
            "child kd.hr.hbp.formplugin.web.newhismodel.HisLineTimeTplFormEdit", "set name Treasury", "set bsed 2026-02-01",
            "op save", "control hbphisoptips CustomControl", tips, "op confirm", "close");
        String confirmed = host.run("op confirmchange", "control hbphisoptips CustomControl", tips, "op confirm", "close", "rows hbp_hisdept");
        // Worked example: a start of 2026-02-01 ends V0001 at 2026-01-31.
        assertTrue(confirmed.contains("\"updateVersions\":[{\"id\":21,\"hisversion\":\"V0001\",\"bsed\":\"2024-01-01\",\"bsled\":\"2026-01-31\"}]"));
        assertTrue(confirmed.contains("returned to parent: \"confirmchange\""));
        // The start 2026-02-01 makes V0002 the version in force. The current row therefore takes
        // its name, dates and datastatus 1 and stays current.
        assertTrue(confirmed.contains("{number=D02, name=Treasury, enable=1, status=C, boid=2, iscurrentversion=true, datastatus=1, bsed=2026-02-01, "
            + "bsled=2999-12-31, hisversion=V0002"), "the current data takes the version in force today");
        // V0001 keeps id 21, gets datastatus 2 and ends at 2026-01-31. V0002 is also stored as a
        // separate row that is not current.
        assertTrue(confirmed.contains("iscurrentversion=false, datastatus=2, bsed=2024-01-01, bsled=2026-01-31, hisversion=V0001, id=21}"));
        assertTrue(confirmed.contains("name=Treasury, enable=1, status=C, boid=2, iscurrentversion=false, datastatus=1, bsed=2026-02-01, bsled=2999-12-31, hisversion=V0002"));
    }

    /**
     * Record 4 has three versions. V0001 runs 2020-01-01 to 2023-12-31. V0002 is effective from
     * 2024-01-01 to 2989-12-31 and is carried by the current row. V0003 waits from 2990-01-01 with
     * datastatus 0.
     */
    @Test
    void aChangeOrInsertOnARecordWithAWaitingVersionTakesNotTheEndTheCurrentDataCarries() throws Exception {
        ScriptHost host = new ScriptHost("stubs/hisline.script", "# D02 opened");
        String head = "{\"number\":\"D04\",\"enable\":\"1\",\"status\":\"C\",\"boid\":4,\"iscurrentversion\":";
        host.run("row hbp_hisdept " + head + "true,\"datastatus\":\"1\",\"bsed\":\"2024-01-01\",\"bsled\":\"2989-12-31\",\"id\":4}",
            "row hbp_hisdept " + head + "false,\"datastatus\":\"2\",\"bsed\":\"2020-01-01\",\"bsled\":\"2023-12-31\",\"hisversion\":\"V0001\",\"id\":41}",
            "row hbp_hisdept " + head + "false,\"datastatus\":\"1\",\"bsed\":\"2024-01-01\",\"bsled\":\"2989-12-31\",\"hisversion\":\"V0002\",\"id\":42}",
            "row hbp_hisdept " + head + "false,\"datastatus\":\"0\",\"bsed\":\"2990-01-01\",\"bsled\":\"2999-12-31\",\"hisversion\":\"V0003\",\"id\":43}");
        // The page lines are kept in an array so the same change page can be opened again for the
        // second case.
        String[] page = {"show pkid 4", "form hbp_hisdept kd.hr.hbp.formplugin.web.newhismodel.HisLineTimeTplFormEdit", "op insertdata_his",
            "child kd.hr.hbp.formplugin.web.newhismodel.HisLineTimeTplFormEdit"};
        host.run(page);
        // A change starting 2990-01-01, the waiting version's own start, lists V0003 to delete and
        // updates nothing.
        assertTrue(host.run("set bsed 2990-01-01", "op confirmchange").contains("{\"deleteVersions\":[{\"id\":43,\"hisversion\":\"V0003\","
            + "\"bsed\":\"2990-01-01\",\"bsled\":\"2999-12-31\"}],\"updateVersions\":[]"), "a change replaces the waiting version");
        host.run(page);
        // An insert at 2022-01-01 lands inside V0001, so V0001 is cut to 2021-12-31. The new V0004
        // ends 2023-12-31, the day before V0002 starts, not at the 2989-12-31 end the current row
        // carries.
        assertTrue(host.run("set bsed 2022-01-01", "op confirmchange").contains("{\"deleteVersions\":[],\"updateVersions\":[{\"id\":41,"
            + "\"hisversion\":\"V0001\",\"bsed\":\"2020-01-01\",\"bsled\":\"2021-12-31\"}],\"title\":\"确认变更后，以下版本将发生变化，确定变更吗？\","
            + "\"newVersions\":[{\"hisversion\":\"V0004\",\"bsed\":\"2022-01-01\",\"bsled\":\"2023-12-31\"}]}"), "an insert runs to the next version");
    }

    @Test
    void changeEffectiveDatePageRefusesABadDate() throws Exception {
        // 2025-02-30 is not a real date, so the parameter is refused before the close.
        String printed = after(run("stubs/hisline.script"), "param bsled 2025-02-30");
        assertTrue(printed.substring(0, printed.indexOf("> close")).contains("error: 生效日期格式有误。"));
        // A real date, 2025-03-01, passes with no error.
        assertFalse(after(printed, "param bsled 2025-03-01").contains("error:"));
    }

    /**
     * Replays the list script. The main list shows current rows whose datastatus is not -4. The
     * child history list for boid 2 shows old versions, newest first, with their row actions. Then
     * modify, copy, new version, compare and a missing right are checked.
     */
    @Test
    void listShowsCurrentDataAndTheHistoryOfOneRecordWithItsActions() throws Exception {
        String printed = run("stubs/hislist.script");
        assertTrue(printed.contains("filter: [iscurrentversion = 1, datastatus != -4]  rows: Sales, Finance  selected: []"));
        String history = after(printed, "childlist");
        assertTrue(history.contains("boid = 2, iscurrentversion = 0]  rows: Finance, Accounts  selected: []"), "the latest effective first");
        // Version 21 has datastatus 2 and offers copy and revise in its operation column; its
        // modifier and modify time are empty.
        assertTrue(history.contains("id=21  datastatus=2  bsed=2024-01-01  bsled=2024-12-31  modifier.name=  modifytime=  listoperatecol=[his_copy] [revise]"));
        assertTrue(after(history, "op his_modify").contains("pk=22  status=EDIT  params: {boid=2, fromPage=fromHisAction, hisPageEnable=1, his_action=modify_data_page"));
        assertTrue(after(history, "op his_copy").contains("currentDataId=22, fromCopyHis="));
        assertTrue(after(history, "op newhisversion").contains("his_action=open_insert_new_data_page"));
        // The new data page takes the current number D02, locked, and leaves name empty.
        assertTrue(after(history, "child").contains("  number = D02  [disabled]\n  name = \n"), "the new data page takes the current number, locked");
        assertTrue(after(history, "op versionchangecompare").contains("shows form hbp_hisversioncompare  Modal"));
        // A role on another entity gives no modify right on Department, so the list shows a
        // permission error.
        assertTrue(after(printed, "row perm_userrole {\"id\":1,\"user\":1,\"entity\":\"hbp_other\"}").contains("error: 无“Department”的“修改”权限，请联系管理员。"));
        assertTrue(after(printed, "childlist kd.hr.hbp.formplugin.web.newhismodel.HisLineTimeTplListPluginTest").contains("modifytime changebsed null"));
    }

    /**
     * Replays the tree script. Saving under disabled parents fails and the tips list those
     * parents. The child page locks the enable box, and a node click opens that parent. Once the
     * parents are enabled the save goes through.
     */
    @Test
    void saveUnderADisabledParentIsBlockedUntilTheParentsAreEnabled() throws Exception {
        String printed = run("stubs/hislinetree.script");
        String blocked = after(printed, "op save");
        assertTrue(blocked.contains("save: failed, cancelled"));
        // The tips list the two parents by id: Group at level 1 and East at level 2.
        assertTrue(blocked.contains("treeNodes=[{\"name\":\"Group\",\"level\":1,\"id\":11},{\"name\":\"East\",\"level\":2,\"id\":21}]"));
        assertTrue(after(blocked, "child").contains("  enablecheckbox = false  [disabled]"));
        assertTrue(after(printed, "node treeviewap 21").contains("currentDataId=21, fromPage=fromHisAction, fromTreeOpTips=1"));
        // Ticking enable on the parent unlocks the save button, which then shows with an empty
        // value.
        assertTrue(after(printed, "set enablecheckbox true").contains("  btnsave = \n"), "with the parents enabled the buttons unlock");
        String saved = after(printed, "rows hbp_hisorg");
        // The saved node is level 3 with long number 01.0101.010101 and is stored as a version
        // that is not current, from 2025-10-01.
        assertTrue(saved.contains("{number=010101, name=Shanghai, longnumber=01.0101.010101, level=3, enable=1, boid=3, iscurrentversion=false, bsed=2025-10-01"));
    }

    @Test
    void aConfirmChangeInALaterRequestOfTheTreeTipsChecksTheConfirmChangeRightWhenAuditIsOn() throws Exception {
        ScriptHost host = new ScriptHost("stubs/hislinetree.script", "# the buttons stay locked");
        // Audit check is turned on for hbp_hisorg in the base data config, and the role row
        // carries one perm item. request starts a new request, in which the confirm change is
        // checked for the confirm-change right on the tree tips form and refused.
        host.run("row hbp_basedataconfig {\"id\":1,\"entity\":\"hbp_hisorg\",\"auditcheck\":true}",
            "row perm_userrole {\"id\":1,\"user\":1,\"permitem\":\"4715a0df000000ac\"}", "request");
        assertTrue(host.run("op confirmchange").contains("confirmchange: failed, cancelled\n  error: 无“hbp_histreeoptips”的“确认变更”权限"));
    }

    /**
     * Replays the disable script with a date. Of three records, two are disabled at once and one
     * waits for confirmation. Confirming that one deletes its later versions.
     */
    @Test
    void disableWithADateListsPendingRecordsAndConfirmDeletesTheirVersions() throws Exception {
        String printed = run("stubs/hisdisable.script");
        assertTrue(after(printed, "op his_disable").contains("shows form hbp_hissetdisabledate  Modal"));
        String result = after(printed, "child kd.hr.hbp.formplugin.web.newhismodel.HisDisableOpResultPlugin");
        // The result counts 3 records: 2 succeeded, 0 failed and 1 awaiting confirmation.
        assertTrue(result.contains("  title = 共3条单据，禁用成功2条，失败0条，待确认1条\n"));
        assertTrue(result.contains("  confirmcontent = D02：执行禁用操作后，将会删除2026-07-01~2999-12-31内的所有“待生效”数据版本，请确认是否执行此操作。\n"));
        String confirm = after(printed, "child kd.hr.hbp.formplugin.web.newhismodel.HisConfirmDisablePlugin");
        // Confirming with no list row selected only shows a tip.
        assertTrue(after(confirm, "op his_disable").contains("tip: 请选择要执行的数据。"));
        assertTrue(after(confirm, "billlist billlistap\n").contains("columns: number, name, bsed, bsled, datastatus, modifier  rows: 11 D02"));
        String rows = after(printed, "rows hbp_hisdept");
        assertTrue(rows.contains("{number=D01, name=Sales, enable=0,") && rows.contains("{number=D03, name=Legal, enable=0,"));
        assertTrue(rows.contains("{number=D02, name=Finance, enable=0,"));
        // The version from 2026-09-01 lies after the 2026-07-01 date and ends with datastatus -2.
        assertTrue(rows.contains("datastatus=-2, bsed=2026-09-01"), "the version to be effective is deleted");
        assertTrue(after(confirm, "billlist billlistap 2").contains("success: 禁用成功。"));
    }

    /**
     * Runs the same card disable twice on D01. The first succeeds with date 2026-12-01, and the
     * second finds the record already disabled.
     */
    @Test
    void disableFromTheCardAsksTheDateAndRefusesARecordDisabledAlready() throws Exception {
        ScriptHost host = new ScriptHost("stubs/hisdisable.script", "list hbp_hisdept");
        // The array holds the whole path: open the card, run his_disable, set the date, confirm
        // and close, so it can be replayed unchanged.
        String[] disable = {"show pkid 1", "form hbp_hisdept kd.hr.hbp.formplugin.web.newhismodel.HisLineTimeTplFormEdit", "op his_disable",
            "child kd.hr.hbp.formplugin.web.newhismodel.HisSetDisableDatePlugin", "set disabledate 2026-12-01", "op confirm", "close"};
        assertTrue(host.run(disable).contains("success: 禁用成功。"));
        assertTrue(host.run(disable).contains("tip: D01:数据已禁用。"));
    }

    @Test
    void disableFromALaterDateEndsTheVersionThenAndLeavesTheRecordEnabledTillThen() throws Exception {
        ScriptHost host = new ScriptHost();
        // The hrcs_hisentityevent row turns on the disable-date dialog for hbp_hisdept. Record 7
        // has a waiting V0001 from 2027-02-01.
        host.run("entity hbp_hisdept number enable boid iscurrentversion:boolean datastatus bsed:date bsled:date hisversion",
            "row hrcs_hisentityevent {\"id\":1,\"entity\":\"hbp_hisdept\",\"setdisabledate\":\"true\"}",
            "entity hbp_hissetdisabledate disabledate:date tips", "entity hbp_hisdisableresult disablecontent confirmcontent confirmcontent2",
            "row hbp_hisdept {\"id\":7,\"number\":\"D07\",\"enable\":\"1\",\"boid\":7,\"iscurrentversion\":true,\"datastatus\":\"1\"}",
            "row hbp_hisdept {\"id\":71,\"number\":\"D07\",\"enable\":\"1\",\"boid\":7,\"iscurrentversion\":false,\"datastatus\":\"0\","
                + "\"bsed\":\"2027-02-01\",\"bsled\":\"2999-12-31\",\"hisversion\":\"V0001\"}",
            "list hbp_hisdept kd.hr.hbp.formplugin.web.newhismodel.HisLineTimeTplListPlugin", "select 7", "op his_disable",
            "child kd.hr.hbp.formplugin.web.newhismodel.HisSetDisableDatePlugin", "set disabledate 2027-03-15", "op confirm", "close");
        String rows = host.run("rows hbp_hisdept");
        // The current row stays enabled, since the disable only starts at 2027-03-15.
        assertTrue(rows.contains("{number=D07, enable=1, boid=7, iscurrentversion=true,"), "the business row stays enabled before the date");
        // Worked example: disabling from 2027-03-15 cuts V0001 to 2027-03-14 and adds a disabled
        // V0002 from 2027-03-15 to 2999-12-31.
        assertTrue(rows.contains("enable=1, boid=7, iscurrentversion=false, datastatus=0, bsed=2027-02-01, bsled=2027-03-14, hisversion=V0001, id=71}"));
        assertTrue(rows.contains("enable=0, boid=7, iscurrentversion=false, datastatus=0, bsed=2027-03-15, bsled=2999-12-31, hisversion=V0002"));
    }

    @Test
    void reviseFromTheCardOrTheHistoryKeepsTheOldDataAndWritesTheVersionAndTheCurrentData() throws Exception {
        ScriptHost host = new ScriptHost();
        String row = "row hbp_hisdept {\"number\":\"D08\",\"boid\":8,\"datastatus\":\"1\",\"hisversion\":\"V0001\",";
        String page = "child kd.hr.hbp.formplugin.web.newhismodel.HisLineTimeTplFormEdit";
        // Record 8 is the current row with source version 81, and both are V0001 named Ops. Save
        // is bound to the history version service, so saves write versions.
        host.run("entity hbp_hisdept number name boid iscurrentversion:boolean datastatus:combo=1/Effective,-1/Revised hisversion sourcevid",
            "opservice hbp_hisdept save kd.hr.hbp.business.domain.service.impl.newhismodel.HisLineTimeVersionService",
            row + "\"name\":\"Ops\",\"iscurrentversion\":true,\"sourcevid\":81,\"id\":8}",
            row + "\"name\":\"Ops\",\"iscurrentversion\":false,\"id\":81}", "row perm_userrole {\"id\":1,\"user\":1,\"entity\":\"hbp_hisdept\"}",
            "show pkid 8", "form hbp_hisdept kd.hr.hbp.formplugin.web.newhismodel.HisLineTimeTplFormEdit");
        // Revising from the card and answering Yes writes Ops2 into version 81. The old values are
        // kept as a row with datastatus -1 that points at 81.
        String card = host.run("op revise", page, "set name Ops2", "op save", "answer Yes", "rows hbp_hisdept");
        assertTrue(card.contains("{number=D08, name=Ops2, boid=8, iscurrentversion=false, datastatus=1, hisversion=V0001, id=81}"), "the version too");
        assertTrue(card.contains("{number=D08, name=Ops, boid=8, iscurrentversion=false, datastatus=-1, hisversion=V0001, sourcevid=81,"));
        // Revising version 81 from the history list also updates current row 8 to Ops3. Again the
        // replaced values are kept as a datastatus -1 row.
        String history = host.run("close", "op showhisversion", "childlist kd.hr.hbp.formplugin.web.newhismodel.HisLineTimeTplListPlugin",
            "select 81", "op revise", page, "set name Ops3", "op save", "answer Yes", "rows hbp_hisdept");
        assertTrue(history.contains("{number=D08, name=Ops3, boid=8, iscurrentversion=true,"), "the current data too");
        assertTrue(history.contains("{number=D08, name=Ops2, boid=8, iscurrentversion=false, datastatus=-1, hisversion=V0001, sourcevid=81,"));
    }

    @Test
    void baseDataOfAnotherOrgIsGuardedAndPersonalisedFieldsRefill() throws Exception {
        // Replays the base data script, in which a branch org opens data created by another org.
        // Revise, change, disable and confirm change are all refused; with use org 100 the confirm
        // change goes through.
        String printed = run("stubs/hisbd.script");
        String branch = after(printed, "item revise");
        assertTrue(branch.contains("tip: 不允许修订非本组织创建的数据。"));
        assertTrue(after(branch, "item insertdata_his").contains("insertdata_his: failed\n  tip: 不允许变更非本组织创建的数据。"));
        assertTrue(after(branch, "item his_disable").contains("tip: 当前组织不是基础数据的创建组织，禁用失败。"));
        assertTrue(after(branch, "op confirmchange").contains("confirmchange: failed, cancelled\n  tip: 不允许变更非本组织创建的数据。"));
        assertTrue(after(printed, "show useorgId \"100\"").contains("confirmchange: done"));
        // The page cache records which fields this org may update: name may, remark may not.
        assertTrue(printed.contains("page cache mapUpdate = {\"remark\":false,\"name\":true}"));
        String refilled = after(printed, "set bsed 2025-06-01");
        // After bsed moves, name keeps the branch's value while remark is refilled and locked.
        assertTrue(refilled.contains("  name = BranchGrade\n  remark = new  [disabled]\n"), "only the field the branch may not update is refilled");
    }

    @Test
    void aChangePageAfterADisableCarriesTheRecordsDistinctFilesAndARemovedOneLeavesItsTempList() throws Exception {
        ScriptHost host = new ScriptHost();
        String file = "row bos_attachment {\"entity\":\"hbp_hisdept\",\"finterid\":\"5\",\"fattachmentpanel\":\"attpanel\",\"id\":";
        // Record 5 has three file rows in attpanel, and two of them share uid rc-upload-a-1, so
        // the change page should carry two distinct files.
        host.run("entity hbp_hisdept number enable boid iscurrentversion:boolean datastatus bsed:date bsled:date attcount:integer",
            "row hbp_hisdept {\"id\":5,\"number\":\"D05\",\"enable\":\"1\",\"boid\":5,\"iscurrentversion\":true,\"datastatus\":\"1\"}",
            "row perm_userrole {\"id\":1,\"user\":1,\"entity\":\"hbp_hisdept\"}", file + "1,\"uid\":\"rc-upload-a-1\",\"name\":\"plan.pdf\"}",
            file + "2,\"uid\":\"rc-upload-a-1\",\"name\":\"plan.pdf\"}", file + "3,\"uid\":\"rc-upload-a-2\",\"name\":\"map.pdf\"}",
            "panels hbp_hisdept attpanel:attcount", "show pkid 5", "form hbp_hisdept kd.hr.hbp.formplugin.web.newhismodel.HisLineTimeTplFormEdit", "op his_disable");
        // After a disable, the change page gets the files in its params, once per uid, each with a
        // null url.
        assertTrue(host.run("op insertdata_his").contains("params: {attachments=[{uid=rc-upload-a-1, name=plan.pdf, url=null, fattachmentpanel=attpanel}, "
            + "{uid=rc-upload-a-2, name=map.pdf, url=null, fattachmentpanel=attpanel}], boid=5"));
        // attcount is set from the carried files, giving 2.
        assertTrue(host.run("child kd.hr.hbp.formplugin.web.newhismodel.HisLineTimeTplFormEdit").contains("  attcount = 2\n"));
        // Removing map.pdf leaves plan.pdf on the panel and in the page's temp list, and attcount
        // drops to 1.
        assertTrue(host.run("removefile attpanel map.pdf").contains("attpanel: [plan.pdf]  the page's temp files: [plan.pdf]"));
        assertTrue(host.run("fields").contains("  attcount = 1\n"));
    }

    @Test
    void aChangeAfterAnEnableOnTheCardOpensWhenAnotherPanelHasNoFiles() throws Exception {
        ScriptHost host = new ScriptHost();
        // attpanel2 has no files. After an enable, the change page still opens and carries only
        // attpanel's plan.pdf.
        host.run("entity hbp_hisdept number enable boid iscurrentversion:boolean datastatus bsed:date bsled:date",
            "row hbp_hisdept {\"id\":5,\"number\":\"D05\",\"enable\":\"1\",\"boid\":5,\"iscurrentversion\":true,\"datastatus\":\"1\"}",
            "row perm_userrole {\"id\":1,\"user\":1,\"entity\":\"hbp_hisdept\"}", "row bos_attachment {\"entity\":\"hbp_hisdept\",\"finterid\":\"5\","
                + "\"fattachmentpanel\":\"attpanel\",\"id\":1,\"uid\":\"rc-upload-a-1\",\"name\":\"plan.pdf\"}",
            "panels hbp_hisdept attpanel attpanel2", "show pkid 5", "form hbp_hisdept kd.hr.hbp.formplugin.web.newhismodel.HisLineTimeTplFormEdit", "op enable");
        assertTrue(host.run("op insertdata_his").contains("params: {attachments=[{uid=rc-upload-a-1, name=plan.pdf, url=null, fattachmentpanel=attpanel}], boid=5"));
    }

    @Test
    void aFileRemovedOnARevisePageLeavesTheOtherRecordToo() throws Exception {
        ScriptHost host = new ScriptHost();
        String file = "row bos_attachment {\"entity\":\"hbp_hisdept\",\"fattachmentpanel\":\"attpanel\",\"name\":\"map.pdf\",\"id\":";
        // Current record 6 and its source version 61 each have a map.pdf, and the revise page is
        // opened from 6.
        host.run("entity hbp_hisdept number enable boid iscurrentversion:boolean datastatus bsed:date bsled:date sourcevid",
            "row hbp_hisdept {\"id\":6,\"number\":\"D06\",\"boid\":6,\"iscurrentversion\":true,\"datastatus\":\"1\",\"sourcevid\":61}",
            "row hbp_hisdept {\"id\":61,\"number\":\"D06\",\"boid\":6,\"iscurrentversion\":false,\"datastatus\":\"1\"}",
            "row perm_userrole {\"id\":1,\"user\":1,\"entity\":\"hbp_hisdept\"}", file + "1,\"finterid\":\"6\",\"uid\":\"rc-upload-a-2\"}",
            file + "2,\"finterid\":\"61\",\"uid\":\"rc-upload-b-2\"}", "panels hbp_hisdept attpanel", "show pkid 6",
            "form hbp_hisdept kd.hr.hbp.formplugin.web.newhismodel.HisLineTimeTplFormEdit", "op revise",
            "child kd.hr.hbp.formplugin.web.newhismodel.HisLineTimeTplFormEdit");
        // Removing the file on the revise page empties both the panel and the temp list.
        assertTrue(host.run("removefile attpanel map.pdf").contains("attpanel: []  the page's temp files: none"));
        String stored = host.run("rows bos_attachment");
        // The stored file of version 61 is deleted while the one of record 6 stays.
        assertTrue(stored.contains("finterid=6,") && !stored.contains("finterid=61,"), "the version's file goes, the page's stays till it is saved");
    }

    @Test
    void aNewDataPageFillsAndHidesTheFieldsAFieldRuleKeepsFromTheUserInTheEntryToo() throws Exception {
        ScriptHost host = new ScriptHost();
        // A field rule for user 1 marks berth and the entry field qty unreadable. The show lines
        // set the new data page action and boid 9 before the form opens.
        host.run("user 1", "entity hbp_crane craneno qty:integer", "entity hbp_hisdept number boid iscurrentversion:boolean bsed:date berth cranes:entry=hbp_crane",
            "row hbp_hisdept {\"id\":9,\"number\":\"D09\",\"boid\":9,\"iscurrentversion\":true,\"berth\":\"K7\",\"cranes\":[{\"craneno\":\"C1\",\"qty\":2},"
                + "{\"craneno\":\"C2\",\"qty\":5}]}", "row hrcs_fieldrule {\"id\":1,\"user\":1,\"entity\":\"hbp_hisdept\",\"org\":0,\"cannotread\":\"berth,qty\"}",
            "show his_action open_insert_new_data_page", "show boid 9", "control cranes EntryGrid");
        String page = host.run("form hbp_hisdept kd.hr.hbp.formplugin.web.newhismodel.HisLineTimeTplFormEdit", "grid cranes craneno qty");
        // berth is filled from the current data as K7 but hidden, and the qty column is hidden.
        assertTrue(page.contains("  berth = K7  [hidden]\n") && page.contains("  qty =   [hidden]\n"), page);
        // The entry keeps the current data's two rows, with qty 2 and 5.
        assertTrue(page.contains("  0:  | 2\n  1:  | 5\n"), "the current data's rows, with the values of the field the user may not read");
    }

    @Test
    void movingBsedToAVersionWithMoreEntryRowsThanThePageRefillsThePageRows() throws Exception {
        ScriptHost host = new ScriptHost("stubs/hisbd.script", "# the branch opens B01");
        String head = "row hbp_hisbd {\"number\":\"B06\",\"boid\":6,\"masterid\":6,\"createorg\":100,\"iscurrentversion\":false,\"datastatus\":\"1\",";
        // The page opens on version 62, which covers 2024 and has one step. Moving bsed to
        // 2025-06-01 lands in version 63, which has two steps.
        host.run("entity hbp_step stepno", "entity hbp_hisbd number name remark boid:long masterid:long createorg:basedata=bos_org "
                + "iscurrentversion:boolean datastatus bsed:date bsled:date enable status steps:entry=hbp_step",
            "row hbp_hisbd {\"number\":\"B06\",\"boid\":6,\"masterid\":6,\"createorg\":100,\"iscurrentversion\":true,\"id\":6}",
            head + "\"bsed\":\"2024-01-01\",\"bsled\":\"2024-12-31\",\"steps\":[{\"stepno\":\"S1\"}],\"id\":62}",
            head + "\"bsed\":\"2025-01-01\",\"bsled\":\"2999-12-31\",\"steps\":[{\"stepno\":\"S7\"},{\"stepno\":\"S8\"}],\"id\":63}",
            "show pkid 62", "show his_action open_insert_data_page", "show isPersonalizeSaveData \"true\"", "show boid 6", "show useorgId \"200\"",
            "form hbp_hisbd kd.hr.hbp.formplugin.web.newhismodel.bd.HisBaseDataFormPlugin");
        // The page rows are refilled from version 63, so row 0 becomes S7.
        assertTrue(host.run("set bsed 2025-06-01", "grid steps stepno").contains("  0: S7\n"));
    }

    @Test
    void aDisableFromTodayGivesTheCurrentDataTheDisabledVersionAndAnEnableFromTheCardEnablesBoth() throws Exception {
        ScriptHost host = new ScriptHost();
        String row = "row hbp_hisdept {\"number\":\"D04\",\"enable\":\"1\",\"boid\":4,\"datastatus\":\"1\",\"bsed\":\"2024-01-01\",\"bsled\":\"2999-12-31\","
            + "\"hisversion\":\"V0001\",";
        // Record 4's current row mirrors version 41, and both run from 2024-01-01 to 2999-12-31.
        host.run("entity hbp_hisdept number enable boid iscurrentversion:boolean datastatus bsed:date bsled:date hisversion sourcevid",
            "entity hbp_hisdisableresult disablecontent confirmcontent confirmcontent2", "row perm_userrole {\"id\":1,\"user\":1,\"entity\":\"hbp_hisdept\"}",
            row + "\"iscurrentversion\":true,\"sourcevid\":41,\"id\":4}", row + "\"iscurrentversion\":false,\"id\":41}",
            "show pkid 4", "form hbp_hisdept kd.hr.hbp.formplugin.web.newhismodel.HisLineTimeTplFormEdit");
        // The expected rows use today's date, since this disable is checked as starting today.
        String today = java.time.LocalDate.now().toString();
        // The current row becomes a disabled V0002 from today, and its sourcevid points to the new
        // version row 900001.
        assertTrue(host.run("op his_disable", "rows hbp_hisdept").contains("{number=D04, enable=0, boid=4, iscurrentversion=true, datastatus=1, bsed=" + today
            + ", bsled=2999-12-31, hisversion=V0002, sourcevid=900001, id=4}"));
        String enabled = host.run("op enable", "fields", "rows hbp_hisdept");
        assertTrue(enabled.contains("  enable = 1\n"));
        // Enabling on the card sets the form's enable to 1 and also enables the V0002 row 900001
        // that the current row mirrors.
        assertTrue(enabled.contains("{number=D04, enable=1, boid=4, iscurrentversion=false, datastatus=1, bsed=" + today
            + ", bsled=2999-12-31, hisversion=V0002, id=900001}"), "the version it mirrors too");
    }

    @Test
    void theHistoryListConfirmsTheSelectedTempVersionAndDeletesTheSelectedVersion() throws Exception {
        ScriptHost host = new ScriptHost();
        String row = "row hbp_hisdept {\"number\":\"D09\",\"status\":\"C\",\"boid\":9,\"bsled\":\"2999-12-31\",";
        // Record 9 has effective V0001 as row 91 and a temp version 93 from 2099-01-01. Confirm
        // change is bound to the history version service.
        host.run("entity hbp_hisdept number name status boid iscurrentversion:boolean datastatus:combo=-3/Temp,0/ToBeEffective,1/Effective,2/Invalid "
                + "bsed:date bsled:date hisversion sourcevid",
            "opservice hbp_hisdept confirmchange kd.hr.hbp.business.domain.service.impl.newhismodel.HisLineTimeVersionService",
            "row perm_userrole {\"id\":1,\"user\":1,\"entity\":\"hbp_hisdept\"}",
            row + "\"name\":\"Port\",\"iscurrentversion\":true,\"datastatus\":\"1\",\"bsed\":\"2024-01-01\",\"hisversion\":\"V0001\",\"id\":9}",
            row + "\"name\":\"Port\",\"iscurrentversion\":false,\"datastatus\":\"1\",\"bsed\":\"2024-01-01\",\"hisversion\":\"V0001\",\"id\":91}",
            row + "\"name\":\"Port East\",\"iscurrentversion\":false,\"datastatus\":\"-3\",\"bsed\":\"2099-01-01\",\"id\":93}",
            "show pkid 9", "form hbp_hisdept kd.hr.hbp.formplugin.web.newhismodel.HisLineTimeTplFormEdit", "op showhisversion",
            "childlist kd.hr.hbp.formplugin.web.newhismodel.HisLineTimeTplListPlugin");
        String confirmed = host.run("select 93", "op confirmchange", "rows hbp_hisdept");
        // Confirming temp version 93 makes it V0002 with datastatus 0 from 2099-01-01.
        assertTrue(confirmed.contains("name=Port East, status=C, boid=9, iscurrentversion=false, datastatus=0, bsed=2099-01-01, bsled=2999-12-31, hisversion=V0002, id=93}"));
        // V0001 is cut to 2098-12-31, the day before V0002 starts.
        assertTrue(confirmed.contains("name=Port, status=C, boid=9, iscurrentversion=false, datastatus=1, bsed=2024-01-01, bsled=2098-12-31, hisversion=V0001, id=91}"));
        // Deleting the selected version leaves only the Port rows in the list and removes row 93
        // from the store.
        String deleted = host.run("op his_delete", "rows hbp_hisdept");
        assertTrue(deleted.contains("rows: Port  selected"), deleted);
        assertFalse(after(deleted, "rows").contains("id=93}"));
    }
}
