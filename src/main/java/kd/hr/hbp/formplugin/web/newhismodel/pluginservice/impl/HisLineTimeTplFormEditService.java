/*
 * Decides the toolbar buttons and bill status of a detail page for versioned data, using the
 * cached "pageStatus" entry and the model's status, enable, boid and datastatus fields.
 * setStatusForDetailPage is the entry point. It asks needEdit whether the page is editable and
 * locks the bill into view or audit status when it is not. setPageAndCacheStatus then picks the
 * add-new, audit-detail or edit/view layout and writes the chosen mode back to "pageStatus", which
 * needEdit reads on later calls. The hiding steps that follow run after the layout step and can
 * override what it made visible.
 */
package kd.hr.hbp.formplugin.web.newhismodel.pluginservice.impl;

import java.util.Objects;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.IBillView;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.mvc.list.ListView;
import kd.hr.hbp.common.constants.newhismodel.EnumHisDataVersionStatus;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.util.newhismodel.HisAttachmentTool;

/**
 * 线性时间模板详情界面的页面状态及按钮处理服务
 */
public class HisLineTimeTplFormEditService {

    /**
     * Kept volatile so the double-checked locking in getInstance never hands another thread a
     * partly built instance.
     */
    private static volatile HisLineTimeTplFormEditService service = null;

    private HisLineTimeTplFormEditService() {
    }

    public static HisLineTimeTplFormEditService getInstance() {
        if (service == null) {
            synchronized (HisLineTimeTplFormEditService.class) {
                if (service == null) {
                    service = new HisLineTimeTplFormEditService();
                }
            }
        }
        return service;
    }

    /**
     * The order matters: setPageAndCacheStatus makes buttons visible first, and the hiding calls
     * after it override that. The unaudit button shows only when needAudit is true and
     * enableStatus is "10".
     */
    public void setStatusForDetailPage(IFormView view, IPageCache pageCache, IDataModel dataModel, boolean needAudit, String enableStatus) {
        boolean needEdit = needEdit(pageCache, dataModel);
        if (!needEdit) {
            setBillStatusViewOrAudit(view, dataModel);
        }
        setPageAndCacheStatus(needEdit, needAudit, view, pageCache, dataModel);
        Boolean isCurrentVersion = (Boolean) dataModel.getValue("iscurrentversion");
        Long boid = (Long) dataModel.getValue("boid");
        // The history-version control is hidden for the current version and for rows without a
        // business object id, where 0 counts as absent just like null.
        if (isCurrentVersion || boid == null || boid == 0) {
            view.setVisible(Boolean.FALSE, "hisversion");
        }
        view.setVisible(Boolean.FALSE, "bar_reviserecord", "changedescription");
        // If the page was opened from a parent form that is not a list view, the version and
        // revision buttons are hidden and the page is flagged in the cache under
        // "notFromListView".
        IFormView parentView = view.getViewNoPlugin(view.getFormShowParameter().getParentPageId());
        if (parentView != null && !(parentView instanceof ListView)) {
            view.setVisible(Boolean.FALSE, "hisversionbtn", "insertdatabtn", "bar_revise", "bar_reviserecord");
            pageCache.put("notFromListView", "1");
        }
        hideBtnForEnablingData(view, dataModel);

        // 需要审核且数据已启用时，显示[反审核]按钮
        view.setVisible(needAudit && HRStringUtils.equals(enableStatus, "10"), "bar_unaudit");
        // 详情界面不应用[new]按钮
        view.setVisible(Boolean.FALSE, "bar_new");
        // Clears the dirty flag so that the field reads above are not reported as unsaved changes.
        dataModel.setDataChanged(false);
    }

    /**
     * There are three outcomes. A new record in ADDNEW form status gets "addnew". An audit page
     * gets "view" with the version buttons shown. Otherwise the status field decides: A gives
     * edit, B gives view, and no status field gives edit. Any other status value, such as C,
     * leaves pageStatus as it was but still hides the object controls. The ADDNEW branch assumes
     * the view is an IBillView.
     */
    private void setPageAndCacheStatus(boolean needEdit, boolean needAudit, IFormView view, IPageCache pageCache, IDataModel dataModel) {
        if (needEdit && view.getFormShowParameter().getStatus() == OperationStatus.ADDNEW) {
            ((IBillView) view).setBillStatus(BillOperationStatus.ADDNEW);
            pageCache.put("pageStatus", "addnew");
            addBoView(view);
            return;
        }
        // 是否审核详情界面
        boolean isAuditPage = isAuditPage(needAudit, dataModel);
        if (isAuditPage) {
            // Returns before addBoView, so the audit layout keeps the history-version and
            // insert-data buttons visible.
            showOpenHisListBtn(view, pageCache, dataModel);
            HisAttachmentTool.hideAttachmentsBtn(view);
            return;
        }
        IDataEntityProperty statusProp = dataModel.getProperty("status");
        if (statusProp != null) {
            String status = (String) dataModel.getValue("status");
            if (HRStringUtils.equals(status, "A")) {
                //编辑
                pageCache.put("pageStatus", "edit");
                view.setVisible(Boolean.TRUE, "bar_save", "bar_saveandnew", "bar_submit");
                view.setVisible(Boolean.FALSE, "bar_audit", "bar_revise");
            } else if (HRStringUtils.equals(status, "B")) {
                pageCache.put("pageStatus", "view");
                view.setVisible(Boolean.TRUE, "bar_submit", "bar_audit", "bar_disable");
                view.setVisible(Boolean.FALSE, "bar_save");
            }
        } else {
            pageCache.put("pageStatus", "edit");
            view.setVisible(Boolean.TRUE, "bar_save");
        }
        addBoView(view);

    }

