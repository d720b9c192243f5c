/*
 * Builds and opens the pages used to work with versioned records: the version compare dialog, the
 * history version list, insert, modify, copy and revise pages, the change-date and change-style
 * dialogs, and the operation tip confirmations. Each public method fills a show parameter with a
 * form id, an open style, custom parameters and usually a CloseCallBack, then calls view.showForm.
 * The close-callback action key tells the calling plugin which page returned. Many methods first
 * copy a "customParamMap" map out of the caller's page cache through HRPageCache. The no-argument
 * constructor is private, so callers reach the methods through the lazily created getInstance
 * singleton.
 */
package kd.hr.hbp.formplugin.web.util.newhismodel;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.hr.hbp.business.domain.model.newhismodel.calc.HisVersionCalcTipsVo;
import kd.hr.hbp.business.domain.repository.HisCommonEntityRepository;
import kd.hr.hbp.business.domain.service.attachment.HisAttachmentService;
import kd.hr.hbp.business.domain.service.impl.newhismodel.HisCommonService;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.cache.HRPageCache;
import kd.hr.hbp.common.constants.newhismodel.HisLineTimeTplConstants;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.newhismodel.pluginservice.impl.HisLineTimeChangeTitleService;

import org.apache.commons.lang3.ObjectUtils;
import org.springframework.util.DigestUtils;

/**
 * 版本实体的打开界面表单操作
 **/
public class HisShowFormHandler implements HisLineTimeTplConstants {

    private static final Log LOGGER = LogFactory.getLog(HisShowFormHandler.class);

    /**
     * volatile makes sure a thread that sees a non-null reference during double-checked locking
     * also sees a fully constructed object.
     */
    private static volatile HisShowFormHandler handler = null;

    /**
     * Private, so getInstance is the only way to get an instance.
     */
    private HisShowFormHandler() {
    }

    /**
     * The first null check skips the lock once the instance exists. The second check, inside the
     * class lock, stops two threads that both passed the first check from each creating an
     * instance.
     */
    public static HisShowFormHandler getInstance() {
        if (handler == null) {
            synchronized (HisShowFormHandler.class) {
                if (handler == null) {
                    handler = new HisShowFormHandler();
                }
            }
        }
        return handler;
    }

    /**
     * 显示版本比较界面
     *
     * @param view          列表视图
     * @param selectedRowIds 列表选择的行id
     */
    public void showVersionChangeCompareList(ListView view, Set<Object> selectedRowIds) {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("hbp_hisversioncompare");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        // These values go into the list view's own page cache rather than into formShowParameter's
        // custom params, and they are all written before showForm runs.
        view.getPageCache().put("formId", view.getBillFormId());
        // Calling toString on the "boid" custom param throws NullPointerException if the list was
        // opened without a "boid" parameter.
        view.getPageCache().put("boid", view.getFormShowParameter().getCustomParam("boid").toString());
        // The selected row ids are stored as a JSON string because the page cache holds strings.
        view.getPageCache().put("selectedIds", SerializationUtils.toJsonString(selectedRowIds));
        // Asks the remote hrcs service IHRCSHismodelService.getEntityVerCpColCfg for the compare
        // column configuration of this bill form, and casts the result to a list of maps.
        List<Map<String, Object>> colMapList = (List<Map<String, Object>>) HRMServiceHelper.invokeHRMPService("hrcs",
                "IHRCSHismodelService", "getEntityVerCpColCfg", new Object[]{view.getBillFormId()});
        // A linked map keeps the columns in the order the grid shows them. A duplicate field key
        // overwrites the caption but keeps its first position.
        Map<String, String> hisColMap = Maps.newLinkedHashMapWithExpectedSize(16);
        // Only columns that belong directly to the "gridview" parent are taken.
        view.getShowListColumns().stream().filter(col -> HRStringUtils.equals("gridview", col.getParentViewKey()))
                .forEach(col -> {
                    String listFieldKey = col.getListFieldKey();
                    // Columns with no field key or no caption are skipped, because both are needed
                    // to make a map entry.
                    if (listFieldKey == null || col.getCaption() == null) {
                        return;
                    }
                    // The row sequence and index columns carry no record data, so they are left
                    // out of the comparison.
                    if (HRStringUtils.equals("fseq", listFieldKey)
                            || HRStringUtils.equals("index", listFieldKey)) {
                        return;
                    }
                    hisColMap.put(listFieldKey, col.getCaption().getLocaleValue());
                });
        // The service column configuration and the visible grid columns are cached under two
        // separate keys.
        view.getPageCache().put("showListColumnForVersionCompare", SerializationUtils.toJsonString(colMapList));
        view.getPageCache().put("showListHisColumnForVersionCompare", SerializationUtils.toJsonString(hisColMap));
        view.showForm(formShowParameter);
    }

    /**
     * 显示历史版本页面
     *
     * @param view 表单视图
     */
    public void showHisVersionPageForHisLineEdit(IFormView view) {
        IDataModel model = view.getModel();
        // The data entity's type name is used as the bill form id of the history list.
        ListShowParameter showParameter = buildHisLineHisListParameter(model.getDataEntity().getDataEntityType().getName(),
                view.getPageId(), view.getPageCache(), model);
        view.showForm(showParameter);
    }

