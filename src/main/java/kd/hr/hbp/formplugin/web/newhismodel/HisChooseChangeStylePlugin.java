/*
 * Runs a dialog where the user picks how a history timeline gets its next version: create a new
 * version, or modify an existing temporary version. When the form is created, it loads the
 * temporary versions for the entity id and boid passed in by the parent view and fills the version
 * entry grid with them. The radio group hides the grid for the new-version style and shows it
 * otherwise. A hyperlink in a grid row opens that version in a view window. On confirm, the dialog
 * hands the chosen style back to the parent, plus the id of a selected row when a temporary
 * version is being modified.
 */
package kd.hr.hbp.formplugin.web.newhismodel;

import com.google.common.collect.Maps;

import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.hr.hbp.business.application.impl.common.HRLongValueParseService;
import kd.hr.hbp.business.domain.repository.HisLineTimeDao;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.util.newhismodel.HisShowFormHandler;

/**
 * 弹出框
 * 选择历史时间线新增版本的方式
 */
public class HisChooseChangeStylePlugin extends AbstractFormPlugin implements HyperLinkClickListener {
    private static final String VERSION_ENTRY = "versionentry";
    private static final String VERSION_ENTRY_ID = "entryid";
    private static final String CHANGE_STYLE = "radiogroupfield";
    /**
     * These radio values are also what goes back to the parent: "1" alone, or "2" stored under the
     * radio field's key.
     */
    private static final String STYLE_NEW_VERSION = "1";
    private static final String STYLE_MODIFY_TEMP_VERSION = "2";
    private static final String OP_CONFIRM = "confirm";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registering here makes clicks on hyperlink cells in the version grid reach
        // hyperLinkClick below.
        EntryGrid entry = this.getView().getControl(VERSION_ENTRY);
        entry.addHyperClickListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject event) {
        // 从父界面获取实体和boid值
        String entityId = (String) getView().getFormShowParameter().getCustomParam("entityId");
        // The parse service turns the raw "boid" entry of the parent's custom parameter map into a
        // Long.
        Long boId = HRLongValueParseService.getInstance()
                .getLongValueFromMap(getView().getFormShowParameter().getCustomParams(), "boid");

        DynamicObjectCollection tempVersions = HisLineTimeDao.getInstance().queryAllTempVersions(entityId, boId);
        DynamicObjectCollection versionEntry = this.getModel().getDataEntity()
                .getDynamicObjectCollection(VERSION_ENTRY);
        // Only missing rows are added: with 3 temporary versions and 1 existing row, 2 rows are
        // created; if the grid already has more rows than versions, none are removed and the extra
        // rows keep their old values.
        int createRowCount = tempVersions.size() - versionEntry.getRowCount();
        if (createRowCount > 0) {
            this.getModel().batchCreateNewEntryRow(VERSION_ENTRY, createRowCount);
        }
        for (int i = 0; i < tempVersions.size(); i++) {
            // The hidden entryid column holds each version's primary key, which hyperLinkClick and
            // the confirm check read back by row index.
            this.getModel().setValue(VERSION_ENTRY_ID, tempVersions.get(i).get("id"), i);
            this.getModel().setValue("number", tempVersions.get(i).get("number"), i);
            this.getModel().setValue("name", tempVersions.get(i).get("name"), i);
            this.getModel().setValue("modifier",
                    tempVersions.get(i).get("modifier"), i);
            this.getModel().setValue("modifytime",
                    tempVersions.get(i).get("modifytime"), i);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        // 单选组：修改变动方式
        String key = args.getProperty().getName();
        if (HRStringUtils.equals(CHANGE_STYLE, key)) {
            // Only the first change set's new value is checked; any value other than "1",
            // including an empty one, leaves the grid visible.
            String style = (String) args.getChangeSet()[0].getNewValue();
            if (HRStringUtils.equals(style, STYLE_NEW_VERSION)) {
                this.getView().setVisible(Boolean.FALSE, VERSION_ENTRY);
            } else {
                this.getView().setVisible(Boolean.TRUE, VERSION_ENTRY);
            }
        }
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent event) {
        // 点击查看临时版本单据打开档案子界面
        int rowIndex = event.getRowIndex();
        // The row's stored id, together with the parent's entity id, selects the temporary version
        // record to open.
        long pkId = (long) this.getModel().getValue(VERSION_ENTRY_ID, rowIndex);
        String entityId = (String) getView().getFormShowParameter().getCustomParam("entityId");
        HisShowFormHandler.getInstance().openHisDataEditByViewWindow(getView(), entityId, pkId);
    }

    /**
     * 确认时将变动方式及所选行的临时版本返回给父界面
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate op = (AbstractOperate) args.getSource();
        String operateKey = op.getOperateKey();
        if (HRStringUtils.equals(operateKey, OP_CONFIRM)) {
            String changeStyle = (String) this.getModel().getValue(CHANGE_STYLE);
            // The new-version style returns a bare string, while the modify style returns a map,
            // so the parent has to handle both shapes.
            if (HRStringUtils.equals(changeStyle, STYLE_NEW_VERSION)) {
                this.getView().returnDataToParent(STYLE_NEW_VERSION);
            } else {
                EntryGrid entry = this.getView().getControl(VERSION_ENTRY);
                int[] selectedRows = entry.getEntryState().getSelectedRows();
                // With no row selected, the dialog shows a tip and cancels the operation, so it
                // stays open and returns nothing.
                if (selectedRows.length == 0) {
                    this.getView().showTipNotification(
                            ResManager.loadKDString("请选择数据。", "HisChooseChangeStylePlugin_01", "hrmp-hbp-formplugin"));
                    args.setCancel(true);
                    return;
                }
                Map<String, Object> map = Maps.newHashMapWithExpectedSize(2);
                map.put(CHANGE_STYLE, STYLE_MODIFY_TEMP_VERSION);
                // The id returned comes from the first row in the selectedRows array, not from the
                // current focus row.
                int selectedRowIndex = selectedRows[0];
                map.put("tempVersionId", this.getModel().getValue(VERSION_ENTRY_ID, selectedRowIndex));
                this.getView().returnDataToParent(map);
            }
        }
    }
}
