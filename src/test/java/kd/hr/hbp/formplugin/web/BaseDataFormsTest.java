/*
 * Opens base-data form plugins through a PluginHost fed text lines. "entity" and "row" lines set
 * up metadata and records, "show" lines set show parameters read by the next "form" or "list", and
 * lines such as "set", "close", "answer", "op" and "click" act on the view opened last. Outcomes
 * are read from the view's state and from the last message FormView recorded. Host output goes to
 * a discarding stream.
 */
package kd.hr.hbp.formplugin.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import host.DataModel;
import host.FormView;
import host.PluginHost;
import host.Store;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.events.InitImportDataEventArgs;
import kd.bos.entity.property.BillStatusProp;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.FormShowParameter;
import kd.bos.form.container.Container;
import kd.bos.form.control.Label;
import kd.bos.form.control.TreeView;
import kd.bos.form.plugin.AbstractFormPlugin;

/** The base-data forms' jobs, driven as stubs/basedata.script does. */
class BaseDataFormsTest {

    /**
     * Prefix joined with the plugin class names given relative to this package.
     */
    private static final String WEB = "kd.hr.hbp.formplugin.web.";
    /**
     * An instance field, so each test method starts on its own host. FormView's shown list is read
     * statically and may hold earlier entries, so only its last entry is checked.
     */
    private final PluginHost host = new PluginHost(new PrintStream(OutputStream.nullOutputStream()));

    /**
     * Feeds each line in order and returns the view the host holds afterwards, which is the one
     * opened last.
     */
    private FormView run(String... lines) throws ReflectiveOperationException {
        for (String line : lines) {
            host.run(line);
        }
        return host.view();
    }

    /**
     * Throws if nothing has been shown yet, since index -1 is out of range.
     */
    private static String lastShown() {
        List<String> shown = FormView.shown();
        return shown.get(shown.size() - 1);
    }

    /**
     * Declares an entry entity and a header whose entryentity points to it. Stores record 1 with
     * status C and one entry row, then opens it in EDIT with the named plugin.
     */
    private FormView skill(String plugin) throws ReflectiveOperationException {
        return run("entity hr_skill_entry skill level", "entity hr_skill number name remark status entryentity:entry=hr_skill_entry",
                "row hr_skill {\"id\":1,\"number\":\"S01\",\"name\":\"Java\",\"status\":\"C\",\"entryentity\":[{\"skill\":\"core\"}]}",
                "show status EDIT", "show pkid 1", "form hr_skill " + WEB + plugin);
    }

    @Test
    void closeAsksOnlyAfterACheckedChangeAndClosesOnExit() throws ReflectiveOperationException {
        FormView view = skill("HRBaseDataCommonEdit");
        // A change to status alone closes without a prompt, so status is not among the checked
        // fields.
        run("set status B", "close");
        assertTrue(view.isClosed());
        view = skill("HRBaseDataCommonEdit");
        run("set name Java17", "close");
        // A name change makes close ask first, and the prompt lists the changed field between
        // pipes.
        assertTrue(lastShown().startsWith("confirm: 检测到您有更改内容") && lastShown().contains("| name |"), lastShown());
        run("answer Cancel");
        assertFalse(view.isClosed());
        // Cancel kept the form open; closing again asks again, and Yes closes it.
        run("close", "answer Yes");
        assertTrue(view.isClosed());
    }

    @Test
    void aRemovedEntryRowAsksOnCloseAndTheDetailNamesItWithTheHeaderChanges() throws ReflectiveOperationException {
        skill("HRBaseDataCommonEdit");
        run("delrow entryentity 0", "close");
        // A deleted entry row is named by entity and 1-based row.
        assertTrue(lastShown().contains("| hr_skill_entry row 1 removed |"), lastShown());
        // After Cancel, a header change is listed before the removed row, joined by "; ".
        run("answer Cancel", "set name Java17", "close");
        assertTrue(lastShown().contains("| name; hr_skill_entry row 1 removed |"), lastShown());
    }

    @Test
    void closePromptListsChangedHeaderFieldsEntryRowsAndAddedRows() throws ReflectiveOperationException {
        skill("HRCloseCheckFormPlugin");
        // Changes remark, the skill of row 0 and the skill of an added row 1. The prompt reports
        // row 0 as "第1行" and the added row as "第2行", so rows are numbered from 1.
        run("set remark note", "set skill lang 0", "addrow entryentity", "set skill sql 1", "close");
        assertTrue(lastShown().contains("单据头变动字段：remark。 / hr_skill_entry第1行变动字段：skill / hr_skill_entry新增了第2行。"),
                lastShown());
    }

