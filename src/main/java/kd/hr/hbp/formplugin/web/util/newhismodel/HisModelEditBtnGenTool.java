/*
 * Rebuilds and toggles the toolbar buttons of history-model edit and list forms. Builder methods
 * delete existing toolbar items and then add control maps made by the private gen helpers, each of
 * which appends one or two BarItemAp buttons with a fixed key, a localized caption and an
 * operation key to a shared list, so the call order of the helpers is the button order. Display
 * methods only switch visibility: they read button keys from the form's runtime metadata (the
 * children of "tbmain"), sometimes add generated keys, and then show or hide each key by
 * membership in a fixed set. The page cache entry "openrevise" decides whether the revise button
 * appears after a new-version save or a confirmed change.
 */
package kd.hr.hbp.formplugin.web.util.newhismodel;

import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.container.Container;
import kd.bos.form.control.Toolbar;
import kd.bos.list.ListShowParameter;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.form.BasedataFormAp;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.control.BarItemAp;
import kd.hr.hbp.common.constants.newhismodel.HisLineTimeTplConstants;
import kd.hr.hbp.common.constants.newhismodel.HisSysConstants;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 历史模型表单按钮统一生成工具类
 */
public class HisModelEditBtnGenTool implements HisLineTimeTplConstants, HisSysConstants {

    /**
     * 创建历史基础资料编辑保存按钮
     *
     * @param view 视图
     */
    public static void createBdBillEditSaveBtn(IFormView view) {
        // Returns silently when the form has no "tbmain" control, so callers need no null check;
        // every edit-form builder below opens with the same guard.
        Container toolBar = (Container)view.getControl("tbmain");
        if (toolBar == null) {
            return;
        }
        // The metadata save button is removed first because the generated save button reuses the
        // key "bar_save"; insertControls at index 0 then puts it at the front instead of appending
        // it.
        toolBar.deleteControls(new String[] {"bar_save"});
        List<Map<String, Object>> items = Lists.newArrayListWithExpectedSize(16);
        genSaveHisBtn(items);
        toolBar.insertControls(0, items);
    }

    /**
     * 明细修订按钮条展示
     *
     * @param view 视图
     */
    public static void displayReviseBtnBar(IFormView view) {
        // Keys come only from metadata children of "tbmain", so buttons generated at runtime, such
        // as tblclosehis, are not toggled here and keep their current visibility.
        Set<String> btnSet = getAllEditBtnKeySet(view);
        Set<String> displaySet = new HashSet<>(Arrays.asList("bar_save", "bar_close"));
        // Each metadata button is shown only if it is save or close; for a toolbar with bar_new,
        // bar_save and bar_close, only bar_new ends up hidden.
        for (String btn : btnSet) {
            if (displaySet.contains(btn)) {
                view.setVisible(Boolean.TRUE, btn);
            } else {
                view.setVisible(Boolean.FALSE, btn);
            }
        }
    }

    /**
     * 新版本保存完成后，按钮显示逻辑
     *
     * @param view 视图
     */
    public static void displayAfterNewVersionSave(IFormView view) {

        // Uses the list with default keys so that generated buttons such as bar_revise and
        // confirmchange are toggled as well; a key may appear twice, which only repeats its
        // setVisible call.
        List<String> btnSet = getAllEditBtnKeyWithDefault(view);
        Set<String> disPlaySet = new HashSet<>(16);
        disPlaySet.add("tblclosehis");
        // Revise is shown only when the cached value equals "1"; for any other value bar_revise
        // stays in btnSet but not in disPlaySet, so the loop hides it.
        String enableRevise = view.getPageCache().get("openrevise");
        if (HRStringUtils.equals(enableRevise, "1")) {
            disPlaySet.add("bar_revise");
        }
        for (String btn : btnSet) {
            if (disPlaySet.contains(btn)) {
                view.setVisible(Boolean.TRUE, btn);
            } else {
                view.setVisible(Boolean.FALSE, btn);
            }
        }
    }