    /**
     * 生成历史版本页面的ListShowParameter
     */
    private ListShowParameter buildHisLineHisListParameter(String formId, String parentPageId, IPageCache cache, IDataModel model) {
        DynamicObject dy = model.getDataEntity();
        ListShowParameter showParameter = new ListShowParameter();
        Object boId = dy.get("boid");
        Object id = dy.get("id");
        showParameter.setBillFormId(formId);
        // The generic "bos_list" list form is opened, and the bill form id set just above decides
        // which entity it lists.
        showParameter.setFormId("bos_list");
        showParameter.setHasRight(true);
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);

        HRPageCache pageCache = new HRPageCache(cache);
        // A cached customParamMap replaces the custom params as a whole. The setCustomParam calls
        // below then add to or override its entries.
        Map<String, Object> customParamMap = (Map<String, Object>) pageCache.get("customParamMap", Map.class);
        if(customParamMap != null){
            showParameter.setCustomParams(customParamMap);
        }
        // The "enable" value is forwarded only when the entity type actually declares that
        // property. Otherwise "hisPageEnable" is simply absent.
        if (dy.getDataEntityType().getProperties().containsKey("enable")) {
            String enable = dy.getString("enable");
            showParameter.setCustomParam("hisPageEnable", enable);
        }
        showParameter.setCustomParam("option", "showhisversion");
        showParameter.setCustomParam("boid", boId);
        // Sets the caption of the history page from the current model.
        HisLineTimeChangeTitleService.getInstance().setHisInfoCaption(showParameter, model);

        // The page id joins the parent page, form id, record id and local session id. For example,
        // parent "p1", form "hr_x", id 100 and session "s" give "p1_hr_x_100_s_showHisVersion", so
        // opening the same record again in the same session reuses the same page id.
        String pageId = parentPageId + "_" + formId + "_" + id + "_" + RequestContext.get().getLocalSessionId() + "_showHisVersion";
        showParameter.setPageId(pageId);
        // Together with the next filter, this lists only rows of the same business object (boid)
        // whose iscurrentversion is '0', which means the non-current versions.
        QFilter qFilter1 = new QFilter("boid", "=", boId);
        QFilter qFilter2 = new QFilter("iscurrentversion", "=", '0');
        showParameter.getListFilterParameter().getQFilters().add(qFilter1);
        showParameter.getListFilterParameter().getQFilters().add(qFilter2);

