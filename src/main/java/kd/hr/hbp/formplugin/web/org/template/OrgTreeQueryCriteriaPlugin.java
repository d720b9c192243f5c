/*
 * Dialog for an org tree's query conditions, namely whether to show disabled orgs and a search
 * date, that records changes in the opening page's cache. Before binding, it prefills both fields
 * from custom params. On the "confirm" operation it returns the values to the parent and compares
 * them with the "chkshowdisable" and "searchdate" entries in the parent's page cache. On any
 * difference it updates those entries, clears the cached root and long-number data, and sets
 * "treeConditionChanged". Closing is only allowed after confirm or close has put a "checkClose"
 * marker in this view's cache. The date picker's maximum is widened when the parent's cache has
 * "is_show_future_date" set to "true".
 */
package kd.hr.hbp.formplugin.web.org.template;

import com.alibaba.fastjson.JSON;

import java.text.ParseException;
import java.time.LocalDate;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.field.DateEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.KDDateUtils;
import kd.hr.hbp.business.servicehelper.org.TreeTemplateHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 行政树查询条件插件
 *
 */
@ExcludeFromJacocoGeneratedReport
public class OrgTreeQueryCriteriaPlugin extends AbstractFormPlugin {

    private static Log logger = LogFactory.getLog(OrgTreeQueryCriteriaPlugin.class);

    @Override
    public void beforeBindData(EventObject eventObject) {
        super.beforeBindData(eventObject);
        String chkShowDisable = (String) this.getView().getFormShowParameter().getCustomParam("chkshowdisable");
        if (!StringUtils.isEmpty(chkShowDisable)) {
            this.getView().getModel().setValue("chkshowdisable", chkShowDisable);
        }

        String searchDateStr = (String) this.getView().getFormShowParameter().getCustomParam("searchdate");
        if (!StringUtils.isEmpty(searchDateStr)) {
            Date searchDate = null;
            try {
                // A searchdate string that fails to parse is only logged, and the field keeps its
                // default value.
                searchDate = HRDateTimeUtils.parseDate(searchDateStr);
                this.getModel().setValue("searchdate", searchDate);
            } catch (ParseException e) {
                logger.error("AdminOrgPageRightDynamicPlugin parse date error!");
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String key = afterDoOperationEventArgs.getOperateKey();
        if (StringUtils.equals(key, "confirm")) {
            Map<String, Object> map = new HashMap<>();
            map.put("chkshowdisable", this.getModel().getValue("chkshowdisable"));
            Date searchDate = (Date) this.getModel().getValue("searchdate");
            this.getView().returnDataToParent(map);
            // Must be set before the close() at the end of this branch, since beforeClosed cancels
            // any close that lacks this marker.
            this.getView().getPageCache().put("checkClose", "1");
            // 根据状态校验缓存是否需要更新
            boolean curShowDisable = (boolean) map.get("chkshowdisable");
            // The parent view is fetched without plugins just to reach its page cache.
            IFormView parentView = this.getView().getViewNoPlugin(this.getView().getFormShowParameter().getParentPageId());
            IPageCache pageCache = parentView.getPageCache();
            boolean treeConditionChanged = false;
            String cachedShowDisableStr = pageCache.get("chkshowdisable");
            // A missing cache entry counts as false, so confirming for the first time with the box
            // unchecked does not mark the tree as changed.
            boolean cachedShowDisable = cachedShowDisableStr == null ? Boolean.FALSE : Boolean.parseBoolean(cachedShowDisableStr);
            if (cachedShowDisable != curShowDisable) {
                pageCache.put("chkshowdisable", String.valueOf(curShowDisable));
                treeConditionChanged = true;
            }
            String cachedSearchDateStr = pageCache.get("searchdate");
            // The cache holds the date as JSON, and a missing entry defaults to today. For
            // example, with nothing cached and today chosen, the two dates match and nothing is
            // marked changed.
            LocalDate cachedSearchDate = cachedSearchDateStr == null ? TreeTemplateHelper.date2LocalDate(new Date()) : JSON.parseObject(cachedSearchDateStr, LocalDate.class);
            LocalDate curSearchDate = TreeTemplateHelper.date2LocalDate(searchDate);
            if (!cachedSearchDate.isEqual(curSearchDate)) {
                pageCache.put("searchdate", JSON.toJSONString(curSearchDate));
                treeConditionChanged = true;
            }
            // Either kind of change invalidates the cached root and long-number data and raises
            // the changed marker for the parent.
            if (treeConditionChanged) {
                TreeTemplateHelper.removeRootAndStructLongNumberCache(pageCache);
                pageCache.put("treeConditionChanged", "true");
            }
            this.getView().close();
        } else if (StringUtils.equals(key, "close")) {
            // Close also sets the marker but leaves the parent's cache untouched.
            this.getView().getPageCache().put("checkClose", "1");
            this.getView().close();
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // Any close not preceded by the confirm or close operation is cancelled here.
        String checkClose = this.getView().getPageCache().get("checkClose");
        if (!StringUtils.equals(checkClose, "1")) {
            e.setCancel(true);
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners("today");
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        if (StringUtils.equals(key, "today")) {
            // Setting the date through the model also fires propertyChanged, which reapplies the
            // maximum date.
            getModel().setValue("searchdate", KDDateUtils.today());
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // 根据是否显示未来信息设置最大截止日期
        setSearchdateShowFutureDate();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // super is not called here, and the maximum date is reapplied on every search date change.
        if (e.getProperty().getName().equals("searchdate")) {
            // 根据是否显示未来信息设置最大截止日期
            setSearchdateShowFutureDate();
        }
    }

    /**
     * 根据是否显示未来信息设置最大截止日期
     */
    private void setSearchdateShowFutureDate() {
        // When the parent view cannot be found, the method returns and no maximum date is set
        // here.
        IFormView parentView = this.getView().getViewNoPlugin(this.getView().getFormShowParameter().getParentPageId());
        if (parentView == null) {
            return;
        }
        IPageCache pageCache = parentView.getPageCache();
        // The maximum is only set, to the system maximum date, when the parent cache's flag equals
        // "true"; any other value leaves the picker as it is.
        if (pageCache != null && HRStringUtils.equals(pageCache.get("is_show_future_date"), "true")) {
            DateEdit bsededit = ((DateEdit) this.getView().getControl("searchdate"));
            bsededit.setMaxDate(HRDateTimeUtils.getSysMaxDate());
        }
    }
}