    /**
     * 版本修订按钮条（出现修订按钮以及版本修订记录，关闭按钮）
     *
     * @param view 视图
     */
    public static void displayReviseVersionSave(IFormView view) {
        Set<String> btnSet = getAllEditBtnKeySet(view);
        // tblclosehis is generated rather than defined in metadata, so it is added by hand; the
        // helper returns a new HashSet, so adding to it is allowed.
        btnSet.add("tblclosehis");
        Set<String> disPlaySet =
            new HashSet<>(Arrays.asList("bar_revise", "bar_reviserecord", "bar_close", "tblclosehis"));
        for (String btn : btnSet) {
            if (disPlaySet.contains(btn)) {
                view.setVisible(Boolean.TRUE, btn);
            } else {
                view.setVisible(Boolean.FALSE, btn);
            }
        }
    }

    /**
     * 版本修订-保存后，按钮隐藏
     *
     * @param view 视图
     */
    public static void hideAfterReviseSave(IFormView view) {
        Set<String> btnSet = getAllEditBtnKeySet(view);
        btnSet.add("tblclosehis");
        // The logic is inverted here: any key not in hideSet becomes visible, including
        // tblclosehis and bar_revise, so a new metadata button would be shown by default after a
        // revise save.
        Set<String> hideSet = new HashSet<>(Arrays.asList("bar_save", "bar_saveandnew", "bar_more", "bar_new",
            "bar_modify", "bar_delete", "bar_submit", "bar_audit", "baritemap", "bar_reviserecord"));
        for (String btn : btnSet) {
            if (hideSet.contains(btn)) {
                view.setVisible(Boolean.FALSE, btn);
            } else {
                view.setVisible(Boolean.TRUE, btn);
            }
        }
    }

    /**
     * 创建历史版本修订相关按钮条
     *
     * @param view 视图
     */
    public static void createBillEditReviseBtnBar(IFormView view, String fromPage) {
        List<Map<String, Object>> items = Lists.newArrayListWithExpectedSize(16);
        Container toolBar = (Container)view.getControl("tbmain");
        if (toolBar == null) {
            return;
        }
        // The default keys cover buttons that an earlier builder call may have generated, so
        // calling this again does not leave duplicates on the toolbar.
        List<String> btnList = getAllEditBtnKeyWithDefault(view);
        toolBar.deleteControls(btnList.toArray(new String[0]));
        // With fromPage "revise" the bar becomes save, revise, revision history and exit; with any
        // other value only the exit button is added.
        if (HRStringUtils.equals("revise", fromPage)) {
            genSaveHisBtn(items);
            genReviseBtn(items);
        }
        // 修订也需要关闭功能
        genCloseBtn(items);
        toolBar.addControls(items);
    }

    /**
     * 编辑界面左侧时间轴（溯源和变更）
     *
     * @param view      视图
     * @param needAudit needAudit
     */
    public static void createBillEditHisBtnBar(IFormView view, boolean needAudit) {
        Container toolBar = (Container)view.getControl("tbmain");
        if (toolBar == null) {
            return;
        }
        List<String> btnList = getAllEditBtnKeyWithDefault(view);
        // These extra keys are buttons this method itself generates, so a repeated call removes
        // the previous copies before adding new ones.
        btnList.add("hisversionbtn");
        btnList.add("tblclosehis");
        btnList.add("bar_close");

        // 需要保留的按钮
        Set<String> remainedBtn = new HashSet<>(1);
        remainedBtn.add("bar_disable");
        remainedBtn.add("bar_delete");
        remainedBtn.add("bar_saveandnew");
        remainedBtn.add("bar_submit");
        remainedBtn.add("bar_audit");

        for (String btn : btnList) {
            if (!remainedBtn.contains(btn)) {
                toolBar.deleteControls(new String[] {btn});
            }
        }

        // The resulting order is change, then save and confirm (or confirm without audit), then
        // revise, revision history, history info and exit; needAudit true gives 7 buttons and
        // false gives 6.
        List<Map<String, Object>> items = Lists.newArrayListWithExpectedSize(16);
        // 变更按钮
        genChangeBtn(items);
        // The change button keeps the key "insertdatabtn", and it is hidden right after being
        // queued.
        view.setVisible(Boolean.FALSE, "insertdatabtn");
        // 确认变更
        if (needAudit) {
            // 溯源保存
            genSaveHisBtn(items);
            // 确认变更
            genConfirmChangeBtn(items);
        } else {
            // 确认变更
            genConfirmChangeBtnNoAudit(items);
        }

        genReviseBtn(items);
        genHisInfoBtn(items);
        // hisversionbtn is hidden even though it was generated a few lines earlier, and the kept
        // buttons other than bar_disable are hidden as well.
        view.setVisible(Boolean.FALSE, "hisversionbtn", "bar_delete", "bar_saveandnew", "bar_submit", "bar_audit");

        genCloseBtn(items);
        toolBar.addControls(items);
    }

