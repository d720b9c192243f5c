/*
 * Dialog that lists export templates and returns the selected template keys to the list that
 * opened it. When the dialog is created, it reads the entity of the parent list (using the base
 * entity for a query entity) and filters the template list by that entity and the TemplateType
 * parameter. Both the OK and "new template" buttons first check import permission, using
 * parameters passed in by the opener. New and edited templates open modally, and when they close,
 * closedCallBack refreshes the template list.
 */
package kd.hr.hbp.formplugin.web.multiexpt;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.QueryEntityType;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.ext.hr.form.operate.helper.MultiSheetOperateHelper;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.dto.ImportPermissionParam;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.mservice.ImportPermissionService;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;

/**
 * 多sheet导出模板选择
 */
public class MultiSheetSelectExportTempPlugin extends AbstractFormPlugin implements HyperLinkClickListener {
    private static final String HR_HBP_FORMPLUGIN = "hrmp-hbp-formplugin";
    /**
     * Each plugin instance has one service, and click uses it for the permission checks of both
     * buttons.
     */
    private ImportPermissionService importPermissionService = new ImportPermissionService();

    @Override
    public void registerListener(EventObject e) {
        // beforeClick and click both handle these two keys, and name links in the template list go
        // to hyperLinkClick.
        this.addClickListeners(new String[]{"btnok", "newtemplate"});
        BillList list = (BillList) this.getControl("billlistap");
        list.addHyperClickListener(this);
    }

    public void afterCreateNewData(EventObject eventObject) {
        String parentPageId = this.getView().getFormShowParameter().getParentPageId();
        IFormView parent = this.getView().getViewNoPlugin(parentPageId);
        // Only a parent list view supplies an entity, so with any other opener the template list
        // keeps its default filter and nothing is cached.
        if (parent instanceof IListView) {
            String billFormId = ((IListView) parent).getListModel().getDataEntityType().getName();
            if (!StringUtils.isBlank(billFormId)) {
                BillList list = (BillList) this.getControl("billlistap");
                // A query entity is resolved to its underlying entity name so that templates bound
                // to the real entity match.
                if (MetadataServiceHelper.getDataEntityType(billFormId) instanceof QueryEntityType) {
                    billFormId = ((QueryEntityType) MetadataServiceHelper.getDataEntityType(billFormId)).getEntityName();
                }
                this.getPageCache().put("bindEntityId", billFormId);

                FilterParameter filterParameter = new FilterParameter();
                // The filter limits the list to templates of this template type bound to
                // billFormId.
                QFilter qfilter = MultiSheetOperateHelper.constructTemplateQfilter((String) this.getView().getFormShowParameter().getCustomParam("TemplateType"), billFormId);
                filterParameter.setFilter(qfilter);
                list.setQueryFilterParameter(filterParameter);
            }
        }
    }

    public void beforeClick(BeforeClickEvent evt) {
        String operateKey = ((Control) evt.getSource()).getKey();
        if ("btnok".equalsIgnoreCase(operateKey)) {
            BillList list = (BillList) this.getView().getControl("billlistap");
            Object[] selectPkIds = list.getSelectedRows().getPrimaryKeyValues();
            // An empty selection is not cancelled here, so click shows the "select a template"
            // prompt.
            if (selectPkIds.length == 0) {
                return;
            }

            String errMsg = "";

            if (!StringUtils.isNotBlank(errMsg)) {
                return;
            }

            this.getView().showErrorNotification(errMsg);
            evt.setCancel(true);
        }

    }

