/*
 * Intercepts a form close and, when the header or any entry holds business-changed fields outside
 * getUnCheckFields, shows a confirm box listing them and cancels the close. beforeClosed first
 * asks getChangeMaps which entities changed. It then builds messages for those entities: header
 * field names, changed fields per entry row, and one line per entry for rows it reports as added.
 * Choosing to exit lands in confirmCallBack, which sets closeConfirmStatus and closes the client
 * form; the next beforeClosed resets the flag and lets that close pass.
 */
package kd.hr.hbp.formplugin.web;

import com.google.common.collect.Lists;

import java.text.MessageFormat;
import java.util.ArrayList;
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
import kd.bos.permission.formplugin.util.PermFormCommonUtil;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.util.HRStringUtils;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * desc:   关闭页面前检查数据变动并提示的插件
 *
 */
@ExcludeFromJacocoGeneratedReport
public class HRCloseCheckFormPlugin extends AbstractFormPlugin {


    /**
     * Covers one close: set on confirmed exit, cleared by the next beforeClosed. Protected so
     * subclasses can read or set it.
     */
    protected boolean closeConfirmStatus = false;


    /**
     * Left empty, so binding data does nothing in this plugin.
     */
    @Override
    public void afterBindData(EventObject e) {

    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        if (HRStringUtils.equals("page_close", event.getCallBackId())
                && MessageBoxResult.Yes.equals(event.getResult())) {
            this.closeConfirmStatus = true;
            // Closing passes through beforeClosed again, where the flag lets it through.
            PermFormCommonUtil.closeClientForm(this.getView());

        }
    }


    /**
     * 不检查变动的字段
     *
     * @return 字段名称集合
     */
    protected List<String> getUnCheckFields() {
        // Empty by default, so every changed field is reported; subclasses return the field names
        // to ignore.
        return Lists.newArrayListWithCapacity(10);
    }


    @Override
    public void beforeClosed(BeforeClosedEvent event) {
        if (this.closeConfirmStatus) {
            // Reset so a later close of the same form is checked again.
            this.closeConfirmStatus = false;
            return;
        }
        List<String> unCheckField = getUnCheckFields();
        Map<String, EntityType> allEntities = this.getModel().getDataEntityType().getAllEntities();
        String mainEntityNum = this.getModel().getDataEntityType().getName();
        DataEntityState dataEntityState = this.getModel().getDataEntity().getDataEntityState();
        // 先判断是否改变，如果是没改变则直接返回
        Map<String, Boolean> entityChangs = getChangeMaps(unCheckField, allEntities, mainEntityNum, dataEntityState);
        // An empty map means no checked field changed anywhere, so the form closes without a
        // prompt.
        if (entityChangs.size() == 0) {
            return;
        }
        // 提示框基本信息
        ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("page_close", this);
        Map<Integer, String> btnNameMaps = new HashMap<>();
        btnNameMaps.put(MessageBoxResult.Cancel.getValue(), ResManager.loadKDString("返回编辑", "HRCloseCheckFormPlugin_1", "hrmp-hbp-formplugin", new Object[0]));
        btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("直接退出", "HRCloseCheckFormPlugin_2", "hrmp-hbp-formplugin", new Object[0]));
        MessageBoxOptions options = MessageBoxOptions.OKCancel;
        String msg = MessageFormat.format(ResManager.loadKDString("检测到您有更改内容，是否不保存直接退出？{0}若不保存，将丢失这些更改。", "HRCloseCheckFormPlugin_3", "hrmp-hbp-formplugin", new Object[0]), System.lineSeparator());
        // 增加提示信息
        // 主实体提示语
        String mainEntityMsg = ResManager.loadKDString("单据头变动字段：%s。", "HRCloseCheckFormPlugin_4", "hrmp-hbp-formplugin", new Object[0]);
        List<String> mainEntityChangedFields = Lists.newArrayListWithCapacity(10);
        // 分录提示语
        String entryMsg = ResManager.loadKDString("%1$s第%2$s行变动字段：%3$s", "HRCloseCheckFormPlugin_5", "hrmp-hbp-formplugin", new Object[0]);
        String entryAddMsg = ResManager.loadKDString("%1$s新增了第%2$s行。", "HRCloseCheckFormPlugin_6", "hrmp-hbp-formplugin", new Object[0]);
        List<String> allEntryMsg = Lists.newArrayListWithCapacity(10);
        for (Map.Entry<String, EntityType> entityTypeEntry : allEntities.entrySet()) {
            String key = entityTypeEntry.getKey();
            // 单据头，没有变动取消
            if (HRStringUtils.equals(key, mainEntityNum)) {
                // A key missing from the map means no checked change in that entity; the map never
                // holds false.
                if (entityChangs.get(key) == null) {
                    continue;
                }
                Iterable<IDataEntityProperty> bizChangedProperties = dataEntityState.getBizChangedProperties();
                for (IDataEntityProperty property : bizChangedProperties) {
                    if (unCheckField.contains(property.getName())) {
                        continue;
                    }
                    // Display names in the current locale are listed, not field keys.
                    mainEntityChangedFields.add(property.getDisplayName().getLocaleValue());
                }
            } else {
                // 分录，没有变动处理
                if (entityChangs.get(key) == null) {
                    continue;
                }
                DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(key);
                String entryName = entityTypeEntry.getValue().getDisplayName().getLocaleValue();
                // 一行一行拼接
                int rowIndex = 0;
                // 收集新增行的数据行
                List<Integer> entryAddRows = Lists.newArrayListWithCapacity(10);
                // rowIndex is incremented before use, so rows are numbered from 1 in the messages.
                for (DynamicObject entryRow : entryEntity) {
                    rowIndex++;
                    List<String> entryChangedFields = Lists.newArrayListWithCapacity(10);
                    DataEntityState entryDataEntityState = entryRow.getDataEntityState();
                    // 判断是否新增行
                    if (entryDataEntityState.isPushChanged()) {
                        // Rows flagged by isPushChanged are counted as added, and their fields are
                        // not listed.
                        entryAddRows.add(rowIndex);
                        continue;
                    }
                    Iterable<IDataEntityProperty> bizChangedProperties = entryDataEntityState.getBizChangedProperties();
                    for (IDataEntityProperty bizChangedProperty : bizChangedProperties) {
                        if (unCheckField.contains(bizChangedProperty.getName())) {
                            continue;
                        }
                        entryChangedFields.add(bizChangedProperty.getDisplayName().getLocaleValue());
                    }
                    if (!entryChangedFields.isEmpty()) {
                        // For example, an entry shown as Education with School and Degree changed
                        // on its third row gives a line saying Education row 3 changed fields:
                        // School,Degree.
                        allEntryMsg.add(String.format(entryMsg, entryName, rowIndex, String.join(",", entryChangedFields)));
                    }
                }
                // 汇总新增行处理
                if (CollectionUtils.isNotEmpty(entryAddRows)) {
                    // Added rows are joined into one line per entry, e.g. rows 2 and 5 give 2,5,
                    // with a line separator appended.
                    allEntryMsg.add(String.format(entryAddMsg, entryName, StringUtils.join(entryAddRows, ",")) + System.lineSeparator());
                }
            }
        }