    /**
     * Strips every metadata and default button so that exit is the only button left, and also
     * hides the control "pagepanel".
     */
    public static void onlyCloseBtnBar(IFormView view) {
        Container toolBar = (Container)view.getControl("tbmain");
        if (toolBar == null) {
            return;
        }

        List<String> btnList = getAllEditBtnKeyWithDefault(view);
        for (String btn : btnList) {
            toolBar.deleteControls(new String[] {btn});
        }
        List<Map<String, Object>> items = Lists.newArrayListWithExpectedSize(16);
        genCloseBtn(items);
        toolBar.addControls(items);
        view.setVisible(Boolean.FALSE, "pagepanel");
    }

    public static void afterConfirmChangeHisBtnBar(IFormView view) {
        // Read before toggling because bar_revise is set after the loop; without the override, the
        // loop would show bar_revise whenever it is present, since it is not in hideSet.
        String enableRevise = view.getPageCache().get("openrevise");
        Set<String> btnSet = getAllEditBtnKeySet(view);
        btnSet.add("confirmchange");
        btnSet.add("tblclosehis");
        btnSet.add("hisversionbtn");
        // bar_close and confirmchange are hidden, so the generated tblclosehis remains the only
        // exit once a change is confirmed.
        Set<String> hideSet = new HashSet<>(Arrays.asList("bar_save", "bar_saveandnew", "bar_more", "bar_new",
            "bar_modify", "bar_submit", "bar_audit", "baritemap", "confirmchange", "bar_reviserecord", "bar_close"));
        for (String btn : btnSet) {
            if (hideSet.contains(btn)) {
                view.setVisible(Boolean.FALSE, btn);
            } else {
                view.setVisible(Boolean.TRUE, btn);
            }
        }
        if (HRStringUtils.equals(enableRevise, "1")) {
            view.setVisible(Boolean.TRUE, "bar_revise");
        } else {
            view.setVisible(Boolean.FALSE, "bar_revise");
        }
        // changedescription is not a toolbar key, so it is hidden on its own outside the loop.
        view.setVisible(Boolean.FALSE, "changedescription");
    }

    /**
     * Adds two buttons, revise and revision history; both use setCommitValidate(true).
     */
    private static void genReviseBtn(List<Map<String, Object>> items) {
        BarItemAp reviseBtn = new BarItemAp();
        reviseBtn.setKey("bar_revise");
        reviseBtn.setName(
            new LocaleString(ResManager.loadKDString("修订", "HisModelEditBtnGenTool_7", "hrmp-hbp-formplugin")));
        reviseBtn.setOperationKey("revise");
        reviseBtn.setCommitValidate(true);
        items.add(reviseBtn.createControl());

        BarItemAp reviseRecordBtn = new BarItemAp();
        reviseRecordBtn.setKey("bar_reviserecord");
        reviseRecordBtn.setName(new LocaleString(
            ResManager.loadKDString("版本修订历史", "HisModelEditBtnGenTool_8", "hrmp-hbp-formplugin")));
        reviseRecordBtn.setOperationKey("reviserecord");
        reviseRecordBtn.setCommitValidate(true);
        items.add(reviseRecordBtn.createControl());
    }