        //实体上有初始化状态字段时，排除初始化状态为 0、1 的数据
        boolean hasInitStatus = HisCommonService.getInstance().hasInitStatusFiled(model.getDataEntityType(), formId);
        // The extra filter is added only when the service reports that the entity has the init
        // status field, so entities without it are not filtered on a missing column.
        if (hasInitStatus) {
            QFilter qFilter3 = new QFilter("initstatus", "not in", Arrays.asList(new String[]{"0", "1"}));
            showParameter.getListFilterParameter().getQFilters().add(qFilter3);
        }
        return showParameter;
    }

    /**
     * 插入数据到历史版本列表，向前插入数据
     *
     * @param view   列表视图
     * @param plugin 插件对象
     */
    public void insertDataForHisLineList(ListView view, IFormPlugin plugin) {
        ListShowParameter parameter = (ListShowParameter) view.getFormShowParameter();
        // newBillShowParameter chooses the parameter class from the base-data-control check of the
        // bill form.
        BillShowParameter showParameter = newBillShowParameter(parameter.getBillFormId());
        showParameter.setFormId(parameter.getBillFormId());
        showParameter.setBillStatus(BillOperationStatus.ADDNEW);
        // The list's own custom params are the base. Cached customParamMap entries are layered on
        // top and win on equal keys, and the fixed keys set afterwards win over both.
        showParameter.setCustomParams(view.getFormShowParameter().getCustomParams());
        HRPageCache pageCache = new HRPageCache(view.getPageCache());
        Map<String, Object> customParamMap = (Map<String, Object>) pageCache.get("customParamMap", Map.class);
        if(customParamMap != null){
            showParameter.getCustomParams().putAll(customParamMap);
        }
        showParameter.setCustomParam("fromPage", "fromHisAction");
        showParameter.setCustomParam("option", "insertdata_his");
        showParameter.setCustomParam("his_action", "open_insert_new_data_page");
        // "boid" and "hisPageEnable" are always copied from the list's parameters, after the
        // cached map, so cached values for these keys never survive.
        showParameter.setCustomParam("boid", view.getFormShowParameter().getCustomParam("boid"));
        showParameter.setCustomParam("hisPageEnable", view.getFormShowParameter().getCustomParam("hisPageEnable"));
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setHasRight(true);
        // When the insert page closes, the plugin gets a callback with the action key
        // "closeForInsertData".
        showParameter.setCloseCallBack(new CloseCallBack(plugin, "closeForInsertData"));
        view.showForm(showParameter);
    }

    /**
     * 打开初始化导入界面
     *
     * @param view   列表视图
     * @param plugin 插件对象
     */
    public void openHisImportStartPage(ListView view, IFormPlugin plugin) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("hbp_hisimportstart");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam("ServiceAppId", view.getFormShowParameter().getAppId());
        parameter.setCustomParam("CheckRightAppId", view.getFormShowParameter().getCheckRightAppId());
        // The bill form id is used both as the bill to import and as the entity that permissions
        // are checked against.
        parameter.setCustomParam("BillFormId", view.getBillFormId());
        parameter.setCustomParam("RealPermissionEntityId", view.getBillFormId());
        parameter.setCustomParam("ListName", view.getFormShowParameter().getFormName());
        parameter.setCustomParam("PermissionItemId", view.getFormShowParameter().getPermissionItemId());
        parameter.setCustomParam("ListName", view.getFormShowParameter().getFormName());
        // Reads the metadata of the entity's "importdata" operation and forwards its configured
        // "plugins" entry to the import start page.
        Map<String, Object> opMap = EntityMetadataCache.getDataEntityOperate(view.getBillFormId(), "importdata");
        Map<String, Object> opParameter = (Map<String, Object>) opMap.get("parameter");
        parameter.setCustomParam("plugins", opParameter.get("plugins"));
        // When the import start page closes, the plugin gets a callback with the action key
        // "closeForHisImport".
        parameter.setCloseCallBack(new CloseCallBack(plugin, "closeForHisImport"));
        view.showForm(parameter);
    }

    /**
     * 修改数据到历史版本列表，向前修改数据
     *
     * @param view   列表视图
     * @param focusRowPkId 当前焦点行的 id
     * @param plugin 插件对象
     * @param fromLink 是否来自链接地址
     */
    public void modifyData(boolean fromLink, ListView view, Object focusRowPkId, IFormPlugin plugin) {
        ListShowParameter parameter = (ListShowParameter) view.getFormShowParameter();
        BillShowParameter showParameter = newBillShowParameter(parameter.getBillFormId());
        showParameter.setFormId(parameter.getBillFormId());
        // 已审核的数据以审核状态打开，其余以编辑状态打开
        String billStatus = view.getCurrentSelectedRowInfo().getBillStatus();
        // The page status is always EDIT. Only the bill status depends on the row's bill status.
        showParameter.setStatus(OperationStatus.EDIT);
        // A row whose bill status is "C" opens with the AUDIT bill status; any other status,
        // including null, opens as EDIT.
        if (HRStringUtils.equals(billStatus, "C")) {
            showParameter.setBillStatus(BillOperationStatus.AUDIT);
        } else {
            showParameter.setBillStatus(BillOperationStatus.EDIT);
        }
        showParameter.setPkId(focusRowPkId);
        HRPageCache pageCache = new HRPageCache(view.getPageCache());
        // Unlike the insert and copy paths, the list's own custom params are not copied here. Only
        // the cached map and the fixed keys below are sent.
        Map<String, Object> customParamMap = (Map<String, Object>) pageCache.get("customParamMap", Map.class);
        if(customParamMap != null){
            showParameter.getCustomParams().putAll(customParamMap);
            String caption = (String)customParamMap.get("caption");
            // A non-empty "caption" in the cached map becomes the page title; an empty or missing
            // one keeps the default caption.
            if(HRStringUtils.isNotEmpty(caption)){
                showParameter.setCaption(caption);
            }
        }
        showParameter.setCustomParam("fromPage", "fromHisAction");
        showParameter.setCustomParam("his_action", "modify_data_page");
        // Tells the opened page whether the modify action came from a link.
        showParameter.setCustomParam("his_modify_from_Link", fromLink);
        showParameter.setCustomParam("boid", view.getFormShowParameter().getCustomParam("boid"));
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setCloseCallBack(new CloseCallBack(plugin, "closeForModify"));
        // There is no separator between the pk and the session id. For example, pk 42 and session
        // "abc" give "HISDATA_42abc", so the same row in the same global session always maps to
        // one page.
        showParameter.setPageId("HISDATA_" + focusRowPkId + RequestContext.get().getGlobalSessionId());
        view.showForm(showParameter);
    }

    /**
     * 打开修改结束日期界面
     *
     * @param view 列表视图
     * @param focusRowPkId 当前焦点行id
     * @param plugin 插件对象
     */
    public void openChangeBedPage(ListView view, Object focusRowPkId, IFormPlugin plugin) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("hbp_hischangedate");
        showParameter.setStatus(OperationStatus.EDIT);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        // 获取当前所选记录的结束日期
        Date effEndDate = HisCommonEntityRepository.getCurrentRowBsled(view.getBillFormId(), focusRowPkId);
        showParameter.setCustomParam("bsled", effEndDate);
        // The callback action key is the dialog's own form id.
        showParameter.setCloseCallBack(new CloseCallBack(plugin, "hbp_hischangedate"));
        view.showForm(showParameter);
    }

    /**
     * 复制历史版本数据
     *
     * @param view   列表视图
     * @param focusRowPkId 当前焦点行id
     * @param plugin 插件对象
     */
    public void openCopyHisPage(ListView view, Object focusRowPkId, IFormPlugin plugin) {
        BillShowParameter showParameter = newBillShowParameter(view.getBillFormId());
        showParameter.setFormId(view.getBillFormId());
        showParameter.setStatus(OperationStatus.ADDNEW);
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // Like insert, this starts from the list's custom params and then overlays the cached map.
        showParameter.setCustomParams(view.getFormShowParameter().getCustomParams());
        HRPageCache pageCache = new HRPageCache(view.getPageCache());
        Map<String, Object> customParamMap = (Map<String, Object>) pageCache.get("customParamMap", Map.class);
        if(customParamMap != null){
            showParameter.getCustomParams().putAll(customParamMap);
        }
        // These identity, version and audit field keys are sent as a JSON string under
        // "fromCopyHis", for the copy page to ignore.
        Set<String> ignoreFields = Stream.of("boid", "versionsource", "changedescription", "hisversion", "creator",
                "createtime", "modifier", "modifytime", "creator_id", "modifier_id").collect(Collectors.toSet());
        showParameter.setCustomParam("fromCopyHis", SerializationUtils.toJsonString(ignoreFields));
        Set<String> attachment = Sets.newHashSetWithExpectedSize(16);
        // Collects the attachment field keys found under the form's root control into the set.
        HisCommonService.getInstance().findAttachments(FormMetadataCache.getRootControl(view.getBillFormId()), attachment);
        if (!attachment.isEmpty()) {
            List<Map<String, Object>> attachmentMapList = Lists.newArrayListWithCapacity(10);
            // For each attachment field, the attachments of the focused record are fetched and
            // appended, so the copy page receives one flat list. The "attachments" param is set
            // only when the form has at least one attachment field.
            for (String fieldNum : attachment) {
                List<Map<String, Object>> attachments = AttachmentServiceHelper.getAttachments(view.getBillFormId(), focusRowPkId, fieldNum);
                attachmentMapList.addAll(attachments);
            }
            showParameter.setCustomParam("attachments", attachmentMapList);
        }
        showParameter.setCustomParam("fromPage", "fromHisAction");
        // "currentDataId" carries the source row's pk, while the new page itself opens in ADDNEW
        // status.
        showParameter.setCustomParam("currentDataId", focusRowPkId);
        showParameter.setCustomParam("his_action", "open_copy_his_data_page");
        showParameter.setCustomParam("boid", view.getFormShowParameter().getCustomParam("boid"));
        showParameter.setCustomParam("hisPageEnable", view.getFormShowParameter().getCustomParam("hisPageEnable"));
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setHasRight(true);
        showParameter.setCloseCallBack(new CloseCallBack(plugin, "closeForCopyHisData"));
        view.showForm(showParameter);
    }

    /**
     * 有时间线版本，打开修订界面
     *
     * @param view   视图
     * @param focusRowPkId 当前焦点行id
     * @param plugin 插件对象
     */
    public void newTimeLineRevisePage(FormView view, Object focusRowPkId, IFormPlugin plugin) {
        String billFormId;
        // A list view names its bill form directly. Any other view takes the bill form id from its
        // model's entity type.
        if (view instanceof ListView) {
            billFormId = ((ListView) view).getBillFormId();
        } else {
            billFormId = view.getModel().getDataEntityType().getName();
        }

        BillShowParameter showParameter = newBillShowParameter(billFormId);
        showParameter.setFormId(billFormId);
        showParameter.setPkId(focusRowPkId);
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setStatus(OperationStatus.EDIT);
        HRPageCache pageCache = new HRPageCache(view.getPageCache());
        Map<String, Object> customParamMap = (Map<String, Object>) pageCache.get("customParamMap", Map.class);
        if(customParamMap != null){
            // The cached map, when present, replaces the custom params completely. The caller's
            // own parameters are not carried over.
            showParameter.setCustomParams(customParamMap);
        }
        //处理版本事件界面
        showParameter.setCustomParam("isVersionDataPage", "1");
        // The pk is converted to a String and wrapped in a one-element set, which is the id shape
        // the attachment service is called with here.
        Set<Object> ids = Stream.of(String.valueOf(focusRowPkId)).collect(Collectors.toSet());
        List<Map<String, Object>> attachmentMapList = HisAttachmentService.generateAttachmentMapById(ids, billFormId);
        // The record's existing attachments are passed as "preAttachments".
        showParameter.setCustomParam("preAttachments", attachmentMapList);
        showParameter.setCustomParam("fromPage", "revise");
        showParameter.setCustomParam("his_action", "open_revise_page");
        showParameter.setCustomParam("currentDataId", focusRowPkId);
        showParameter.setCustomParam("boid", view.getFormShowParameter().getCustomParam("boid"));
        showParameter.setHasRight(true);
        showParameter.setCloseCallBack(new CloseCallBack(plugin, "closeForRevise"));
        view.showForm(showParameter);
    }

    /**
     * 有时间线历史版本打开修改界面
     *
     * @param view   视图
     * @param plugin 插件对象
     * @param model  数据模型
     */
    public void editTimeLineRevisePage(FormView view, IFormPlugin plugin, IDataModel model) {
        // The record to edit is the "id" of the current model, not a selected list row.
        Object focusRowPkId = model.getValue("id");
        String billFormId;
        if (view instanceof ListView) {
            billFormId = ((ListView) view).getBillFormId();
        } else {
            billFormId = view.getModel().getDataEntityType().getName();
        }

        BillShowParameter showParameter = newBillShowParameter(billFormId);
        showParameter.setFormId(billFormId);
        showParameter.setPkId(focusRowPkId);
        showParameter.setStatus(OperationStatus.EDIT);
        // InCurrentForm replaces the current page instead of opening a new tab.
        showParameter.getOpenStyle().setShowType(ShowType.InCurrentForm);
        HRPageCache pageCache = new HRPageCache(view.getPageCache());
        Map<String, Object> customParamMap = (Map<String, Object>) pageCache.get("customParamMap", Map.class);
        if(customParamMap != null){
            showParameter.setCustomParams(customParamMap);
        }

        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(billFormId);
        // Re-reads the stored row's "sourcevid" by pk, independent of any unsaved value in the
        // model.
        DynamicObject dynamicObject = serviceHelper.queryOriginalOne("sourcevid", focusRowPkId);
        Object interId;
        // For the current version, attachments come from its source version (sourcevid). The
        // stored value is preferred, and the model value is used when no row is found. For
        // example, current version 10 with sourcevid 7 loads the attachments of 7, while history
        // row 12 loads those of 12. Casting a null iscurrentversion to Boolean throws
        // NullPointerException on unboxing.
        if (dynamicObject != null) {
            interId = (Boolean)model.getValue("iscurrentversion") ? dynamicObject.get("sourcevid") : focusRowPkId;
        } else {
            interId = (Boolean)model.getValue("iscurrentversion") ? model.getValue("sourcevid") : focusRowPkId;
        }
        Set<Object> ids = Stream.of(String.valueOf(interId)).collect(Collectors.toSet());
        List<Map<String, Object>> attachmentMapList = HisAttachmentService.generateAttachmentMapById(ids, billFormId);
        showParameter.setCustomParam("preAttachments", attachmentMapList);
        // The flag is considered only when the caller page was opened with "fromPage" and not
        // already as a version data page.
        if (view.getFormShowParameter().getCustomParams().containsKey("fromPage") && !view.getFormShowParameter().getCustomParams().containsKey("isVersionDataPage")) {
            // If the caller carries "his_action", only "modify_data_page" sets the flag. Without
            // "his_action", a non-empty "hisversion" on the model decides.
            if (view.getFormShowParameter().getCustomParams().containsKey("his_action")) {
                String action = (String)((String)view.getFormShowParameter().getCustomParams().get("his_action"));
                if ("modify_data_page".equals(action)) {
                    showParameter.setCustomParam("isVersionDataPage", "1");
                }
            } else if (ObjectUtils.isNotEmpty(model.getValue("hisversion"))) {
                showParameter.setCustomParam("isVersionDataPage", "1");
            }
        }

        // These fixed keys are set last, so they override the same keys from the cached map.
        showParameter.setCustomParam("fromPage", "revise");
        showParameter.setCustomParam("his_action", "open_revise_page");
        showParameter.setCustomParam("currentDataId", focusRowPkId);
        showParameter.setCustomParam("boid", view.getFormShowParameter().getCustomParam("boid"));
        showParameter.setHasRight(true);
        showParameter.setCloseCallBack(new CloseCallBack(plugin, "closeForRevise"));
        view.showForm(showParameter);
    }


    /**
     * 无时间线 当前版本传记录
     */
    public void newNoTimeLineRevisePage(FormView view, Object focusRowPkId, IFormPlugin plugin, IDataModel model) {
        String billFormId;
        if (view instanceof ListView) {
            billFormId = ((ListView) view).getBillFormId();
        } else {
            billFormId = view.getModel().getDataEntityType().getName();
        }

        BillShowParameter showParameter = newBillShowParameter(billFormId);
        showParameter.setFormId(billFormId);
        showParameter.setPkId(focusRowPkId);
        showParameter.setStatus(OperationStatus.EDIT);
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setStatus(OperationStatus.EDIT);
        showParameter.setCloseCallBack(new CloseCallBack(plugin, "closeForRevise"));

        // A fresh map is built here: the cached customParamMap and the caller's other params are
        // not forwarded, only pkId, boid, fromPage and useorgId.
        Map<String, Object> customParams = new HashMap<>();
        customParams.put("pkId", focusRowPkId);
        customParams.put("boid", view.getFormShowParameter().getCustomParam("boid"));
        customParams.put("fromPage", "revise");
        customParams.put("useorgId", view.getFormShowParameter().getCustomParam("useorgId"));
        // Must run after "boid" is put, because setPersonalCustomParams reads it.
        setPersonalCustomParams(customParams, billFormId);
        // setCustomParams replaces the whole map, so "isVersionDataPage" and "preAttachments" have
        // to be added afterwards.
        showParameter.setCustomParams(customParams);
        showParameter.setCustomParam("isVersionDataPage", "1");
        Set<Object> ids = Stream.of(String.valueOf(focusRowPkId)).collect(Collectors.toSet());
        List<Map<String, Object>> attachmentMapList = HisAttachmentService.generateAttachmentMapById(ids, billFormId);
        showParameter.setCustomParam("preAttachments", attachmentMapList);

        showParameter.setHasRight(true);
        // Hashing "<pageId>_revise" with MD5 gives a 32-character hex page id. The same view
        // therefore always reopens the same revise page.
        String pageId = view.getPageId() + "_revise";
        pageId = DigestUtils.md5DigestAsHex(pageId.getBytes());
        showParameter.setPageId(pageId);
        view.showForm(showParameter);
    }

    /**
     * 无时间线历史版本编辑
     */
    public void editNoTimeLineRevisePage(FormView view, Object focusRowPkId, IFormPlugin plugin, IDataModel model) {
        String billFormId;
        if (view instanceof ListView) {
            billFormId = ((ListView) view).getBillFormId();
        } else {
            billFormId = view.getModel().getDataEntityType().getName();
        }

        BillShowParameter showParameter = newBillShowParameter(billFormId);
        showParameter.setFormId(billFormId);
        showParameter.setPkId(focusRowPkId);
        showParameter.setStatus(OperationStatus.EDIT);
        showParameter.getOpenStyle().setShowType(ShowType.InCurrentForm);
        showParameter.setStatus(OperationStatus.EDIT);
        showParameter.setCloseCallBack(new CloseCallBack(plugin, "closeForRevise"));
        // As in the current-version revise path, only a fixed set of keys is sent, not the
        // caller's params.
        Map<String, Object> customParams = new HashMap<>();
        customParams.put("pkId", focusRowPkId);
        // 给此参数，历史版本编辑不处理title
        customParams.put("disable_control_title", "true");
        customParams.put("boid", view.getFormShowParameter().getCustomParam("boid"));
        customParams.put("fromPage", "revise");
        setPersonalCustomParams(customParams, billFormId);
        showParameter.setCustomParams(customParams);

        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(billFormId);
        DynamicObject dynamicObject = serviceHelper.queryOriginalOne("sourcevid", focusRowPkId);
        Object interId;
        // Same choice of attachment source as the time-line edit: the sourcevid for the current
        // version, otherwise the record's own pk.
        if (dynamicObject != null) {
            interId = (Boolean)model.getValue("iscurrentversion") ? dynamicObject.get("sourcevid") : focusRowPkId;
        } else {
            interId = (Boolean)model.getValue("iscurrentversion") ? model.getValue("sourcevid") : focusRowPkId;
        }
        Set<Object> ids = Stream.of(String.valueOf(interId)).collect(Collectors.toSet());
        List<Map<String, Object>> attachmentMapList = HisAttachmentService.generateAttachmentMapById(ids, billFormId);
        showParameter.setCustomParam("preAttachments", attachmentMapList);
        // Here the flag depends only on the caller having "fromPage" and the model having a
        // non-empty "hisversion"; "his_action" is not consulted.
        if (view.getFormShowParameter().getCustomParams().containsKey("fromPage") && ObjectUtils.isNotEmpty(model.getValue("hisversion"))) {
            showParameter.setCustomParam("isVersionDataPage", "1");
        }

        showParameter.setHasRight(true);
        // Uses the same page id scheme as newNoTimeLineRevisePage, so both revise paths from one
        // view share a page id.
        String pageId = view.getPageId() + "_revise";
        pageId = DigestUtils.md5DigestAsHex(pageId.getBytes());
        showParameter.setPageId(pageId);
        view.showForm(showParameter);
    }

    /**
     * 无时间线 当前版本编辑
     */
    public void editNoTimeLineCurrentPage(FormView view, Object fId, IFormPlugin plugin, IDataModel model) {
        String billFormId;
        if (view instanceof ListView) {
            billFormId = ((ListView) view).getBillFormId();
        } else {
            billFormId = view.getModel().getDataEntityType().getName();
        }

        // The minimal edit path: no custom params and no close callback. The record opens in EDIT
        // status in place of the current form.
        BillShowParameter showParameter = newBillShowParameter(billFormId);
        showParameter.setFormId(billFormId);
        showParameter.setPkId(fId);
        showParameter.setStatus(OperationStatus.EDIT);
        showParameter.getOpenStyle().setShowType(ShowType.InCurrentForm);
        showParameter.setStatus(OperationStatus.EDIT);
        showParameter.setHasRight(true);
        view.showForm(showParameter);
    }

    /**
     * 打开变更方式选择页
     *
     * @param view   视图
     * @param pkId   标识
     * @param plugin 插件对象
     */
    public void openChooseChangeStylePage(IFormView view, Object pkId, IFormPlugin plugin) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("hbp_hischangestyle");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        HRPageCache pageCache = new HRPageCache(view.getPageCache());
        Map<String, Object> customParamMap = (Map<String, Object>) pageCache.get("customParamMap", Map.class);
        if(customParamMap != null){
            parameter.setCustomParams(customParamMap);
        }
        // The pkId argument is sent under the "boid" key.
        parameter.setCustomParam("boid", pkId);
        parameter.setCustomParam("entityId", view.getEntityId());
        // The callback action key is the dialog's own form id.
        parameter.setCloseCallBack(new CloseCallBack(plugin, "hbp_hischangestyle"));
        view.showForm(parameter);
    }

    /**
     * 生成历史数据的编辑界面
     * @param view 视图
     * @param entityId 实体
     * @param pkId id
     */
    public void openHisDataEditByViewWindow(IFormView view, String entityId, Object pkId) {
        BillShowParameter showParameter = newBillShowParameter(entityId);
        showParameter.setFormId(entityId);
        showParameter.setHasRight(true);
        showParameter.setPkId(pkId);
        // Shows the page as a modal sized to 90% of the window.
        setModalStyle(showParameter);
        showParameter.setShowTitle(false);
        // Reuses the caller's custom params and overrides only "fromPage". No status or close
        // callback is set.
        showParameter.setCustomParams(view.getFormShowParameter().getCustomParams());
        showParameter.setCustomParam("fromPage", "fromHisViewWindow");
        view.showForm(showParameter);
    }

    /**
     * 从操作提示中以弹窗打开变更界面
     *
     * @param view     视图
     * @param entityId 实体
     * @param pkId     id
     * @param plugin   插件对象
     */
    public void openHisDataChangeByModal(IFormView view, String entityId, Object pkId, IFormPlugin plugin) {
        BillShowParameter showParameter = newBillShowParameter(entityId);
        showParameter.setFormId(entityId);
        showParameter.setHasRight(true);
        showParameter.setCustomParam("fromTreeOpTips", "1");
        showParameter.setCustomParam("fromPage", "fromHisAction");
        showParameter.setCustomParam("option", "insertdata_his");
        // The same pkId is sent both as "currentDataId" and as "boid".
        showParameter.setCustomParam("currentDataId", pkId);
        showParameter.setCustomParam("his_action", "open_insert_data_page");
        showParameter.setCustomParam("boid", pkId);
        Set<Object> ids = Sets.newHashSetWithExpectedSize(1);
        ids.add(pkId);
        List<Map<String, Object>> attachments = HisAttachmentService.generateAttachmentMapById(ids, entityId);
        // "attachments" is set only when the record actually has attachments.
        if (!attachments.isEmpty()) {
            showParameter.setCustomParam("attachments", attachments);
        }
        setModalStyle(showParameter);
        showParameter.setShowTitle(false);
        showParameter.setCloseCallBack(new CloseCallBack(plugin, "hisDataChange"));
        view.showForm(showParameter);
    }

    /**
     * Replaces the parameter's whole OpenStyle, so any show type or style set on it earlier is
     * discarded. Callers set nothing on the style after calling this.
     */
    private void setModalStyle(FormShowParameter parameter) {
        OpenStyle style = new OpenStyle();
        StyleCss cssValue = new StyleCss();
        cssValue.setWidth("90%");
        cssValue.setHeight("90%");
        style.setInlineStyleCss(cssValue);
        style.setShowType(ShowType.Modal);
        parameter.setOpenStyle(style);
    }

    /**
     * 版本事件的数据处理
     *
     * @param view    视图
     * @param entityId 实体
     * @param boId     历史版本的boid
     */
    public void openTempVersionDataEditPage(IFormView view, String entityId, Object boId, Object pkId) {
        // boId and pkId are separate here: pkId picks the record that opens, and boId is passed as
        // the "boid" custom param.
        BillShowParameter showParameter = newBillShowParameter(entityId);
        showParameter.setFormId(entityId);
        showParameter.setStatus(OperationStatus.EDIT);
        showParameter.setHasRight(true);
        showParameter.setPkId(pkId);

        // InCurrentForm replaces the current page.
        showParameter.getOpenStyle().setShowType(ShowType.InCurrentForm);

        HRPageCache pageCache = new HRPageCache(view.getPageCache());
        Map<String, Object> customParamMap = (Map<String, Object>) pageCache.get("customParamMap", Map.class);
        if(customParamMap != null){
            showParameter.setCustomParams(customParamMap);
        }
        showParameter.setCustomParam("fromPage", "fromHisAction");
        showParameter.setCustomParam("his_action", "open_data_page");
        showParameter.setCustomParam("boid", boId);
        view.showForm(showParameter);
    }

    /**
     * 打开提示确认界面
     *
     * @param view               视图
     * @param opNum              操作的标识
     * @param plugin             插件
     * @param hisVersionCalcTipsVo 计算的提示信息
     * @param entityNumber       实体标识
     */
    public void openConfirmOpTips(IFormView view, String opNum, IFormPlugin plugin,
                                  HisVersionCalcTipsVo hisVersionCalcTipsVo, String entityNumber) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("hbp_hisoptips");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        // The caption is loaded from the "HisShowFormHandler_2" resource, so it follows the user's
        // language.
        parameter.setCaption(ResManager.loadKDString("操作确认", "HisShowFormHandler_2",
                "hrmp-hbp-formplugin"));
        // The operation number is the close-callback action key, so the plugin can tell which
        // operation the user confirmed.
        parameter.setCloseCallBack(new CloseCallBack(plugin, opNum));
        // 此处把组装好的JSON数据传给提示页面
        String newTips = JSONObject.toJSON(hisVersionCalcTipsVo).toString();
        parameter.setCustomParam("newTips", newTips);
        parameter.setCustomParam("entityNumber", entityNumber);
        view.showForm(parameter);
    }


    /**
     * 树形移动 编辑确认提示
     * @param view 视图
     * @param tips 服务端返回的提示
     * @param treeNodes 移动操作的节点
     * @param plugin 插件对象
     */
    public void openTreeConfirmOpTips(IFormView view, String tips, String treeNodes, IFormPlugin plugin) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("hbp_histreeoptips");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam("tips", tips);
        parameter.setCustomParam("treeNodes", treeNodes);
        parameter.setCustomParam("entityId", view.getEntityId());
        // The business start and end dates (bsed, bsled) of the record being edited are forwarded
        // with the moved tree nodes.
        parameter.setCustomParam("bsed", view.getModel().getValue("bsed"));
        parameter.setCustomParam("bsled", view.getModel().getValue("bsled"));
        // The parent's "longnumber" is sent only when a parent is set, so root nodes omit
        // "parentLongNumber".
        DynamicObject parent = (DynamicObject)view.getModel().getValue("parent");
        if (parent != null) {
            parameter.setCustomParam("parentLongNumber", parent.getString("longnumber"));
        }
        parameter.setCaption(ResManager.loadKDString("变更提示", "HisShowFormHandler_1",
                "hrmp-hbp-formplugin"));
        parameter.setCloseCallBack(new CloseCallBack(plugin, "hbp_histreeoptips"));
        view.showForm(parameter);
    }


    /**
     * 变更数据
     *
     * @param plugin 插件对象
     * @param view 视图
     */
    public void changeData(IFormView view, IFormPlugin plugin) {
        // The bill form is taken from the current model's entity type.
        String formId = view.getModel().getDataEntityType().getName();
        BillShowParameter showParameter = newBillShowParameter(formId);
        showParameter.setFormId(formId);
        HRPageCache pageCache = new HRPageCache(view.getPageCache());
        Map<String, Object> customParamMap = (Map<String, Object>) pageCache.get("customParamMap", Map.class);
        if (customParamMap != null) {
            showParameter.setCustomParams(customParamMap);
        }
        // Hands both the view and the new parameter to HisAttachmentTool before the fixed keys are
        // set.
        HisAttachmentTool.putAttachmentsIntoCustomParam(view, showParameter);
        // The record's "boid" is sent both as "currentDataId" and as "boid".
        Object pkId = view.getModel().getDataEntity().get("boid");
        // The cast needs "useorgId" to be a String or null; it is forwarded only when it is
        // non-empty.
        String useOrgId = (String)view.getFormShowParameter().getCustomParam("useorgId");
        if (HRStringUtils.isNotEmpty(useOrgId)) {
            showParameter.setCustomParam("useorgId", useOrgId);
        }
        showParameter.setCustomParam("fromPage", "fromHisAction");
        showParameter.setCustomParam("option", "insertdata_his");
        showParameter.setCustomParam("currentDataId", pkId);
        showParameter.setCustomParam("his_action", "open_insert_data_page");
        showParameter.setCustomParam("boid", pkId);
        showParameter.getOpenStyle().setShowType(ShowType.InCurrentForm);
        showParameter.setCloseCallBack(new CloseCallBack(plugin, "changeDataCloseCallBack"));
        // The new page replaces the current form, so it takes over the current form's parent page
        // id.
        showParameter.setParentPageId(view.getFormShowParameter().getParentPageId());
        showParameter.setHasRight(true);
        view.showForm(showParameter);
    }


    /**
     * 当前生效数据为个性化数据时，设置个性化保存参数
     */
    private void setPersonalCustomParams(Map<String, Object> customParams, String billFormId) {
        // Entities that fail the base-data-control check return right away, leaving the map
        // unchanged.
        Boolean isBaseDataCtrl = BaseDataServiceHelper.checkBaseDataCtrl(billFormId);
        if (!isBaseDataCtrl) {
            return;
        }
        // "boid" must already be in the map and hold a number in text form. A null value throws
        // NullPointerException, and non-numeric text throws NumberFormatException.
        Long boid = Long.valueOf(customParams.get("boid").toString());
        // Loads the currently effective record for this boid.
        DynamicObject curDy = HisCommonEntityRepository.getNonLineRelCurEffectingDy(new HRBaseServiceHelper(billFormId), boid);
        Long id = curDy.getLong("id");
        Long masterId = curDy.getLong("masterid");
        // The data is treated as personalized when id and masterid are both non-zero and differ.
        // For example, id 200 with masterid 150 sets the flag, while id 150 with masterid 150 does
        // not.
        if (id.longValue() != 0L && masterId.longValue() != 0L
                && !id.equals(masterId)) {
            customParams.put("isPersonalizeSaveData", Boolean.TRUE);
        }
    }

    /**
     * 构造适合的showParameter
     * @param entityId 实体标识
     */
    public BillShowParameter newBillShowParameter(String entityId) {

        // Entities that pass checkBaseDataCtrl get a plain BillShowParameter. All others get a
        // BaseShowParameter, which the return type shows is a BillShowParameter subtype.
        Boolean isBaseDataCtrl = BaseDataServiceHelper.checkBaseDataCtrl(entityId);
        if(isBaseDataCtrl){
            return new BillShowParameter();
        }
        return new BaseShowParameter();
    }

    /**
     * Opens the "hbp_hislistf7bsexample" form as a modal with no parameters and no close callback.
     */
    public void openF7BsExample(IFormView view){
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("hbp_hislistf7bsexample");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        view.showForm(parameter);
    }

}
