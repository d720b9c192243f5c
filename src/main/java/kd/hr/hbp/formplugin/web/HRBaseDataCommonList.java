/*
 * Adds a status filter to every list query and, after a successful delete, refreshes the list and
 * clears its selection. setFilter appends the result of getStatusFilter to the filters the parent
 * set. afterDoOperation routes each finished operation through refreshList, which acts only on the
 * delete key.
 */
package kd.hr.hbp.formplugin.web;

import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;

/**
 * Hrdp打造的公共基础资料列表页面插件父类
 * <p>
 */
public class HRBaseDataCommonList extends HRDataBaseList{
    
    
    @Override
    public void setFilter(SetFilterEvent setFilterEvent) {
        super.setFilter(setFilterEvent);
    	QFilter statusFilter=getStatusFilter();
        setFilterEvent.getQFilters().add(statusFilter);
    	
    }
    
    /**
     * Excludes rows whose status is LD; subclasses may override to change the filter.
     */
    protected QFilter getStatusFilter(){
    	 return new QFilter("status","!=","LD");
    }
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        refreshList(afterDoOperationEventArgs);
    }
    /**
     * 操作后刷新列表
     * <p>
     * 
     * @param afterDoOperationEventArgs
     */
    private void refreshList(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        // The event source is cast to FormOperate to read which operation finished.
        FormOperate formOperate = (FormOperate)afterDoOperationEventArgs.getSource();
        switch (formOperate.getOperateKey()) {
            case "delete":
                refreshListAfterDelete(afterDoOperationEventArgs);
                break;
            default:
                break;
        }
    }

    /**
     * 删除操作后刷新列表并清除选中
     * <p>
     * 
     * @param afterDoOperationEventArgs
     */
    private void refreshListAfterDelete(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        // On a failed delete the list is left unchanged.
        if (afterDoOperationEventArgs.getOperationResult().isSuccess()) { // 删除成功
            ListView listView = (ListView)getView();
            listView.refresh();
            // Selection is cleared so rows no longer shown are not kept selected.
            listView.clearSelection();
        }
    }
  
    
}