    @Test
    void billStatusFollowsTheStatusFieldUnlessOpenedForViewing() throws ReflectiveOperationException {
        // Three records, one per status value A, B and C, for the bill-status mapping.
        run("entity hr_bill number status:billstatus", "row hr_bill {\"id\":1,\"status\":\"A\"}", "row hr_bill {\"id\":2,\"status\":\"B\"}",
                "row hr_bill {\"id\":3,\"status\":\"C\"}");
        // Without a pkid the bill opens as ADDNEW.
        assertEquals(BillOperationStatus.ADDNEW, run("form hr_bill " + WEB + "template.TemplateBillEdit").getBillStatus());
        // Status A gives EDIT, B gives SUBMIT (here with the unaudit variant) and C gives AUDIT.
        assertEquals(BillOperationStatus.EDIT, run("show pkid 1", "form hr_bill " + WEB + "template.TemplateBillEdit").getBillStatus());
        assertEquals(BillOperationStatus.SUBMIT, run("show pkid 2", "form hr_bill " + WEB + "template.UnAuditTemplateBillEdit").getBillStatus());
        assertEquals(BillOperationStatus.AUDIT, run("show pkid 3", "form hr_bill " + WEB + "template.TemplateBillEdit").getBillStatus());
        // A VIEW show status overrides the mapping from record 3's status C.
        assertEquals(BillOperationStatus.VIEW, run("show status VIEW", "show pkid 3", "form hr_bill " + WEB + "template.TemplateBillEdit").getBillStatus());
    }

    @Test
    void templateFormIsRefusedByTheLicenceCheckAndBehindItFollowsTheAuditConfiguration() throws ReflectiveOperationException {
        // The config row turns on the audit check for hr_skill; the entity inherits the common
        // template and gets a caption.
        FormView view = run("entity hbp_basedataconfig entity auditcheck:boolean",
                "row hbp_basedataconfig {\"id\":1,\"entity\":\"hr_skill\",\"auditcheck\":true}",
                "entity hr_skill number name:locale status:billstatus", "inherit hr_skill hbp_commontpl", "caption hr_skill 技能",
                "row hr_skill {\"id\":1,\"number\":\"S01\",\"name\":\"Java\",\"status\":\"B\"}",
                "show status EDIT", "show pkid 1", "form hr_skill " + WEB + "template.HRBaseDataTplEdit");
        // The licence check refuses the open and closes the form.
        assertTrue(view.isClosed());
        assertTrue(lastShown().startsWith("open refused: 没有有效的许可证书"), lastShown());
        // The caption still joins the entity caption and the record name with a hyphen.
        assertEquals("技能-Java", view.getFormShowParameter().getCaption());
        // behind the check: the form's events driven directly
        AbstractFormPlugin plugin = view.getPlugins().get(0);
        ((DataModel) view.getModel()).load(Store.current().get("hr_skill", 1L));
        // With the open refused, the record is loaded into the model by hand and afterBindData is
        // called directly to reach the plugin's own logic.
        plugin.afterBindData(new EventObject(view));
        // With audit configured, status B maps to SUBMIT and the audit and disable buttons show.
        assertEquals(BillOperationStatus.SUBMIT, view.getBillStatus());
        assertTrue(view.getControl("bar_audit").isVisible() && view.getControl("bar_disable").isVisible());
        view.invokeOperation("new");
        // The "new" operation sets the title to a prefix plus the entity caption.
        assertEquals("新增技能", view.getTitle());
    }

