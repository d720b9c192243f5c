/*
 * Intercepts the msimportdata toolbar item of a list or bill form and opens the multi-entity
 * import start form instead of running the bound operation. beforeItemClick stores the clicked
 * item key in the page cache, and beforeDoOperation reads it to decide whether to cancel, then
 * clears it. createShowParameter gathers the entity id, caption, app ids, operation plugin and
 * option flags for the modal. Subclasses can change the entity id, option visibility and operation
 * plugin through the public hooks. closedCallBack refreshes the opener according to its controller
 * type.
 */
package kd.hr.hbp.formplugin.web.multimpt;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import kd.bos.bill.IBillView;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.ListViewPluginProxy;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.form.FormController;
import kd.bos.mvc.list.ListController;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseList;

/**
 * 多实体导入
 * 多实体导入按钮、列表批量导入，需要通用扩展
 */
public class MultiEntityImportDataPlugin extends HRDataBaseList {

    private static final Log LOGGER = LogFactory.getLog(MultiEntityImportDataPlugin.class);
    
    /**
     * This page cache key carries the clicked item from beforeItemClick to beforeDoOperation.
     */
    private String cacheItemKey = "itemKey";
    
    /**
     * 导入界面选项的可见性参数
     */
    private Map<String, Boolean> buttonVisible = new HashMap<String, Boolean>() {
        
        private static final long serialVersionUID = -4260471679603671323L;

        {
            put("radiofield1",true);
            put("radiofield2",true);
            put("keyfields",true);
        }
    };
    

    @Override
    public void initialize() {
        addItemClickListeners("msimportdata");
    }
    
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        this.getPageCache().put(cacheItemKey,itemKey);
    }
    
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        String itemKey = this.getPageCache().get(cacheItemKey);
        if (HRStringUtils.equals(itemKey, "msimportdata")) {
            // Cancelling stops the toolbar operation itself, so only the import form opens.
            args.setCancel(true);
            FormShowParameter showParameter = createShowParameter();
            this.getView().showForm(showParameter);
        }        
        // The key is removed after every operation, so a stale key cannot cancel a later,
        // unrelated one.
        this.getPageCache().remove(cacheItemKey);
    }
    
    private FormShowParameter createShowParameter() {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("hrcs_multientityimptstart");
        String billFormId = null;
        String listName = null;
        String entityId = null;
        IFormView view = this.getView();
        FormShowParameter formShowParameter = view.getFormShowParameter();
        // From a list, both ids come from the config of the list's bill form. From a bill, only
        // billFormId is set, so entityid stays null unless getCustomEntityId supplies one.
        // ListName falls back from the caption to the config caption, then to an empty string.
        if (view instanceof IListView) {
            IListView listview = (IListView)view;
            FormConfig config = FormMetadataCache.getFormConfig(listview.getBillFormId());
            billFormId = config.getEntityTypeId();
            entityId = config.getEntityTypeId();
            listName = config.getCaption().toString();
            showParameter.setCustomParam("BillTypeId", ((ListShowParameter)formShowParameter).getBillTypeId());
        } else if (view instanceof IBillView) {
            billFormId = view.getEntityId();
            String caption = formShowParameter.getCaption();
            if (StringUtils.isNotBlank(caption)) {
                listName = caption;
            } else {
                listName = formShowParameter.getFormConfig() != null ? formShowParameter.getFormConfig().getCaption().toString() : "";
            }
        }
        showParameter.setCustomParam("oppluginPath", getImportOpPlugin());
        showParameter.setCustomParam("ServiceAppId", formShowParameter.getServiceAppId());
        showParameter.setCustomParam("CheckRightAppId", formShowParameter.getCheckRightAppId());
        // A non-null getCustomEntityId overrides the detected id for both BillFormId and entityid.
        showParameter.setCustomParam("BillFormId", Optional.ofNullable(getCustomEntityId()).orElse(billFormId));
        showParameter.setCustomParam("ListName", listName);
        showParameter.setCustomParam("entityid", Optional.ofNullable(getCustomEntityId()).orElse(entityId));
        setButtonVisible(buttonVisible);
        setVisibleFormShowParameter(showParameter,buttonVisible);
        if (LOGGER.isInfoEnabled()) {
            LOGGER.info("before-show-multi-sheet-import-data------billformid=" + billFormId + ", appid=" + formShowParameter.getAppId() + ", service_appid=" + formShowParameter.getServiceAppId());
        }
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        CloseCallBack closeCallBack = new CloseCallBack(this.getClass().getName(), "listoperation");
        showParameter.setCloseCallBack(closeCallBack);
        return showParameter;
    } 
     
    @Override
    public void closedCallBack(ClosedCallBackEvent closedcallbackevent) {
        Object controller = closedcallbackevent.getSource();
        // Sources other than these three controller types are ignored, and a list proxy refreshes
        // through its first plugin's view.
        if (controller instanceof ListController) {
            ((IListView)((ListController) closedcallbackevent.getSource()).getView()).refresh();
        }else if (controller instanceof FormController) {
            ((FormController)controller).getView().updateView();
        }else if (controller instanceof ListViewPluginProxy){
            ((AbstractFormPlugin)((ListViewPluginProxy)controller).getPlugIns().get(0)).getView().invokeOperation("refresh");
        }
    }

    /**
     * This hook returns null by default, which keeps the entity id detected from the view.
     */
    public String getCustomEntityId() {
        return null;
    }
    
    private void setVisibleFormShowParameter(FormShowParameter parameter, Map<String, Boolean> radioMap) {
        for(Map.Entry<String, Boolean> entry : radioMap.entrySet()) {
            parameter.setCustomParam(entry.getKey(), entry.getValue());
        }
    }
    
    /**
    * 设置导入界面选项的可见性
    */
   public void setButtonVisible(Map<String, Boolean> radioMap) {
       radioMap.put("keyfields", false);
   }
   
   /**
   * 数据导入操作插件
   *
   * @return 插件类名
   */
  public String getImportOpPlugin() {
      return "kd.hr.hbp.formplugin.web.multimport.HRMultipleEntitiesImportPlugin";
  }
    
    
}