        // 汇总消息
        List<String> errMsg = new ArrayList<>(8);
        if (!mainEntityChangedFields.isEmpty()) {
            errMsg.add(String.format(mainEntityMsg, String.join(",", mainEntityChangedFields)));
        }
        if (!allEntryMsg.isEmpty()) {
            errMsg.addAll(allEntryMsg);
        }
        // If no message was built, the close goes ahead without a prompt.
        if (errMsg.isEmpty()) {
            return;
        }
        // The header message comes first, then entry messages in the iteration order of
        // getAllEntities, one per line.
        this.getView().showConfirm(msg, String.join(System.lineSeparator(), errMsg), options, ConfirmTypes.Save, confirmCallBacks, btnNameMaps);
        // cancel=true取消当前的关闭动作
        event.setCancel(true);
    }

    /**
     * 获取数据是否改变
     *
     * @param unCheckField    非检查字段
     * @param allEntities     所有的实体
     * @param mainEntityNum   entityNum
     * @param dataEntityState 状态
     * @return 改变集合
     */
    private Map<String, Boolean> getChangeMaps(List<String> unCheckField, Map<String, EntityType> allEntities, String mainEntityNum, DataEntityState dataEntityState) {
        // Maps each entity key to true when that entity has at least one changed field outside the
        // unchecked list; the initial capacity is only a size hint.
        Map<String, Boolean> entityChangs = new HashMap<>(3);
        for (Map.Entry<String, EntityType> entityTypeEntry : allEntities.entrySet()) {
            String key = entityTypeEntry.getKey();
            if (HRStringUtils.equals(key, mainEntityNum)) {
                Iterable<IDataEntityProperty> bizChangedProperties = dataEntityState.getBizChangedProperties();
                for (IDataEntityProperty property : bizChangedProperties) {
                    if (unCheckField.contains(property.getName())) {
                        continue;
                    }
                    // One qualifying header field is enough, so the loop stops; if every changed
                    // header field is named in unCheckField, the header gets no entry.
                    entityChangs.put(mainEntityNum, true);
                    break;
                }
            } else {
                DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(key);
                // Every row is scanned; the break below only ends the current row's field loop,
                // and repeated puts keep the same true value.
                for (DynamicObject entryRow : entryEntity) {
                    Iterable<IDataEntityProperty> bizChangedProperties = entryRow.getDataEntityState().getBizChangedProperties();
                    for (IDataEntityProperty bizChangedProperty : bizChangedProperties) {
                        if (unCheckField.contains(bizChangedProperty.getName())) {
                            continue;
                        }
                        entityChangs.put(key, true);
                        break;
                    }
                }
            }
        }
        return entityChangs;
    }

}