    /**
     * 溯源等左侧列表表单按钮工具（新增数据版本、确认变更、删除、版本对比、刷新、关闭）
     *
     * @param view      视图
     * @param needAudit needAudit
     */
    public static void createBillListHisBtnBar(IFormView view, boolean needAudit) {
        // List forms use the toolbar "toolbarap" rather than "tbmain".
        Container toolBar = ((Container)view.getControl("toolbarap"));
        if (toolBar == null) {
            return;
        }
        // getAllListBtnKey casts the show parameter to ListShowParameter, so this must run on a
        // form that was opened as a list.
        List<String> btnList = getAllListBtnKey(view);
        List<Map<String, Object>> items = Lists.newArrayListWithExpectedSize(16);
        toolBar.deleteControls(btnList.toArray(new String[0]));
        // 删除通用定义的按钮
        toolBar.deleteControls(new String[] {"insertdatabtn", "confirmchange", "versionchangecomparebtn",
            "deletehisbtn", "tblrefreshhis", "tblclosehis"});
        // 新增数据版本
        genNewHisVersionBtn(items);
        // 确认变更、删除按钮
        if (needAudit) {
            genConfirmChangeBtn(items);
            // 删除
            genDeleteHisBtn(items);
        }
        // 版本对比
        genVersionChangeCompareBtn(items);
        // 刷新
        genRefreshBtn(items);
        // 关闭按钮
        genCloseBtn(items);
        toolBar.addControls(items);
    }

    /**
     * 非历史记录表单列表按钮工具类
     *
     * @param view      视图
     * @param needAudit needAudit
     */
    public static void createNonHisListBtnBar(IFormView view, boolean needAudit) {
        // The same control is fetched again as a Container further down for addControls; both
        // references point to "toolbarap".
        Toolbar toolbar = (Toolbar)view.getControl("toolbarap");
        if (toolbar == null) {
            return;
        }

        List<String> btnList = getAllListBtnKey(view);
        // 删除自定义按钮
        toolbar.deleteControls(new String[] {"tbl_auditconfirmchange", "tbl_deletehis", "versionchangecomparebtn",
            "tblrefreshhis", "tblclosehis"});
        toolbar.deleteControls(btnList.toArray(new String[0]));

        List<Map<String, Object>> items = Lists.newArrayListWithExpectedSize(16);
        Container toolBar = (Container)view.getControl("toolbarap");

        // Uses its own keys and operation keys (tbl_auditconfirmchange, deletehis), which differ
        // from those in createBillListHisBtnBar.
        if (needAudit) {
            // 确认变更按钮
            BarItemAp confirmChangeBtn = new BarItemAp();
            confirmChangeBtn.setKey("tbl_auditconfirmchange");
            confirmChangeBtn.setName(
                new LocaleString(ResManager.loadKDString("确认变更", "HisModelEditBtnGenTool_2", "hrmp-hbp-formplugin")));
            confirmChangeBtn.setOperationKey("audithisconfirmchange");
            items.add(confirmChangeBtn.createControl());
            // 删除
            BarItemAp deleteBtn = new BarItemAp();
            deleteBtn.setKey("tbl_deletehis");
            deleteBtn
                .setName(new LocaleString(ResManager.loadKDString("删除", "HisModelEditBtnGenTool_3", "hrmp-hbp-formplugin")));
            deleteBtn.setOperationKey("deletehis");
            items.add(deleteBtn.createControl());
        }
        // 版本对比按钮
        genVersionChangeCompareBtn(items);
        // 刷新
        genRefreshBtn(items);
        // 关闭
        genCloseBtn(items);
        toolBar.addControls(items);
    }