    @Test
    void templateFormWithoutAuditHidesTheAuditButtonsAndResetsTheStatusAfterSave() throws ReflectiveOperationException {
        // Without a config row the audit check is off for hr_skill.
        FormView view = run("entity hr_skill number name:locale status:billstatus", "inherit hr_skill hbp_commontpl", "caption hr_skill 技能",
                "row hr_skill {\"id\":1,\"number\":\"S01\",\"name\":\"Java\",\"status\":\"C\"}",
                "row hr_skill {\"id\":2,\"number\":\"S02\",\"name\":\"Go\",\"status\":\"C\"}",
                "show status EDIT", "show pkid 1", "form hr_skill " + WEB + "template.HRBaseDataTplEdit");
        ((DataModel) view.getModel()).load(Store.current().get("hr_skill", 1L));
        view.getPlugins().get(0).afterBindData(new EventObject(view));
        // initImportData sets the status field's default to C when audit is off.
        view.getPlugins().get(0).initImportData(new InitImportDataEventArgs(view));
        assertEquals("C", ((BillStatusProp) view.getModel().getProperty("status")).getDefValue());
        // Record status C gives EDIT when audit is off, and the submit button is hidden.
        assertEquals(BillOperationStatus.EDIT, view.getBillStatus());
        assertFalse(view.getControl("bar_submit").isVisible());
        view.invokeOperation("save");
        // Saving sets the status value to A.
        assertEquals("A", view.getModel().getValue("status"));
        // The title joins caption and record name; after delete it names record 2.
        assertEquals("技能-Java", view.getTitle());
        view.invokeOperation("delete");
        assertEquals("技能-Go", view.getTitle());
    }

    @Test
    void importedBaseDataGetsTheTemplatesDefaultStatus() throws ReflectiveOperationException {
        // Only hr_cert has audit turned on, and bos_formmeta maps each entity to the template
        // plugin so the import can find it.
        run("entity hbp_basedataconfig entity auditcheck:boolean", "row hbp_basedataconfig {\"id\":1,\"entity\":\"hr_cert\",\"auditcheck\":true}",
                "entity bos_formmeta name plugins");
        for (String entity : List.of("hr_course", "hr_cert")) {
            // Each entity gets its own formmeta row, a one-row workbook with a "#"-joined header
            // code, a field key, a caption and one value, and an import in "new" mode.
            run("entity " + entity + " number:text status:billstatus", "row bos_formmeta {\"id\":\"" + entity + "\",\"plugins\":\"" + WEB + "template.HRBaseDataTplEdit\"}",
                    "cells " + entity + ".xlsx s 0 s#" + entity + "#T1", "cells " + entity + ".xlsx s 2 number", "cells " + entity + ".xlsx s 3 *编号", "cells " + entity + ".xlsx s 4 N1",
                    "import " + WEB + "imp.HRBatchImportPlugin " + entity + " new " + entity + ".xlsx");
        }
        // hr_course, without audit, gets default status C, and hr_cert, with audit, gets A.
        assertEquals("C", Store.current().query("hr_course", (kd.bos.orm.query.QFilter) null).get(0).getString("status"));
        assertEquals("A", Store.current().query("hr_cert", (kd.bos.orm.query.QFilter) null).get(0).getString("status"));
    }

    @Test
    void certificateCheckRefusesEveryCheckedOpenButALookupList() throws ReflectiveOperationException {
        run("entity hr_skill number name", "row hr_skill {\"id\":1,\"name\":\"Java\"}");
        // With no licence the edit form closes and the message names the entity.
        assertTrue(run("form hr_skill " + WEB + "cert.HRCertCheckEdit").isClosed());
        assertTrue(lastShown().endsWith("licence server unavailable, hr_skill is not licensed"), lastShown());
        // A plain list is refused too, but one opened as a lookup stays open.
        assertTrue(run("list hr_skill " + WEB + "cert.HRCertCheckList").isClosed());
        assertFalse(run("show lookup true", "list hr_skill " + WEB + "cert.HRCertCheckList").isClosed());
    }

    @Test
    void presetRecordsOpenReadOnlyAndCustomControlsLockByBillStatus() throws ReflectiveOperationException {
        run("entity hr_level number issyspreset:boolean", "row hr_level {\"id\":1,\"issyspreset\":true}");
        // Record 1 is flagged preset, so an EDIT request opens with both operation and bill status
        // VIEW.
        FormView view = run("show status EDIT", "show billstatus EDIT", "show pkid 1", "form hr_level " + WEB + "HRBaseDataCommonFieldLockEdit");
        assertEquals(OperationStatus.VIEW, view.getFormShowParameter().getStatus());
        assertEquals(BillOperationStatus.VIEW, view.getBillStatus());
        view = run("entity hr_card number status:billstatus", "row hr_card {\"id\":1,\"status\":\"A\"}", "control photo CustomControl submit,audit",
                "show status EDIT", "show billstatus EDIT", "show pkid 1", "form hr_card " + WEB + "HRCustomControlPlugin", "op submit", "op unsubmit");
        // The control is registered for submit and audit. It receives EDIT on open with status A,
        // VIEW after submit and EDIT after unsubmit.
        assertEquals(List.of("EDIT", "VIEW", "EDIT"), ((CustomControl) view.getControl("photo")).getSent());
    }

