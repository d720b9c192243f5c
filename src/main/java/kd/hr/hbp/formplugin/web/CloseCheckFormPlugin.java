/*
 * Asks the user to confirm before a bill edit page closes with unsaved changes, listing which
 * header fields and which entry rows changed. afterBindData clears the dirty state once data is
 * loaded, so loading itself is not reported as an edit. beforeClosed builds the change list, shows
 * a confirm box and cancels the close. When the user picks the exit button, confirmCallBack sets
 * closeConfirmStatus and closes the view again; the second beforeClosed call sees the flag, resets
 * it and lets the close through. Subclasses exclude fields by overriding getUnCheckFields.
 */
package kd.hr.hbp.formplugin.web;

import com.google.common.collect.Lists;

import java.text.MessageFormat;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DataEntityState;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityType;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 单据卡片编辑页面窗口关闭时检测修改内容变化
 */
public class CloseCheckFormPlugin extends AbstractFormPlugin {


    /**
     * Set only by confirmCallBack just before it closes the view, so the next beforeClosed skips
     * the check once; beforeClosed resets it so later closes are checked again.
     */
    protected boolean closeConfirmStatus = false;

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Values set while binding would otherwise count as user edits when the page closes.
        DataEntityState dataEntityState = this.getModel().getDataEntity().getDataEntityState();
        dataEntityState.setDirty(false);
    }

    @Override
    public void beforeClosed(BeforeClosedEvent event) {
        super.beforeClosed(event);
        if (this.closeConfirmStatus) {
            this.closeConfirmStatus = false;
            return;
        }
        DataEntityState dataEntityState = this.getModel().getDataEntity().getDataEntityState();
        boolean dataEntityDirty = dataEntityState.getDataEntityDirty();
        // Only closes that request a data-change check are examined. Either dirty flag opens this
        // branch, but the prompt still appears only if a non-excluded changed field is found
        // below.
        if (event.isCheckDataChange() && (dataEntityDirty || this.getModel().getDataChanged())) {
            ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("page_close", this);
            Map<Integer, String> btnNameMaps = new HashMap<>();
            // Cancel returns to editing and Yes exits without saving; confirmCallBack reacts only
            // to Yes.
            btnNameMaps.put(MessageBoxResult.Cancel.getValue(), ResManager.loadKDString("返回编辑", "CloseCheckFormPlugin_1", "hrmp-hbp-formplugin"));
            btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("直接退出", "CloseCheckFormPlugin_2", "hrmp-hbp-formplugin"));
            MessageBoxOptions options = MessageBoxOptions.OKCancel;
            // The line separator fills the {0} placeholder, so the headline spans two lines.
            String msg = MessageFormat.format(ResManager.loadKDString("检测到您有更改内容，是否不保存直接退出？{0}若不保存，将丢失这些更改。"
                    ,"CloseCheckFormPlugin_3", "hrmp-hbp-formplugin"), System.lineSeparator());
            List<String> unCheckField = getUnCheckFields();
            String mainEntityNum = this.getModel().getDataEntityType().getName();
            Map<String, EntityType> allEntities = this.getModel().getDataEntityType().getAllEntities();
            String mainEntityMsg = ResManager.loadKDString("单据头字段变动：%s。", "CloseCheckFormPlugin_4", "hrmp-hbp-formplugin");
            List<String> mainEntityChangedFields = Lists.newArrayListWithCapacity(10);
            String entryMsg = ResManager.loadKDString("%1$s第%2$s行变动字段：%3$s", "CloseCheckFormPlugin_5", "hrmp-hbp-formplugin");
            List<String> allEntryMsg = Lists.newArrayListWithCapacity(10);
            // The key equal to the main entity name is read from the header's dirty properties;
            // every other key is read as an entry collection and checked row by row using each
            // row's business-changed properties.
            for (Map.Entry<String, EntityType> entityTypeEntry : allEntities.entrySet()) {
                if (HRStringUtils.equals(entityTypeEntry.getKey(), mainEntityNum)) {
                    for (IDataEntityProperty property : dataEntityState.GetDirtyProperties()) {
                        if (unCheckField.contains(property.getName())) {
                            continue;
                        }
                        mainEntityChangedFields.add(property.getDisplayName().getLocaleValue());
                    }
                } else {
                    DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(entityTypeEntry.getKey());
                    String entryName = entityTypeEntry.getValue().getDisplayName().getLocaleValue();
                    int rowIndex = 0;
                    for (DynamicObject entryRow : entryEntity) {
                        List<String> entryChangedFields = Lists.newArrayListWithCapacity(10);
                        Iterable<IDataEntityProperty> bizChangedProperties = entryRow.getDataEntityState().getBizChangedProperties();
                        for (IDataEntityProperty bizChangedProperty : bizChangedProperties) {
                            if (unCheckField.contains(bizChangedProperty.getName())) {
                                continue;
                            }
                            entryChangedFields.add(bizChangedProperty.getDisplayName().getLocaleValue());
                        }
                        // Rows with no reportable change add no line, but rowIndex still advances,
                        // so numbering is 1-based by position: a change only in the third row is
                        // reported as row 3.
                        if(!entryChangedFields.isEmpty()) {
                            allEntryMsg.add(String.format(entryMsg, entryName,
                                    rowIndex + 1,
                                    String.join(",", entryChangedFields)));
                        }
                        rowIndex = rowIndex + 1;
                    }
                }
            }
            // If every changed field is in the excluded list, the event is not cancelled and the
            // page closes without a prompt.
            if(mainEntityChangedFields.isEmpty() && allEntryMsg.isEmpty()) {
                return;
            }
            StringBuilder finalMsg = new StringBuilder();
            if(!mainEntityChangedFields.isEmpty()) {
               finalMsg.append(String.format(mainEntityMsg,String.join(",", mainEntityChangedFields)));
               finalMsg.append("\r\n");
            }
            for (String entryMsgStr : allEntryMsg) {
                finalMsg.append(entryMsgStr);
                finalMsg.append("\r\n");
            }
            // Each segment ends with \r\n and the last two characters are cut off to drop the
            // trailing one; the builder cannot be empty here because of the check above.
            this.getView().showConfirm(msg,
                    finalMsg.substring(0,finalMsg.length() - 2),
                    options, ConfirmTypes.Save,
                    confirmCallBacks, btnNameMaps);
            event.setCancel(true);
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        // Any other callback id or result leaves the page open for further editing.
        if (HRStringUtils.equals("page_close", event.getCallBackId()) && MessageBoxResult.Yes.equals(event.getResult())) {
            this.closeConfirmStatus = true;
            this.getView().close();
        }
    }

    /**
     * 不参与变更检测的字段，子界面重写方法实现
     *
     * @return 字段标识集合
     */
    protected List<String> getUnCheckFields() {
        // An empty list excludes nothing, so every changed field is reported.
        return Lists.newArrayListWithCapacity(10);
    }
}