    /**
     * 非历史表单编辑界面按钮条
     *
     * @param view      视图
     * @param needAudit needAudit
     */
    public static void createBillEditNonHisBtnBar(IFormView view, boolean needAudit) {
        Container toolBar = (Container)view.getControl("tbmain");
        if (toolBar == null) {
            return;
        }
        // Unlike the history builders, this starts from metadata keys without defaults and adds
        // only tblclosehis.
        List<String> btnList = getAllEditBtnKey(view);
        btnList.add("tblclosehis");
        toolBar.deleteControls(btnList.toArray(new String[0]));
        // 去掉保存、修订和关闭按钮
        toolBar.deleteControls(new String[] {"bar_save", "tblclosehis", "bar_revise", "bar_reviserecord"});
        List<Map<String, Object>> items = Lists.newArrayListWithExpectedSize(16);
        Map<String, Object> customParams = view.getFormShowParameter().getCustomParams();
        // fromPage comes from the custom parameters the form was opened with; "revise" selects the
        // revise-only bar below.
        String fromPage = (String)customParams.get("fromPage");

        // The revise path returns early, so the needAudit branch below never runs for it.
        if (HRStringUtils.equals(fromPage, "revise")) {
            // 修订保存按钮
            genSaveHisBtn(items);
            // 修订按钮
            genReviseBtn(items);
            genCloseBtn(items);
            toolBar.addControls(items);
            return;
        }

        // With audit the bar is change save plus audited confirm; without audit it is a single
        // confirm, and both cases then get revise, revision history and exit.
        if (needAudit) {
            // 保存按钮
            genNonChangeSaveBtn(items);
            // 确认变更按钮
            genNonAuditConfirmChange(items);
        } else {
            // 确认变更按钮
            genNonConfirmChange(items);
        }
        genReviseBtn(items);
        genCloseBtn(items);
        toolBar.addControls(items);
    }

    /**
     * Changes visibility only and adds or deletes nothing; the toolbar guard just skips forms
     * without "tbmain".
     */
    public static void createBillEditNonHisBtnBarForRevise(IFormView view, boolean needAudit) {
        Container toolBar = (Container)view.getControl("tbmain");
        if (toolBar == null) {
            return;
        }
        Set<String> btnSet = getAllEditBtnKeySet(view);
        // 仅显示保存和关闭按钮
        Set<String> hisBtnReviseSet = new HashSet<>(Arrays.asList("bar_save", "bar_close"));
        for (String btn : btnSet) {
            if (hisBtnReviseSet.contains(btn)) {
                view.setVisible(Boolean.TRUE, btn);
            } else {
                view.setVisible(Boolean.FALSE, btn);
            }
        }
    }

    /**
     * Resolves the form number to its metadata id, loads the runtime FormMetadata on every call,
     * and collects the keys of direct children of the first item keyed "tbmain"; deeper
     * descendants are not included, and without "tbmain" the set is empty.
     */
    private static Set<String> getAllEditBtnKeySet(IFormView view) {
        FormShowParameter parameter = view.getFormShowParameter();
        String id = MetadataDao.getIdByNumber(parameter.getFormId(), MetaCategory.Form);
        FormMetadata formMeta = (FormMetadata)MetadataDao.readRuntimeMeta(id, MetaCategory.Form);
        List<ControlAp<?>> allItems = formMeta.getItems();
        Set<String> btnSet = new HashSet<>(16);
        Optional<ControlAp<?>> tbMain =
            allItems.stream().filter(item -> HRStringUtils.equals(item.getKey(), "tbmain")).findFirst();
        tbMain.ifPresent(mainAp -> {
            String mainId = mainAp.getId();
            btnSet.addAll(allItems.stream().filter(item -> HRStringUtils.equals(mainId, item.getParentId())).map(i -> i.getKey())
                .collect(Collectors.toSet()));
        });
        return btnSet;
    }