    @Test
    void tabCaptionNamesTheRecordAndUrlOpensWithoutParentAreRefused() throws ReflectiveOperationException {
        FormView view = run("entity bos_user issuper", "row bos_user {\"id\":2,\"issuper\":true}", "entity hr_job number name",
                "row hr_job {\"id\":1,\"name\":\"Engineer\"}", "form hr_job " + WEB + "ForbidUrlOpenPlugin");
        assertTrue(view.isClosed());
        // With no pkid and the default user, the open is refused with a fixed message.
        assertEquals("open refused: 禁止打开页面", lastShown());
        // User 2 is flagged super and opens the same form; the user is then switched back to 1.
        assertFalse(run("user 2", "form hr_job " + WEB + "ForbidUrlOpenPlugin", "user 1").isClosed());
        run("close");
        // With a pkid the form opens for user 1.
        assertFalse(run("show pkid 1", "form hr_job " + WEB + "ForbidUrlOpenPlugin").isClosed());
        run("caption hr_job 职位", "show status EDIT", "show pkid 1", "app hrmp", "form hr_job " + WEB + "HRUpdateTabNameEdit");
        // The tab caption joins the entity caption and the record name with " - ".
        assertTrue(lastShown().matches("tab of page\\d+: 职位 - Engineer"), lastShown());
        run("close", "close", "entity hr_grade number", "row hr_grade {\"id\":3,\"number\":\"G7\"}", "permitem hr_grade p7", "permcontrol hr_grade false");
        // Opened from app hrmp with permission item p7 while permcontrol is false, the form is
        // refused; with permcontrol true it opens.
        assertTrue(run("app hrmp p7", "form hr_grade " + WEB + "ForbidUrlOpenPlugin").isClosed());
        assertFalse(run("permcontrol hr_grade true", "app hrmp p7", "form hr_grade " + WEB + "ForbidUrlOpenPlugin").isClosed());
        run("close", "show status EDIT", "show pkid 3", "app hrmp", "form hr_grade " + WEB + "HRUpdateTabNameEdit");
        // hr_grade has no caption and no name field, so the tab falls back to the entity id and
        // the number.
        assertTrue(lastShown().matches("tab of page\\d+: hr_grade - G7"), lastShown());
    }

    @Test
    void mapPickerFillsTheCompanyAddressAndCityOrAsksForAPoint() throws ReflectiveOperationException {
        FormView company = run("entity bd_admindivision number:integer name", "row bd_admindivision {\"id\":1,\"number\":330100,\"name\":\"杭州\"}",
                "entity hr_company mapaddress:text businessaddress:text city", "form hr_company " + WEB + "HRMapOperationPlugin");
        // Clicking the field opens a child map form, and "op donothing" with no point picked only
        // shows a prompt.
        run("click mapaddress", "entity hbp_map mapcity:text mapprovince:text mapaddress:text", "control mapcontrolap MapControl",
                "child " + WEB + "HRDynamicFormMapPlugin", "op donothing");
        assertEquals("message: 请点击地图上的定位红点，然后点击确定按钮以便获取定位信息。", lastShown());
        run("pick mapcontrolap {\"city\":\"杭州市\",\"province\":\"浙江省\",\"address\":\"{address=文三路90号}\"}", "op donothing");
        // The division whose number is 330100 fills city, and the text inside the picked address
        // string fills both address fields.
        assertEquals(330100, company.getModel().getValue("city"));
        assertEquals("文三路90号", company.getModel().getValue("businessaddress"));
        assertEquals("文三路90号", company.getModel().getValue("mapaddress"));
    }