    private void addBoView(IFormView view) {
        view.setVisible(Boolean.FALSE, "hisversionbtn", "insertdatabtn", "bsled", "changedescription");
    }

    private void editBoView(IFormView view, IDataModel dataModel) {
        view.setVisible(Boolean.FALSE, "hisversionbtn", "insertdatabtn", "bsled", "changedescription");
        IDataEntityProperty statusProp = dataModel.getProperty("status");
        if (statusProp != null) {
            String status = (String) dataModel.getValue("status");
            if (HRStringUtils.equals(status, "A")) {
                view.setVisible(Boolean.TRUE, "bar_save");
            } else if (HRStringUtils.equals(status, "B")) {
                view.setVisible(Boolean.TRUE, "bar_save", "bar_submit");
                view.setVisible(Boolean.TRUE, "bar_disable");
            }
        }
    }

    /**
     * Worked cases: needAudit false with enable "10" gives false, so the edit layout is used.
     * needAudit false with data not enabled gives true. needAudit true gives true when there is no
     * status field, and otherwise only when the status is C, so status B gives false.
     */
    private boolean isAuditPage(boolean needAudit, IDataModel dataModel) {
        // 无启用字段或数据未启用
        IDataEntityProperty enableProp = dataModel.getProperty("enable");
        boolean notEnabling = enableProp == null || !HRStringUtils.equals((String) dataModel.getValue("enable"), "10");
        if (!notEnabling && !needAudit) {
            return false;
        }
        if (!needAudit) {
            return true;
        }
        IDataEntityProperty statusProp = dataModel.getProperty("status");
        if (statusProp == null) {
            return true;
        }
        // 查看详情界面 status==C
        return HRStringUtils.equals((String) dataModel.getValue("status"), "C");
    }

    /**
     * Save is shown only when the custom param isPersonalizeData is set to true. In every other
     * case the page is read-only.
     */
    private void showOpenHisListBtn(IFormView view, IPageCache pageCache, IDataModel dataModel) {
        getInstance().setBillStatusViewOrAudit(view, dataModel);
        pageCache.put("pageStatus", "view");
        view.setVisible(Boolean.TRUE, "hisversionbtn", "insertdatabtn", "bar_disable");
        view.setVisible(Boolean.FALSE, "bar_modify");
        // 个性化数据时展示按钮[保存]
        Object isPersonalizeData = view.getFormShowParameter().getCustomParam("isPersonalizeData");
        if (Objects.nonNull(isPersonalizeData) && (Boolean) isPersonalizeData) {
            view.setVisible(Boolean.TRUE, "bar_save");
        } else {
            view.setVisible(Boolean.FALSE, "bar_save");
        }
    }

    /**
     * 是否需要编辑
     * 添加-编辑-true;
     * 查看-根据status field
     * ==B true
     * ==A true
     */
    public boolean needEdit(IPageCache pageCache, IDataModel dataModel) {
        // The first call has no cached mode, so the data decides. Example: boid 0 gives true; a
        // non-zero boid with a temp-version datastatus also gives true. A cached "view" is
        // editable only for status A or B. Any other cached value gives false.
        String pageStatus = pageCache.get("pageStatus");
        if ("addnew".equals(pageStatus) || "modify".equals(pageStatus) || "edit".equals(pageStatus)) {
            return true;
        }
        if ("view".equals(pageStatus)) {
            IDataEntityProperty statusProp = dataModel.getProperty("status");
            if (statusProp != null) {
                String status = (String) dataModel.getValue("status");
                if (HRStringUtils.equals(status, "B") || HRStringUtils.equals(status, "A")) {
                    return true;
                }
            }
            return false;
        }
        if (pageStatus == null) {
            Long boid = (Long) dataModel.getValue("boid");
            String dataStatus = (String) dataModel.getValue("datastatus");
            boolean needEdit = boid == null || boid == 0 || dataStatus == null || EnumHisDataVersionStatus.TEMP.getStatus().equals(dataStatus);
            return needEdit;
        }
        return false;
    }

    /**
     * 有单据状态字段且页面非查看状态时设为审核状态，否则设为查看状态
     */
    public void setBillStatusViewOrAudit(IFormView view, IDataModel dataModel) {
        // Assumes the entity type is a BasedataEntityType and the view is an IBillView. The VIEW
        // branch also sets the form status, so the whole form becomes read-only, not just the
        // bill.
        String statusField = ((BasedataEntityType) dataModel.getDataEntityType()).getBillStatus();
        if (HRStringUtils.isNotEmpty(statusField) && view.getFormShowParameter().getStatus() != OperationStatus.VIEW) {
            ((IBillView) view).setBillStatus(BillOperationStatus.AUDIT);
        } else {
            ((IBillView) view).setBillStatus(BillOperationStatus.VIEW);
            view.setStatus(OperationStatus.VIEW);
        }
    }

    /**
     * 数据已启用时隐藏[插入数据][历史版本]及修订相关按钮；状态为C时隐藏[审核]按钮
     */
    public void hideBtnForEnablingData(IFormView view, IDataModel dataModel) {
        // The enable check wins. When the data is enabled ("10"), bar_audit is not hidden here
        // even if the status is C.
        if (dataModel.getDataEntityType().getProperties().containsKey("enable") && HRStringUtils.equals(dataModel.getDataEntity().getString("enable"), "10")) {
            view.setVisible(Boolean.FALSE, "insertdatabtn", "hisversionbtn", "bar_revise", "bar_reviserecord");
        } else if (dataModel.getDataEntityType().getProperties().containsKey("status") &&
                HRStringUtils.equals(dataModel.getDataEntity().getString("status"), "C")) {
            view.setVisible(Boolean.FALSE, "bar_audit");
        }
    }


}
