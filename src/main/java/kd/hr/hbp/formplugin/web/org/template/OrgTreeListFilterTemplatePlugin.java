/*
 * Panel that toggles whether disabled organizations are shown in an org tree. When the checkbox
 * field changes, it pushes the new flag to the view that opened it and then closes itself. If that
 * parent is a list view, the flag is written into the parent's custom params and page cache,
 * cached root and long-number data is cleared, and the tree is refocused on its root and
 * refreshed. Otherwise the flag is simply returned to the parent. afterCreateNewData seeds the
 * checkbox from the "chkshowdisable" custom parameter passed in when the panel is opened.
 */
package kd.hr.hbp.formplugin.web.org.template;

import java.util.EventObject;
import java.util.Map;

import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.IListView;
import kd.bos.list.ITreeListView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.servicehelper.org.TreeTemplateHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 行政树过滤面板
 */
@ExcludeFromJacocoGeneratedReport
public class OrgTreeListFilterTemplatePlugin extends AbstractFormPlugin implements ClickListener {

    protected static final Log logger = LogFactory.getLog(OrgTreeListFilterTemplatePlugin.class);

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void beforeClosed(BeforeClosedEvent event) {
        // Closing is never blocked and the unsaved-change check is skipped, so the panel closes
        // silently after each toggle.
        event.setCancel(false);
        event.setCheckDataChange(false);
    }

    @Override
    public void registerListener(EventObject eventObject) {
        super.registerListener(eventObject);
        addClickListeners("chkshowdisable");
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        super.propertyChanged(args);
        String propName = args.getProperty().getName();
        if ("chkshowdisable".equals(propName)) {
            if (getView().getParentView() instanceof IListView) {
                IListView iListView = (IListView) getView().getParentView();
                if (iListView == null) {
                    FormShowParameter formShowParameter = getView().getFormShowParameter();
                    logger.info("propertyChanged,iListView is null,getParentFormId={}, getFormId={}", formShowParameter.getParentFormId(), formShowParameter.getFormId());
                    return;
                }
                // The model value is turned into a boolean through its string form;
                // afterCreateNewData has already put a Boolean into this field.
                boolean isShowDisable = Boolean.parseBoolean(this.getModel().getValue("chkshowdisable").toString());
                //设置内部树值
                ITreeListView adminOrgTreeView = iListView.getTreeListView();
                Map<String, Object> customParamMap = getView().getParentView().getFormShowParameter().getCustomParams();
                // Writing into the parent's show parameters lets code that later reads the
                // parent's custom params see the new flag.
                customParamMap.put("chkshowdisable", isShowDisable);
                //页面缓存修改
                //-->清除缓存
                TreeTemplateHelper.removeRootAndStructLongNumberCache(getView().getParentView().getPageCache());
                //<--定位到根节点
                adminOrgTreeView.focusRootNode();
                final IPageCache pageCache = iListView.getPageCache();
                //改变是否包括停用组织 的显示标记
                pageCache.put("treeConditionChanged", "true");
                pageCache.put("chkshowdisable", Boolean.toString(isShowDisable));
                //-->刷新节点
                adminOrgTreeView.refresh();
                // Sends the parent list view's pending changes, such as the refocus and refresh,
                // to the client before this panel closes.
                getView().sendFormAction(iListView);
                getView().close();
            } else {
                // Without a list-view parent, the plain boolean is handed back to the caller that
                // opened the panel.
                boolean isShowDisable = Boolean.parseBoolean(this.getModel().getValue("chkshowdisable").toString());
                getView().returnDataToParent(isShowDisable);
                getView().close();
            }
        }
    }

    @Override
    public void afterCreateNewData(EventObject eventObject) {
        //将客制化参数赋值给对应字段
        boolean isShowDisable = false;
        // The custom param is read as a String. A missing or empty value leaves the box false, and
        // "TRUE" or "true" turns it on because Boolean.parseBoolean ignores case.
        String chkShowDisable = (String) this.getView().getFormShowParameter().getCustomParam("chkshowdisable");
        if (!HRStringUtils.isEmpty(chkShowDisable)) {
            isShowDisable = Boolean.parseBoolean(chkShowDisable);
        }
        this.getModel().setValue("chkshowdisable", isShowDisable);
    }
}
