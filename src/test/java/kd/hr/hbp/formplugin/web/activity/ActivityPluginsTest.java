/*
 * Loads the workflow, activity instances, users and bills from a shared script, then drives the
 * activity bill form and list plugins and the reject, transfer and template forms. Each test
 * checks the status, handler and opinion of an activity instance and the deal user on the bill.
 * The records method replays the script only up to its first "user " line, so every test starts
 * signed in with no form open, and opens its own forms through run. The current user is restored
 * after each test because the script changes the shared request context.
 */
package kd.hr.hbp.formplugin.web.activity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.FormView;
import host.PluginHost;
import host.Store;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;

class ActivityPluginsTest {

    /**
     * Package prefix used to name the plugin classes in the form, list and child lines.
     */
    private static final String PKG = "kd.hr.hbp.formplugin.web.activity.";

    private final PluginHost host = new PluginHost(new PrintStream(OutputStream.nullOutputStream()));

    /** The script sets the current user; the next tests get back the one before. */
    private final long userBefore = RequestContext.get().getCurrUserId();

    @AfterEach
    void restoreUser() {
        RequestContext.get().setUserId(userBefore);
    }

    /** The workflow, activity instances, users and bills of the example script. */
    @BeforeEach
    void records() throws Exception {
        for (String line : Files.readAllLines(Path.of("stubs/activity.script"))) {
            host.run(line);
            // The line that signs in the user is run before the loop stops, so the tests run as
            // that user.
            if (line.startsWith("user ")) {
                return;
            }
        }
    }

    private void run(String... lines) throws Exception {
        for (String line : lines) {
            host.run(line);
        }
    }

    /**
     * Reads an activity instance straight from the store, so the assertions see what the plugins
     * wrote.
     */
    private static DynamicObject ins(long id) {
        return Store.current().get("hrcs_activityins", id);
    }

    private boolean visible(String key) {
        return host.view().getControl(key).isVisible();
    }

    @Test
    void billFormAndListActionsDependOnTheTaskStatusAndRecordTheDealUser() throws Exception {
        // Bill 2's instance 12 allows all four actions; consenting moves it to "30", and the bill
        // gets deal user 7, a deal time and bill status "C".
        run("show pkid 2", "form hrtest_actbill " + PKG + "ActivityBillTplPlugin");
        assertTrue(visible("consent") && visible("reject") && visible("terminate") && visible("transfer"));
        run("op consent");
        assertEquals("30", ins(12).get("taskstatus"));
        DynamicObject bill = Store.current().get("hrtest_actbill", 2L);
        assertEquals(7L, bill.get("dealuser"));
        assertNotNull(bill.get("dealtime"));
        assertEquals("C", bill.get("billstatus"));
        run("op viewflowpicture");
        assertEquals("flow chart of bill 9002", FormView.shown().get(FormView.shown().size() - 1));

        // Bill 3's task hides every action, and terminating it is refused with a tip.
        run("close", "show pkid 3", "form hrtest_actbill " + PKG + "ActivityBillTplPlugin");
        assertFalse(visible("consent") || visible("reject") || visible("terminate") || visible("transfer"));
        run("op terminate");
        assertEquals("tip: 只有待分配或运行中的任务允许终止。", host.view().getMessages().get(0));

        // On the list, two selected rows are refused and instance 15 stays at "20"; with one row
        // selected it moves to "40" and the bill records the deal user.
        run("close", "list hrtest_actbill " + PKG + "ActivityBillTplListPlugin", "select 1 4", "op terminate");
        assertEquals(List.of("tip: 请选择一条数据。"), host.view().getMessages());
        assertEquals("20", ins(15).get("taskstatus"));
        run("select 4", "op terminate");
        assertEquals("40", ins(15).get("taskstatus"));
        assertEquals(7L, Store.current().get("hrtest_actbill", 4L).get("dealuser"));
    }