    /**
     * Same lookup as getAllEditBtnKeySet, but it returns a growable list so callers can append
     * keys; collecting through a set removes duplicates and leaves the order unspecified.
     */
    private static List<String> getAllEditBtnKey(IFormView view) {
        FormShowParameter parameter = view.getFormShowParameter();
        String id = MetadataDao.getIdByNumber(parameter.getFormId(), MetaCategory.Form);
        FormMetadata formMeta = (FormMetadata)MetadataDao.readRuntimeMeta(id, MetaCategory.Form);
        List<ControlAp<?>> allItems = formMeta.getItems();
        List<String> btnList = Lists.newArrayListWithCapacity(16);
        Optional<ControlAp<?>> tbMain =
            allItems.stream().filter(item -> HRStringUtils.equals(item.getKey(), "tbmain")).findFirst();
        tbMain.ifPresent(mainAp -> {
            String mainId = mainAp.getId();
            btnList.addAll(allItems.stream().filter(item -> HRStringUtils.equals(mainId, item.getParentId())).map(i -> i.getKey())
                .collect(Collectors.toSet()));
        });
        return btnList;
    }

    /**
     * Appends keys that builders generate or that other flows expect, whether or not metadata
     * defines them, so the list may contain duplicates.
     */
    private static List<String> getAllEditBtnKeyWithDefault(IFormView view) {
        List<String> btnList = getAllEditBtnKey(view);
        btnList.add("bar_disable");
        btnList.add("bar_save");
        btnList.add("tblclosehis");
        btnList.add("bar_revise");
        btnList.add("bar_reviserecord");
        btnList.add("insertdatabtn");
        btnList.add("bar_close");
        btnList.add("confirmchange");
        return btnList;
    }

    /**
     * Reads metadata for the bill form behind the list, takes the first BasedataFormAp, and
     * collects the direct children of its list toolbar "_toolbar_"; if either is missing, the list
     * is empty.
     */
    private static List<String> getAllListBtnKey(IFormView view) {
        ListShowParameter parameter = (ListShowParameter)view.getFormShowParameter();
        String id = MetadataDao.getIdByNumber(parameter.getBillFormId(), MetaCategory.Form);
        FormMetadata formMeta = (FormMetadata)MetadataDao.readRuntimeMeta(id, MetaCategory.Form);
        List<ControlAp<?>> allItems = formMeta.getItems();
        List<String> btnList = Lists.newArrayListWithCapacity(16);
        allItems.stream().filter(controlAp -> controlAp instanceof BasedataFormAp).findFirst().ifPresent(listAp -> {
            List<ControlAp<?>> allListItems = ((BasedataFormAp)listAp).getListMeta().getItems();
            allListItems.stream().filter(controlAp -> HRStringUtils.equals(controlAp.getKey(), "_toolbar_")).findFirst()
                .ifPresent(toolBar -> {
                    String toolBarId = toolBar.getId();
                    btnList.addAll(allListItems.stream().filter(control -> HRStringUtils.equals(control.getParentId(), toolBarId))
                        .map(i -> i.getKey()).collect(Collectors.toList()));
                });
        });

        return btnList;
    }

    /**
     * Used on non-history edit forms without audit; both its key and its operation key are
     * distinct from the audited variant below.
     */
    private static void genNonConfirmChange(List<Map<String, Object>> items) {
        // 确认变更按钮
        BarItemAp confirmChangeBtn = new BarItemAp();
        confirmChangeBtn.setKey("bar_confirmchange");
        confirmChangeBtn.setName(
            new LocaleString(ResManager.loadKDString("确认变更", "HisModelEditBtnGenTool_2", "hrmp-hbp-formplugin")));
        confirmChangeBtn.setOperationKey("confirmchange");
        confirmChangeBtn.setCommitValidate(true);
        items.add(confirmChangeBtn.createControl());
    }