    public void click(EventObject evt) {
        FormShowParameter currShowParameter = this.getView().getFormShowParameter();
        OperationResult result = new OperationResult();
        String orgIdsStr = (String) currShowParameter.getCustomParam("MainOrgIds");
        // The builder is filled from the opener's custom parameters on every click. MainOrgIds is
        // a JSON array of longs, and a blank value gives an empty list. The shared result collects
        // failure details for doFailCheckRight, and each branch calls build() separately.
        kd.bos.form.dto.ImportPermissionParam.Buidler importPermissionParamBuidler = new kd.bos.form.dto.ImportPermissionParam.Buidler().setBizAppId((String) currShowParameter.getCustomParam("CheckRightAppId")).setMainOrgIds(StringUtils.isNotBlank(orgIdsStr) ? JSONObject.parseArray(orgIdsStr, Long.class) : new ArrayList(0)).setRealEntityId((String) currShowParameter.getCustomParam("RealPermissionEntityId")).setCurrentEntityId((String) currShowParameter.getCustomParam("BillFormId")).setOperateName((String) currShowParameter.getCustomParam("OperateName")).setPermissionItemId((String) currShowParameter.getCustomParam("PermissionItemId")).setResult(result);
        String operateKey = ((Control) evt.getSource()).getKey();
        switch (operateKey) {
            case "btnok":
                // If permission fails, the failure is shown and nothing else is done.
                if (!this.importPermissionService.validatePermission(importPermissionParamBuidler.build())) {
                    this.importPermissionService.doFailCheckRight(this.getView(), result);
                    return;
                }

                String parentPageId = this.getView().getFormShowParameter().getParentPageId();
                IFormView parent = this.getView().getViewNoPlugin(parentPageId);
                // Without a parent list view, the dialog neither returns data nor closes.
                if (!(parent instanceof IListView)) {
                    return;
                }

                BillList billList = (BillList) this.getView().getControl("billlistap");
                Object[] selectPkIds = billList.getSelectedRows().getPrimaryKeyValues();
                if (selectPkIds != null && selectPkIds.length != 0) {
                    // The parent gets the array of selected primary keys as returned data.
                    this.getView().returnDataToParent(selectPkIds);
                    this.getView().close();
                    break;
                }

                // Nothing was selected, so the dialog stays open with a notification.
                this.getView().showErrorNotification(ResManager.loadKDString("请选择模板。", "MultiSheetSelectExportTempPlugin_0", "hrmp-hbp-formplugin", new Object[0]));
                break;
            case "newtemplate":
                if (!this.importPermissionService.validatePermission(importPermissionParamBuidler.build())) {
                    this.importPermissionService.doFailCheckRight(this.getView(), result);
                    return;
                }

                FormShowParameter parameter = new BillShowParameter();
                parameter.setFormId("hrcs_multientityimptmpl");
                parameter.setStatus(OperationStatus.ADDNEW);
                parameter.getOpenStyle().setShowType(ShowType.Modal);
                // "bindEntityId" is read from this page's cache, where afterCreateNewData put the
                // list's entity; it is null when no list view opened this form.
                parameter.setCustomParam("bindEntityId", this.getPageCache().get("bindEntityId"));
                parameter.setCustomParam("templatetype", this.getView().getFormShowParameter().getCustomParam("TemplateType"));
                // The callback ends in closedCallBack, so a newly saved template shows up in the
                // list.
                parameter.setCloseCallBack(new CloseCallBack(this, "newtemplate"));
                this.getView().showForm(parameter);
        }

    }

    /**
     * Clicking a template's name opens the focused row's template for editing in a modal form.
     */
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        if ("name".equals(hyperLinkClickEvent.getFieldName())) {
            BillList list = (BillList) this.getView().getControl("billlistap");
            BillShowParameter parameter = new BillShowParameter();
            parameter.setFormId(list.getEntityId());
            parameter.setStatus(OperationStatus.EDIT);
            parameter.setPkId(list.getFocusRowPkId());
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            parameter.setCloseCallBack(new CloseCallBack(this, "multisheetviewtemplate"));
            this.getView().showForm(parameter);
        }

    }

    /**
     * Any closing child form refreshes the list, whatever its action id and even if it was
     * cancelled, so new and edited templates are shown.
     */
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        BillList list = (BillList) this.getControl("billlistap");
        list.refreshData();
    }
}
