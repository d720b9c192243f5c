/*
 * Handles list row double-click itself: opens the focused row in a modal form of the list's bill
 * form id, in edit status, without calling the base double-click handler.
 */
package kd.hr.hbp.formplugin.web;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.form.ShowType;
import kd.bos.list.IListView;
import kd.bos.list.events.ListRowClickEvent;

/**
 * HR配置列表，双击行时以编辑状态弹窗打开配置
 */
public class HRConfigList extends HRDataBaseList {
    public void listRowDoubleClick(ListRowClickEvent evt) {
        IListView listview = (IListView) this.getView();
        // The focused row key is cast to Long, so the list's primary key must be a Long.
        Long configId = (Long)listview.getFocusRowPkId();
        String formId = listview.getBillFormId();
        BaseShowParameter showParameter = new BaseShowParameter();
        showParameter.setFormId(formId);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setStatus(OperationStatus.EDIT);
        showParameter.setPkId(configId);
        this.getView().showForm(showParameter);
    }
}
