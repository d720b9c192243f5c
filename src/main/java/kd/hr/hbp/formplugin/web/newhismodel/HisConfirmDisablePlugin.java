/*
 * Shows a list of history-model records that still need confirmation before being disabled, and
 * runs the disable operation on the rows the user selects. initialize points the embedded list at
 * the history entity named by the hisFormId parameter and registers this plugin as its column and
 * filter listener. afterBindData caches the disable date and picks the label text.
 * beforeDoOperation passes the selection and disable date to the his_disable operation as
 * variables, and afterDoOperation reports the outcome. When all listed rows were disabled it flags
 * the parent page; otherwise it opens a result form listing the rows left unprocessed.
 */
package kd.hr.hbp.formplugin.web.newhismodel;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Label;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.events.SetFilterListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.BillList;
import kd.bos.list.ListColumn;
import kd.bos.list.events.CreateListColumnsListener;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.constants.newhismodel.HisDisableOperateConstants;
import kd.hr.hbp.common.constants.newhismodel.HisFieldNameConstants;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.util.newhismodel.HisModelListCommonTool;

/**
 * Implementing CreateListColumnsListener and SetFilterListener lets initialize register this same
 * instance on the list, so createListColumns and setFilter below are called by the list.
 */
@ExcludeFromJacocoGeneratedReport
public class HisConfirmDisablePlugin extends AbstractBasePlugIn implements HisFieldNameConstants, HisDisableOperateConstants,
        CreateListColumnsListener, SetFilterListener {

    @Override
    public void initialize() {
        super.initialize();
        // The list's bill form id must be set here, before the list loads, so that it queries the
        // history entity passed in by the caller rather than this form's own entity.
        String hisFormId = (String) this.getView().getFormShowParameter().getCustomParam("hisFormId");
        BillList billList = this.getControl("billlistap");
        billList.setBillFormId(hisFormId);
        billList.addCreateListColumnsListener(this);
        billList.addSetFilterListener(this);
    }

    public void setFilter(SetFilterEvent event){
        //只显示待确认数据的当前版本
        List<Long> notConfirmIds = (List<Long>)this.getView().getFormShowParameter().getCustomParam("notConfirmIds");
        // Only rows whose iscurrentversion is '1' pass, so each record appears once as its current
        // version.
        event.getQFilters().add(new QFilter("iscurrentversion", "=", '1'));
        // Both filters must match, so the list holds exactly the current versions of the ids the
        // caller marked as not yet confirmed.
        event.getQFilters().add(new QFilter("id", "in", notConfirmIds));
    }

    @Override
    public void afterBindData(EventObject e){
        super.afterBindData(e);
        String disableDate = (String) this.getView().getFormShowParameter().getCustomParam("hisDisableDate");
        // The date is cached only when non-empty, so beforeDoOperation adds the hisDisableDate
        // variable only when the caller supplied one.
        if (HRStringUtils.isNotEmpty(disableDate)){
            this.getView().getPageCache().put("hisDisableDate", disableDate);
        }

        String hisFormId = (String) this.getView().getFormShowParameter().getCustomParam("hisFormId");
        this.getView().getPageCache().put("hisFormId", hisFormId);

        //根据历史模型配置是否设置禁用日期，确定提示文本
        Map<String, String> hisEntityEventMap = (Map<String,String>)HRMServiceHelper.invokeHRMPService("hrcs", "IHRCSHismodelService", "getHisEntityEventBo",
                new Object[]{hisFormId});
        // The map returned by the service must not be null; its setdisabledate value decides which
        // prompt is shown.
        String setDisableDate = hisEntityEventMap.get("setdisabledate");
        // Any value other than the exact string "true", including a missing key, replaces the
        // label with the text about pending versions being marked deleted.
        if (!HRStringUtils.equals(setDisableDate, "true")){
            Label label = this.getView().getControl("labelap");
            label.setText(ResManager.loadKDString("确定禁用以下数据后，在当前日期后生效的“待生效”版本将被置为“已删除”状态（请点击“展开”按钮，查看“待生效”版本）。",
                    "HisConfirmDisablePlugin_14", "hrmp-hbp-formplugin", new Object[]{}));
        }
    }

    @Override
    public void createListColumns(BeforeCreateListColumnsArgs args){
        List<Map<String, String>> businessCols  = (List<Map<String, String>>)this.getView().getFormShowParameter().getCustomParam("showListColumns");
        // Caller-supplied columns are maps with "key" and "caption" entries; without them the list
        // falls back to five fixed columns: number, name, status, enable and modifier.
        if (businessCols != null){
            businessCols.forEach(map->{
                ListColumn newCol = HisModelListCommonTool.createListColumn(map.get("key"),map.get("caption"),
                        this.getView().getControl("listgridviewap"));
                args.addListColumn(newCol);
            });
        }else{
            ListColumn colNumber = HisModelListCommonTool.createListColumn("number",
                    ResManager.loadKDString("编码", "HisConfirmDisablePlugin_9", "hrmp-hbp-formplugin", new Object[0]),
                    this.getView().getControl("listgridviewap"));
            args.addListColumn(colNumber);

            ListColumn colName = HisModelListCommonTool.createListColumn("name",
                    ResManager.loadKDString("名称", "HisConfirmDisablePlugin_10", "hrmp-hbp-formplugin", new Object[0]),
                    this.getView().getControl("listgridviewap"));
            args.addListColumn(colName);

            ListColumn colStatus = HisModelListCommonTool.createListColumn("status",
                    ResManager.loadKDString("数据状态", "HisConfirmDisablePlugin_11", "hrmp-hbp-formplugin", new Object[0]),
                    this.getView().getControl("listgridviewap"));
            args.addListColumn(colStatus);

            ListColumn colEnable = HisModelListCommonTool.createListColumn("enable",
                    ResManager.loadKDString("使用状态", "HisConfirmDisablePlugin_12", "hrmp-hbp-formplugin", new Object[0]),
                    this.getView().getControl("listgridviewap"));
            args.addListColumn(colEnable);

            ListColumn colModifier = HisModelListCommonTool.createListColumn("modifier",
                    ResManager.loadKDString("操作人", "HisConfirmDisablePlugin_13", "hrmp-hbp-formplugin", new Object[0]),
                    this.getView().getControl("listgridviewap"));
            args.addListColumn(colModifier);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        final AbstractOperate op = (AbstractOperate) args.getSource();
        final String operateKey = op.getOperateKey();
        // The close operation only opens the confirm dialog and returns without cancelling; the
        // view is actually closed later in confirmCallBack.
        if (HRStringUtils.equals(operateKey, "close")) {
            close();
            return;
        }
        if (!HRStringUtils.equals(operateKey, "his_disable")) {
            // 拦截非“禁用”操作
            return;
        }

        final BillList billList = (BillList)this.getControl("billlistap");
        // The operation is re-targeted to the history entity shown in the list, so it acts on
        // those records and not on this form.
        op.setEntityId(billList.getBillFormId());
        final ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        if (selectedRows.size() == 0) {
            // 提示选择需要操作的历史数据
            this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "HisConfirmDisablePlugin_4", "hrmp-hbp-formplugin", new Object[0]));
            // Cancelling stops the operation from running at all when no row is selected.
            args.setCancel(true);
            return;
        }

        String disableDate = this.getView().getPageCache().get("hisDisableDate");
        if (HRStringUtils.isNotEmpty(disableDate)) {
            op.getOption().setVariableValue("hisDisableDate", disableDate);
        }
        // The selected primary keys travel to the operation as a JSON string under selectRowPks,
        // with the entity id beside them under billFormId.
        final String selectRows = SerializationUtils.toJsonString(selectedRows.getPrimaryKeyValues());
        op.getOption().setVariableValue("selectRowPks", selectRows);
        op.getOption().setVariableValue("billFormId", billList.getBillFormId());

        // A partial selection turns the message off. For example, with 5 rows listed and 3
        // selected the variable becomes "false"; with all 5 selected it is not set.
        if (billList.getCurrentListAllRowCollection().size() != selectedRows.size()) {
            op.getOption().setVariableValue("isshowmessage", "false");
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        final AbstractOperate op = (AbstractOperate)args.getSource();
        final String operateKey = op.getOperateKey();
        if (!HRStringUtils.equals("his_disable", operateKey)) {
            // 拦截非“禁用”操作
            return;
        }

        // A failed operation shows its message and skips the result handling below.
        if (!args.getOperationResult().isSuccess()) {
            // 拦截非操作成功
            this.getView().showErrorNotification(args.getOperationResult().getMessage());
            return;
        }

        final BillList billList = (BillList)this.getControl("billlistap");
        final ListSelectedRowCollection allRows = billList.getCurrentListAllRowCollection();
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        if (allRows.size() == selectedRows.size()) {
            // When every listed row was disabled, "1" is written to the parent page's cache under
            // hisDisableResult, reached through the parent page id without running its plugins.
            this.getView().getViewNoPlugin(this.getView().getFormShowParameter().getParentPageId()).getPageCache().put("hisDisableResult", "1");
        } else {
            // The unprocessed rows are those whose primary key is not among the selected keys. For
            // example, listed ids {1, 2, 3} and selected {2} leave rows 1 and 3.
            final Set<Object> selectIds = selectedRows.stream().map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toSet());
            List<ListSelectedRow> notDealRows = allRows.stream().filter(r -> !selectIds.contains(r.getPrimaryKeyValue())).collect(Collectors.toList());
            Map<String, String> pkNumbers = Maps.newHashMapWithExpectedSize(notDealRows.size());
            List<String> msgList = Lists.newArrayListWithExpectedSize(notDealRows.size());
            final String msg = ResManager.loadKDString("不执行禁用操作。", "HisConfirmDisablePlugin_7", "hrmp-hbp-formplugin", new Object[0]);
            // Each unprocessed row adds a key-to-number entry and a "number:message" line for the
            // result form.
            notDealRows.forEach(r -> {
                pkNumbers.put(r.getPrimaryKeyValue().toString(), r.getNumber());
                msgList.add(r.getNumber() + ":" + msg);
            });
            final FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("bos_operationresult");
            showParameter.setCustomParam("pkNumbers", pkNumbers);
            // hasMore is true only above five unprocessed rows: 6 rows gives true, 5 gives false.
            showParameter.setCustomParam("hasMore", notDealRows.size() > 5);
            showParameter.setCustomParam("operateName", op.getOperateName());
            // The title counts every selected row as disabled. For example, 5 listed and 3
            // selected gives totals 5, 3 and 2.
            showParameter.setCustomParam("title", String.format(ResManager.loadKDString("共%1$s条单据，禁用成功%2$s条，不处理%3$s条", "HisConfirmDisablePlugin_8", "hrmp-hbp-formplugin", new Object[0]), allRows.size(), selectedRows.size(), notDealRows.size()));
            showParameter.setCustomParam("errorMsg", msgList);
            // The result form replaces this form's content instead of opening a new window.
            showParameter.getOpenStyle().setShowType(ShowType.InCurrentForm);
            showParameter.setShowTitle(false);
            this.getView().showForm(showParameter);
        }
    }

    private void close() {
        // The callback id "closeDisable" is what confirmCallBack checks to recognise this dialog.
        final ConfirmCallBackListener confirmListener = new ConfirmCallBackListener("closeDisable", this);
        this.getView().showConfirm(ResManager.loadKDString("确定不再执行禁用操作吗？", "HisConfirmDisablePlugin_5", "hrmp-hbp-formplugin", new Object[0]), MessageBoxOptions.OKCancel, confirmListener);
    }

    @Override
    public void confirmCallBack(final MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        String actionId = event.getCallBackId();
        // The view closes only for this dialog's id and a Yes result; any other answer leaves the
        // list open.
        if (actionId.equals("closeDisable") && event.getResult() == MessageBoxResult.Yes) {
            this.getView().close();
        }
    }

}