    @Test
    void rejectDialogOffersTheEarlierNodesAndRejectsToTheChosenOne() throws Exception {
        // The bill view is kept so that its success message can be checked after the reject dialog
        // closes.
        run("show pkid 1", "form hrtest_actbill " + PKG + "ActivityBillTplPlugin", "op reject");
        FormView bill = host.view();
        assertEquals("hbp_activityreject", bill.getShownForms().get(0).getFormId());
        // The combo control must be registered before the child plugin opens so that the plugin
        // can fill its items.
        run("control rejectto ComboEdit", "child " + PKG + "ActivityRejectPlugin");
        List<String> items = ((ComboEdit) host.view().getControl("rejectto")).getComboItems().stream()
                .map(ComboItem::getValue).collect(Collectors.toList());
        assertEquals(List.of("UserTask_1", "UserTask_2"), items);
        // The rejectbacktonode control is shown for UserTask_1 and hidden for UserTask_2.
        run("set rejectto UserTask_2");
        assertFalse(visible("rejectbacktonode"));
        run("set rejectto UserTask_1");
        assertTrue(visible("rejectbacktonode"));
        // Confirming without a reason is refused and instance 11 keeps "20".
        run("op confirm");
        assertEquals(List.of("tip: 请按要求填写数据。"), host.view().getMessages());
        assertEquals("20", ins(11).get("taskstatus"));
        // With a reason, the instance moves to "50" at the chosen node with the reason as its
        // opinion.
        run("set reason \"papers-missing\"", "op confirm", "close");
        assertEquals("50", ins(11).get("taskstatus"));
        assertEquals("UserTask_1", ins(11).get("wfnode"));
        assertEquals("papers-missing", ins(11).get("opinion"));
        assertTrue(bill.getMessages().contains("success: 操作成功"));
    }

    @Test
    void rejectRefusedByTheServiceReturnsNoSuccessAndLeavesTheDealUser() throws Exception {
        // Rewriting instance 11 as already at "30" just before confirming makes the service
        // refuse: there is an error message, no return data, and the bill's deal user stays null.
        run("show pkid 1", "form hrtest_actbill " + PKG + "ActivityBillTplPlugin", "op reject", "control rejectto ComboEdit",
                "child " + PKG + "ActivityRejectPlugin", "set rejectto UserTask_2", "set reason \"late\"",
                "row hrcs_activityins {\"id\":11,\"number\":\"ACT-11\",\"taskstatus\":\"30\"}", "op confirm");
        assertEquals(List.of("error: 任务已处理，不能再处理。"), host.view().getMessages());
        assertEquals(null, host.view().getReturnData());
        assertEquals(null, Store.current().get("hrtest_actbill", 1L).get("dealuser"));
    }

    @Test
    void transferDialogNeedsHandlerAndDescriptionThenHandsTheTaskOver() throws Exception {
        // A handler alone is refused; once a description is added, the task passes to user 8 with
        // that description as its opinion, and "success" is returned to the parent.
        run("show pkid 2", "form hrtest_actbill " + PKG + "ActivityBillTplPlugin", "op transfer",
                "child " + PKG + "ActivityTransferPlugin", "set handlers 8", "op confirm");
        assertEquals(List.of("tip: 请按要求填写数据。"), host.view().getMessages());
        assertEquals(null, ins(12).get("handler"));
        run("set description \"Kim-takes-over\"", "op confirm");
        assertEquals(8L, ins(12).get("handler"));
        assertEquals("Kim-takes-over", ins(12).get("opinion"));
        assertEquals("success", host.view().getReturnData());
    }

    @Test
    void customSubmitConsentsTheGivenInstanceAndSetsTheEndTime() throws Exception {
        // The instance id is typed as text: "x12" is not an integer and is refused, leaving the
        // status at "10"; "12" consents instance 12 with opinion "OK" and fills the end time.
        run("entity hrtest_acttpl activityinsid:text actualendtime:date", "form hrtest_acttpl " + PKG + "ActivityTemplateFormPlugin",
                "set activityinsid \"x12\"", "bar cussubmit cussubmit");
        assertEquals(List.of("tip: 活动实例ID必须为整数类型。"), host.view().getMessages());
        assertEquals("10", ins(12).get("taskstatus"));
        run("set activityinsid \"12\"", "bar cussubmit cussubmit");
        assertEquals("30", ins(12).get("taskstatus"));
        assertEquals("OK", ins(12).get("opinion"));
        assertNotNull(host.view().getModel().getValue("actualendtime"));
    }
}