    @Test
    void personCardsShowTheirParametersAndTheCredentialsFetchedByKey() throws ReflectiveOperationException {
        FormView address = run("entity hr_address addressad fulladdress:locale", "control addressad FieldEdit", "control fulladdress FieldEdit",
                "show addressad \"1001\"", "show fulladdress {\"zh_CN\":\"西湖区\",\"en_US\":\"Xihu\"}", "form hr_address " + WEB + "control.AddressEditPlugin",
                "click btnconfirm");
        // Confirm returns both show parameters as they were given, with the locale map as a
        // LocaleString.
        assertEquals(Map.of("addressad", "1001", "fulladdress", LocaleString.fromMap(Map.of("zh_CN", "西湖区", "en_US", "Xihu"))),
                address.getReturnData());
        FormView bank = run("entity hr_bankcard name", "control banknameap Label", "control bankdepositap Label", "control usernameap Label",
                "control bankcardnumap Label", "control cardflexpanelap Container", "show bankName 招行", "show bankCardEditForm hrpi_bankcard",
                "show bankCardPK 7", "form hr_bankcard " + WEB + "control.BankCardPlugin", "click editap");
        // The label shows the bankName parameter as given.
        assertEquals("招行", ((Label) bank.getControl("banknameap")).getText());
        FormView contacts = run("entity hr_contacts name", "control cardflexpanelap Container", "control nameap Label", "control relationap Label",
                "control phoneap Label", "show contactsName 李四", "show contactsBGImageKey /img/c.png", "form hr_contacts " + WEB + "control.ContactsPlugin");
        assertEquals("李四", ((Label) contacts.getControl("nameap")).getText());
        // Name and background image come straight from the show parameters.
        assertEquals("/img/c.png", ((Container) contacts.getControl("cardflexpanelap")).getBackgroundImg());
        // Clicking editap opens the form named by bankCardEditForm in EDIT.
        FormShowParameter edit = bank.getShownForms().get(0);
        assertEquals("hrpi_bankcard", edit.getFormId());
        assertEquals(OperationStatus.EDIT, edit.getStatus());
        // Three credentials: one with an expiry date, one with no fixed term, one with neither.
        run("entity hrpi_credentials person number country expirationdate:date isnofixedterm:boolean",
                "row hrpi_credentials {\"id\":11,\"person\":\"张三\",\"expirationdate\":\"2030-05-01\",\"isnofixedterm\":false}",
                "row hrpi_credentials {\"id\":12,\"person\":\"张三\",\"isnofixedterm\":true}",
                "row hrpi_credentials {\"id\":13,\"person\":\"张三\",\"isnofixedterm\":false}", "entity hr_credcard name");
        // Each pair is a credential pk and the expiry text its card should show: a date as
        // yyyy.MM.dd, or the fixed texts for no fixed term and for nothing filled in.
        for (String[] card : new String[][] {{"11", "2030.05.01"}, {"12", "至今"}, {"13", "未填写"}}) {
            FormView view = run("control cardflexpanelap Container", "control expirationdateap Label", "control personnameap Label",
                    "control credentialstypeap Label", "control credentialsnoap Label", "control otherinfonameap Label", "control otherinfoap Label",
                    "show countryCodeRight false", "show credentialsToolBar false", "show credentialsPK " + card[0], "show credentialsInfoAPP hrpi",
                    "show credentialsInfoInterface IHRPICredentialsService", "show credentialsInfoMethod getCredentialsInfo",
                    "form hr_credcard " + WEB + "control.CredentialsPlugin");
            assertEquals(card[1], ((Label) view.getControl("expirationdateap")).getText());
            // With countryCodeRight false the country code control is hidden.
            assertFalse(view.getControl("countrycodeap").isVisible());
            // Closes each card before the next opens.
            run("close");
        }
    }

    @Test
    void treeDemoShowsItsStaticTreeUnderAHiddenRoot() throws ReflectiveOperationException {
        FormView view = run("entity hr_demo name", "control treeviewap TreeView", "form hr_demo " + WEB + "HRTreeviewapDemoFormPlugIn",
                "node treeviewap 0-1");
        TreeView tree = view.getControl("treeviewap");
        assertFalse(tree.isRootVisible());
        // The root is hidden; node 0-1 has 15 children and 0-3 has two, listed by id.
        assertEquals(15, tree.getNodes().get("0-1").getChildren().size());
        assertEquals(List.of("0-3-1", "0-3-2"), tree.getNodes().get("0-3").getChildren().stream().map(node -> node.getId()).toList());
    }
}