    private static void genNonAuditConfirmChange(List<Map<String, Object>> items) {
        // 确认变更按钮
        BarItemAp confirmChangeBtn = new BarItemAp();
        confirmChangeBtn.setKey("bar_auditconfirmchange");
        confirmChangeBtn.setName(
            new LocaleString(ResManager.loadKDString("确认变更", "HisModelEditBtnGenTool_2", "hrmp-hbp-formplugin")));
        confirmChangeBtn.setOperationKey("auditconfirmchange");
        confirmChangeBtn.setCommitValidate(true);
        items.add(confirmChangeBtn.createControl());
    }

    /**
     * Shares the key "insertdatabtn" with genChangeBtn but uses a different caption and operation,
     * so a toolbar should get only one of the two.
     */
    private static void genNewHisVersionBtn(List<Map<String, Object>> items) {
        BarItemAp insertDataBtn = new BarItemAp();
        insertDataBtn.setKey("insertdatabtn");
        insertDataBtn.setName(
            new LocaleString(ResManager.loadKDString("新增数据版本", "HisModelEditBtnGenTool_0", "hrmp-hbp-formplugin")));
        insertDataBtn.setOperationKey("newhisversion");
        items.add(insertDataBtn.createControl());
    }

    /**
     * Same key as the new-version button, but with operation "insertdata_his", used on the
     * edit-form history bar.
     */
    private static void genChangeBtn(List<Map<String, Object>> items) {
        BarItemAp insertDataBtn = new BarItemAp();
        insertDataBtn.setKey("insertdatabtn");
        insertDataBtn
            .setName(new LocaleString(ResManager.loadKDString("变更", "HisModelEditBtnGenTool_10", "hrmp-hbp-formplugin")));
        insertDataBtn.setOperationKey("insertdata_his");
        items.add(insertDataBtn.createControl());
    }

    /**
     * Reuses the key "bar_save", which is why callers delete the metadata save button before
     * adding this one.
     */
    private static void genSaveHisBtn(List<Map<String, Object>> items) {
        BarItemAp saveBtn = new BarItemAp();
        saveBtn.setKey("bar_save");
        saveBtn.setName(new LocaleString(ResManager.loadKDString("保存", "HisModelEditBtnGenTool_1", "hrmp-hbp-formplugin")));
        saveBtn.setOperationKey("save");
        saveBtn.setCommitValidate(true);
        items.add(saveBtn.createControl());
    }

    private static void genVersionChangeCompareBtn(List<Map<String, Object>> items) {
        BarItemAp confirmChangeBtn = new BarItemAp();
        confirmChangeBtn.setKey("versionchangecomparebtn");
        confirmChangeBtn
            .setName(new LocaleString(ResManager.loadKDString("版本对比", "HisModelEditBtnGenTool_6", "hrmp-hbp-formplugin")));
        confirmChangeBtn.setOperationKey("versionchangecompare");
        confirmChangeBtn.setCommitValidate(true);
        items.add(confirmChangeBtn.createControl());
    }

    /**
     * This and the no-audit variant share the key "confirmchange" and differ only in operation
     * key, so handlers must tell them apart by operation.
     */
    private static void genConfirmChangeBtn(List<Map<String, Object>> items) {
        // 确认变更按钮
        BarItemAp confirmChangeBtn = new BarItemAp();
        confirmChangeBtn.setKey("confirmchange");
        confirmChangeBtn.setName(
            new LocaleString(ResManager.loadKDString("确认变更", "HisModelEditBtnGenTool_2", "hrmp-hbp-formplugin")));
        confirmChangeBtn.setOperationKey("confirmchange");
        confirmChangeBtn.setCommitValidate(true);
        items.add(confirmChangeBtn.createControl());
    }

    private static void genConfirmChangeBtnNoAudit(List<Map<String, Object>> items) {
        // 确认变更按钮
        BarItemAp confirmChangeBtn = new BarItemAp();
        confirmChangeBtn.setKey("confirmchange");
        confirmChangeBtn.setName(
            new LocaleString(ResManager.loadKDString("确认变更", "HisModelEditBtnGenTool_2", "hrmp-hbp-formplugin")));
        // 不需要审核的溯源
        confirmChangeBtn.setOperationKey("confirmchangenoaudit");
        confirmChangeBtn.setCommitValidate(true);
        items.add(confirmChangeBtn.createControl());
    }

    /**
     * Unlike most buttons here, delete, refresh and exit do not set commit validation.
     */
    private static void genDeleteHisBtn(List<Map<String, Object>> items) {
        // 删除按钮
        BarItemAp deleteHisBtn = new BarItemAp();
        deleteHisBtn.setKey("deletehisbtn");
        deleteHisBtn
            .setName(new LocaleString(ResManager.loadKDString("删除", "HisModelEditBtnGenTool_3", "hrmp-hbp-formplugin")));
        deleteHisBtn.setOperationKey("his_delete");
        items.add(deleteHisBtn.createControl());
    }

    private static void genRefreshBtn(List<Map<String, Object>> items) {
        BarItemAp refreshBtn = new BarItemAp();
        refreshBtn.setKey("tblrefreshhis");
        refreshBtn.setName(new LocaleString(ResManager.loadKDString("刷新", "HisModelEditBtnGenTool_4", "hrmp-hbp-formplugin")));
        refreshBtn.setOperationKey("refresh");
        items.add(refreshBtn.createControl());
    }

    /**
     * Every builder calls this last, so exit is always the final button; its key "tblclosehis" is
     * the reason callers keep adding that key to their deletion and toggle lists.
     */
    private static void genCloseBtn(List<Map<String, Object>> items) {
        BarItemAp closeBtn = new BarItemAp();
        closeBtn.setKey("tblclosehis");
        closeBtn.setName(new LocaleString(ResManager.loadKDString("退出", "HisModelEditBtnGenTool_5", "hrmp-hbp-formplugin")));
        closeBtn.setOperationKey("close");
        items.add(closeBtn.createControl());
    }

    /**
     * Deletes both exit keys from the given toolbar before queuing a new exit button, so the bar
     * ends up with a single exit.
     */
    private static void genCloseBtnWithDelete(List<Map<String, Object>> items, Container toolBar) {
        toolBar.deleteControls(new String[] {"tblclosehis", "bar_close"});
        BarItemAp closeBtn = new BarItemAp();
        closeBtn.setKey("tblclosehis");
        closeBtn.setName(new LocaleString(ResManager.loadKDString("退出", "HisModelEditBtnGenTool_5", "hrmp-hbp-formplugin")));
        closeBtn.setOperationKey("close");
        items.add(closeBtn.createControl());
    }

    /**
     * Uses the key "bar_changesave" rather than "bar_save", so deleting "bar_save" does not remove
     * it.
     */
    private static void genNonChangeSaveBtn(List<Map<String, Object>> items) {
        BarItemAp saveBtn = new BarItemAp();
        saveBtn.setKey("bar_changesave");
        saveBtn.setName(new LocaleString(ResManager.loadKDString("保存", "HisModelEditBtnGenTool_1", "hrmp-hbp-formplugin")));
        saveBtn.setOperationKey("changesave");
        saveBtn.setCommitValidate(true);
        items.add(saveBtn.createControl());
    }

    /**
     * Generates the history version info button; createBillEditHisBtnBar hides it right after
     * adding it.
     */
    private static void genHisInfoBtn(List<Map<String, Object>> items) {
        BarItemAp btn = new BarItemAp();
        btn.setKey("hisversionbtn");
        btn.setName(new LocaleString(
            ResManager.loadKDString("历史版本信息", "HisModelEditBtnGenTool_9", "hrmp-hbp-formplugin")));
        btn.setOperationKey("showhisversion");
        btn.setCommitValidate(true);
        items.add(btn.createControl());
    }

}
