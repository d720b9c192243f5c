/*
 * Intercepts the list's export operations and runs them as a background job built on an
 * import/export template, covering every row that matches the list's current filters. setFilter
 * caches the list filters as serialized strings in the page cache. beforeDoOperation cancels the
 * standard export and caches the entity number, matching primary keys, template type and any
 * custom template id. invokeOperation then either asks the user to confirm or exports at once.
 * export picks a template, or asks the user to choose one, and startJob/dispatch open a progress
 * dialog whose close callback pushes a download link. The MultiEntityExportEvent methods at the
 * end are pass-through defaults that subclasses override to shape the exported file.
 */
package kd.hr.hbp.formplugin.web.export;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Table;

import java.io.File;
import java.text.MessageFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.QueryEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.lang.Lang;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.log.api.ILogService;
import kd.bos.log.api.OpLogAppInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.hr.hbp.business.export.Header;
import kd.hr.hbp.business.export.MultiEntityExportEvent;
import kd.hr.hbp.business.servicehelper.HRQueryEntityHelper;
import kd.hr.hbp.common.cache.HRPageCache;
import kd.hr.hbp.common.enums.HRExportTemplateType;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseList;

/**
 * Its class name goes into the job parameters under "plugin", so a subclass is the name the export
 * task receives.
 */
public class HRMultiEntityExportPlugin extends HRDataBaseList implements MultiEntityExportEvent { //NOSONAR
    private static final Log LOGGER = LogFactory.getLog(HRMultiEntityExportPlugin.class);
    /**
     * Key of the list control; it gives the selected rows, the select-all state and the bill
     * count.
     */
    private static final String BILL_LIST_AP = "billlistap";
    /**
     * Page-cache key; startJob reads the same cache entry through the literal "entityNumber", so
     * both spellings must stay equal.
     */
    private static final String ENTITY_NUMBER = "entityNumber";
    private static final String Q_FILTERS = "qFilters";
    /**
     * Page-cache key for the primary keys found in beforeDoOperation; export, startJob and the
     * template-selection callback all read them later.
     */
    private static final String ALL_PK_IDS = "allPkIds";

    /**
     * Read by startJob through the literal "templateType", so the two must match.
     */
    private static final String TEMPLATE_TYPE = "templateType";
    /**
     * startJob and export read this key; startJob also uses the literal "templateId".
     */
    private static final String TEMPLATE_ID = "templateId";
    /**
     * Used only through containsKey, as a set of intercepted operation types; the values play no
     * part.
     */
    private static final Map<String, String> EXPORT_OPERATION_TYPE = ImmutableMap.of(
            "exportlist", "exportlist",
            "exportlist_expt", "exportlist_expt");

    /**
     * Subclass hook: a non-null id is cached, and export then skips the template lookup and starts
     * the job at once. The default null leaves the choice to export.
     */
    protected Long customTemplateId(BeforeDoOperationEventArgs args) {
        return null;
    }

    /**
     * 查询全部主键前调整过滤条件，子类可重写
     */
    protected void beforeQueryFilter(List<QFilter> paramFilters, BeforeDoOperationEventArgs args) {}

    @Override
    public void setFilter(SetFilterEvent setFilterEvent) {
        // The base list handles the event first; the filters are read only after that.
        super.setFilter(setFilterEvent);
        HRPageCache pageCache = new HRPageCache(this.getPageCache());
        // Filters are kept as serialized strings, and getAllPkIdsByFilters rebuilds them with
        // QFilter.fromSerializedString.
        List<String> qFilterStr = new ArrayList<>();
        List<QFilter> qFilters = setFilterEvent.getQFilters();
        List<QFilter> dataPermQFilters = setFilterEvent.getDataPermQFilters();
        /* 获取组织过滤条件 */
        QFilter mainOrgQFilter = setFilterEvent.getMainOrgQFilter();
        if (!CollectionUtils.isEmpty(dataPermQFilters)) {
            // The data-permission filters are appended to the event's filter list, so the cached
            // set includes the user's permission limits.
            qFilters.addAll(dataPermQFilters);
            LOGGER.info("HRMultiEntityExportPlugin.setFilter add perm qfilter is {}", dataPermQFilters);
        }
        if (Objects.nonNull(mainOrgQFilter)) {
            qFilters.add(mainOrgQFilter);
        }
        if (!CollectionUtils.isEmpty(qFilters)) {
            // Nulls are skipped and duplicates are removed by comparing serialized text. If the
            // org filter serializes the same as an existing filter, only one copy is cached.
            for (QFilter qFilter : qFilters) {
                if (qFilter != null) {
                    String qfStr = qFilter.toSerializedString();
                    if (!qFilterStr.contains(qfStr)) {
                        qFilterStr.add(qfStr);
                    }
                }
            }
        }
        // Each call overwrites the cached list, so the cache always holds the latest filter set.
        pageCache.put(Q_FILTERS, qFilterStr);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // Assumes the operation source is a FormOperate; the cast throws otherwise.
        FormOperate formOperate = (FormOperate) args.getSource();
        String operationType = formOperate.getType();
        // 参数byList为true时不走多实体导出
        boolean isByList = formOperate.getParameter().get("byList") == null ? false
                : (boolean) formOperate.getParameter().get("byList");
        if (EXPORT_OPERATION_TYPE.containsKey(operationType) && !isByList) {
            // Cancelling the standard operation keeps the platform's own export from running next
            // to the job started here.
            args.setCancel(true);
            HRPageCache pageCache = new HRPageCache(this.getPageCache());
            // 获取自定义模板id，子类可重写该方法
            Long templateId = customTemplateId(args);
            // When the hook returns null, nothing is written, so a template id cached by an
            // earlier export on this page stays in place and export will reuse it.
            if (templateId != null) {
                pageCache.put(TEMPLATE_ID, templateId);
            }
            // The permission entity id drives the metadata lookup, the key query, the template
            // query and the log.
            String entityNumber = formOperate.getPermissionEntityId();
            pageCache.put(ENTITY_NUMBER, entityNumber);
            // 查询全部的pkIds
            List<Long> allPkIdsFromFilters = this.getAllPkIdsByFilters(entityNumber, args);
            pageCache.put(ALL_PK_IDS, allPkIdsFromFilters);
            // For example, "exportlist_expt" gives the last segment "expt", which matches the
            // lower-cased EXPT type and stores EXPT. "exportlist" gives "exportlist", which falls
            // back to IMPT.
            pageCache.put(TEMPLATE_TYPE, getOperationTemplateType(operationType));
            LOGGER.info("HRMultiEntityExportPlugin#beforeDoOperation...");
            // The returned result is ignored; invokeOperation always returns null.
            this.invokeOperation();
            // 埋导出日志
            this.writeOpLog(entityNumber);
        }
    }

    /**
     * Builds the key query from the selected-row id filter plus the cached list filters. The
     * subclass hook then gets a chance to change the list before the query runs.
     */
    private List<Long> getAllPkIdsByFilters(String entityNumber, BeforeDoOperationEventArgs args) {
        BillList billList = (kd.bos.list.BillList) this.getView().getControl(BILL_LIST_AP);
        Object[] primaryKeyValues = billList.getSelectedRows().getPrimaryKeyValues();
        List<QFilter> qFilters = new ArrayList<>();
        // With no rows selected there is no id restriction, so the query covers everything the
        // list filters match.
        if (!ObjectUtils.isEmpty(primaryKeyValues)) {
            qFilters.add(new QFilter("id", "in", Lists.newArrayList(primaryKeyValues)));
        }
        HRPageCache pageCache = new HRPageCache(this.getPageCache());
        // This is null if setFilter has not cached anything; in that case only the id filter (if
        // any) and the hook's filters apply.
        List<String> qFilterStr = pageCache.get(Q_FILTERS, List.class);
        if (!CollectionUtils.isEmpty(qFilterStr)) {
            for (String filter : qFilterStr) {
                qFilters.add(QFilter.fromSerializedString(filter));
            }
        }
        // The hook receives the mutable list itself, so it can add, remove or replace filters in
        // place.
        beforeQueryFilter(qFilters, args);
        LOGGER.info("HRMultiEntityExportPlugin.getAllPkIdsByFilters:{}", qFilters);
        return this.getAllPkIdsByFilters(entityNumber, qFilters);
    }

    /**
     * Subclasses can override this to change how keys are fetched. It returns null when no entity
     * type is registered under the number.
     */
    protected List<Long> getAllPkIdsByFilters(String entityNumber, List<QFilter> qFilters) {
        LOGGER.info("HRMultiEntityExportPlugin#getAllPkIdsByFilters, entityNumber:{}", entityNumber);
        QueryEntityType queryEntityType = (QueryEntityType) EntityMetadataCache.getDataEntityType(entityNumber);
        if (queryEntityType == null) {
            return null;
        } else {
            List<Object> pkObjects =
                    HRQueryEntityHelper.getInstance().queryAllPkByKSql(queryEntityType, qFilters.toArray(new QFilter[0]), null);
            // Each key goes through toString and Long.valueOf, so the entity's keys must be
            // numeric or a NumberFormatException is thrown.
            List<Long> pkIds = pkObjects.stream().map(pk -> Long.valueOf(pk.toString())).collect(Collectors.toList());
            LOGGER.info("HRMultiEntityExportPlugin#getAllPkIdsByFilters, pkIds.size():{}", pkIds.size());
            return pkIds;
        }
    }

    /**
     * With select-all on, the count is the list's full bill count; otherwise it is the number of
     * selected rows. A result of 0 means nothing is selected.
     */
    private int getSelectNum() {
        BillList billList = (BillList) this.getView().getControl(BILL_LIST_AP);
        AbstractGrid.GridState state = billList.getEntryState();
        boolean isExportAll = state.isSelectAllRows();
        int billNum;
        if (!isExportAll) {
            billNum = billList.getSelectedRows().getPrimaryKeyValues().length;
        } else {
            billNum = billList.queryBillDataCount();
        }
        return billNum;
    }

    /**
     * Takes the text after the last underscore; a key with no underscore uses the whole key, which
     * maps to IMPT.
     */
    private String getOperationTemplateType(String operationKey) {
        String[] split = operationKey.split("_");
        String templateType = split[split.length - 1];
        if (HRExportTemplateType.EXPT.getTemplateType().toLowerCase(Locale.ROOT).equals(templateType)) {
            return HRExportTemplateType.EXPT.getTemplateType();
        } else {
            return HRExportTemplateType.IMPT.getTemplateType();
        }
    }

    /**
     * Builds a realtime job under the current user and language, and dispatch then shows it in a
     * progress dialog. All export inputs come from the page cache, so beforeDoOperation must have
     * run first.
     */
    private void startJob(List<Long> allPkIds, String fileName) {
        boolean fillParent = false;
        JobInfo jobInfo = new JobInfo();
        jobInfo.setRunByLang(Lang.get());
        jobInfo.setAppId("hbp");
        jobInfo.setJobType(JobType.REALTIME);
        jobInfo.setRunByUserId(Long.parseLong(RequestContext.get().getUserId()));
        jobInfo.setName("MultiEntityExportUrl");
        jobInfo.setId(UUID.randomUUID().toString());
        jobInfo.setTaskClassname("kd.hr.hbp.business.export.HRBigDataMultiEntityExportTask");
        Map<String, Object> params = new HashMap<>();
        HRPageCache pageCache = new HRPageCache(this.getPageCache());
        // fillParent is set only when the cached template type equals the lower-cased EXPT type
        // string.
        if (HRExportTemplateType.EXPT.getTemplateType().toLowerCase(Locale.ROOT).equals(pageCache.get("templateType", String.class))) {
            fillParent = true;
        }
        params.put("fileName", fileName);
        params.put("entitynumber", pageCache.get("entityNumber", String.class));
        params.put("plugin", this.getClass().getName());
        // The full key list travels in the job parameters, so its size grows with the number of
        // matching rows.
        params.put("allPKIds", allPkIds);
        params.put("tplId", pageCache.get("templateId", Long.class));
        params.put("templatetype", pageCache.get("templateType", String.class));
        params.put("fillParent", fillParent);
        // The task gets the subclass's initial filter strings, not the cached list filters.
        params.put("qFilterStr", this.getExportInitQFilterStr());
        jobInfo.setParams(params);
        // The same parameters are also copied into this view's custom parameters.
        this.getView().getFormShowParameter().getCustomParams().putAll(params);
        // The action id "exportUrl" routes the progress dialog's close event to
        // getReturnExportUrl.
        CloseCallBack closeCallBack = new CloseCallBack(this, "exportUrl");
        JobFormInfo jobFormInfo = new JobFormInfo(jobInfo);
        jobFormInfo.setCaption(
                ResManager.loadKDString("导出任务", "HRMultiEntityExportPlugin_0", "hrmp-hbp-formplugin", new Object[0]));
        jobFormInfo.setCloseCallBack(closeCallBack);
        // The user can neither send the job to the background nor stop it.
        jobFormInfo.setCanBackground(false);
        jobFormInfo.setCanStop(false);
        jobFormInfo.setClickClassName("kd.hr.hbp.business.export.ExportTaskClick");
        this.dispatch(jobFormInfo, this.getView());
    }

    // 导出任务的初始过滤条件，qFilter.toSerializedString() 形式的字符串list，子类可重写
    protected List<String> getExportInitQFilterStr() {
        return new ArrayList<>();
    }

    // qFilter.toSerializedString() 形式的字符串list
    protected List<String> getQFilterStr() {
        // Returns null when setFilter has not cached any filters yet.
        HRPageCache pageCache = new HRPageCache(this.getPageCache());
        return pageCache.get(Q_FILTERS, List.class);
    }

    /**
     * Opens the export progress form as a modal dialog and passes it the serialized job, the close
     * callback and the export context. The root and parent page ids tie the dialog to this list
     * page.
     */
    private void dispatch(JobFormInfo jobFormInfo, IFormView view) {
        jobFormInfo.setRootPageId(view.getFormShowParameter().getRootPageId());
        jobFormInfo.setParentPageId(view.getPageId());
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("hrcs_exportdataprogress");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        // The caption comes from the form info if set, otherwise from the job name; if both are
        // empty, no caption is set.
        if (HRStringUtils.isNotEmpty(jobFormInfo.getCaption())) {
            showParameter.setCaption(jobFormInfo.getCaption());
        } else if (HRStringUtils.isNotEmpty(jobFormInfo.getJobInfo().getName())) {
            showParameter.setCaption(jobFormInfo.getJobInfo().getName());
        }
        showParameter.getCustomParams().put("ServiceAppId", view.getFormShowParameter().getServiceAppId());
        String jobInfoStr = SerializationUtils.toJsonString(jobFormInfo);
        showParameter.getCustomParams().put("sch_clientjobinfo", jobInfoStr);
        showParameter.setCloseCallBack(jobFormInfo.getCloseCallBack());
        // The job parameters become the dialog's custom parameters, and the setCustomParam calls
        // below then add the entity and app context on top.
        showParameter.setCustomParams(jobFormInfo.getJobInfo().getParams());
        HRPageCache pageCache = new HRPageCache(this.getPageCache());
        QueryEntityType queryEntityType =
                (QueryEntityType) EntityMetadataCache.getDataEntityType(pageCache.get(ENTITY_NUMBER, String.class));
        showParameter.setCustomParam("entitynumber", pageCache.get(ENTITY_NUMBER, String.class));
        showParameter.setCustomParam("entityname", queryEntityType.getDisplayName().getLocaleValue());
        // 传递导出模板id
        showParameter.setCustomParam(TEMPLATE_ID, pageCache.get(TEMPLATE_ID, Long.class));
        showParameter.setCustomParam("ServiceAppId", view.getFormShowParameter().getServiceAppId());
        showParameter.setCustomParam("CheckRightAppId", view.getFormShowParameter().getCheckRightAppId());
        showParameter.setCustomParam("BillFormId", view.getFormShowParameter().getCustomParam("BillFormId"));
        showParameter.setCustomParam("OperateKey", view.getFormShowParameter().getCustomParam("OperateKey"));
        showParameter.setCustomParam("taskClassName", "kd.hr.hbp.business.export.HRBigDataMultiEntityExportTask");
        view.showForm(showParameter);
    }

    /**
     * Builds the download name from the localized prefix, then the template name or the bill's
     * display name, then "_MMDD". For example, on 5 March this gives prefix + name + "_0305". The
     * characters in the regex class are then stripped; underscores and digits are not in it, so
     * the date suffix survives.
     */
    private String getFileName() {
        HRPageCache pageCache = new HRPageCache(this.getPageCache());
        Long templateId = pageCache.get(TEMPLATE_ID, Long.class);
        // The id is unboxed for the check. A zero or negative id skips the template load and falls
        // back to the bill name.
        DynamicObject templateData =
                templateId > 0 ? BusinessDataServiceHelper.loadSingleFromCache(templateId, "bos_importtemplate") : null;
        String fileName = ResManager.loadKDString("导出数据_", "HRMultiEntityExportPlugin_4", "hrmp-hbp-formplugin", new Object[0]);
        // 导出-获取导出模板名称,若模板不存在则取单据名称
        if (templateData != null) {
            // 导出文件名称：导出数据 + 对应导出模板名称 + _月日
            fileName = fileName + templateData.get("name");
        } else {
            // The entity number is resolved through its form configuration to the bill entity
            // whose display name is used.
            BillEntityType listEntityType =
                    (BillEntityType) EntityMetadataCache.getDataEntityType(
                            FormMetadataCache
                                    .getFormConfig(pageCache.get(ENTITY_NUMBER, String.class)).getEntityTypeId());
            fileName = fileName + listEntityType.getDisplayName();
        }
        LocalDate now = LocalDate.now();
        fileName = fileName + String.format("_%02d%02d", now.getMonthValue(), now.getDayOfMonth());
        String nameRegex = "[\n`~!@#$%^&*()+=|{}':;',\\[\\]<>/?~！@#￥%……&*（）——+|{}【】‘；：”“’。，、？ ]";
        return fileName.replaceAll(nameRegex, "").replaceAll(" ", "_");
    }

    /**
     * Expects the dialog to return a Map whose "taskinfo" entry is a JSON-serialized TaskInfo; any
     * other return data is ignored.
     */
    private void getReturnExportUrl(ClosedCallBackEvent closedCallBackEvent) {
        Object returnData = closedCallBackEvent.getReturnData();
        if (LOGGER.isInfoEnabled()) {
            LOGGER.info("export URL is :" + returnData + this.toString());
        }
        Optional.ofNullable(returnData).ifPresent(data -> {
            if (returnData instanceof Map) {
                Map<String, Object> result = (Map) returnData;
                if (result.containsKey("taskinfo")) {
                    String taskInfoStr = (String) result.get("taskinfo");
                    TaskInfo taskInfo = (TaskInfo) SerializationUtils.fromJsonString(taskInfoStr, TaskInfo.class);
                    handleTaskInfo(taskInfo);
                }
            }
        });
    }

    /**
     * A finished task has its data parsed as JSON, and a non-empty "exportUrl" is sent to the
     * client as a "download" action. Null or empty data returns silently, and an unfinished task
     * shows the failure tip.
     */
    private void handleTaskInfo(TaskInfo taskInfo) {
        if (taskInfo.isTaskEnd()) {
            Map<String, String> taskInfoMap = JSONObject.parseObject(taskInfo.getData(), Map.class);
            if (Objects.isNull(taskInfoMap)) {
                return;
            }
            String exportUrl = taskInfoMap.get("exportUrl");
            if (HRStringUtils.isNotEmpty(exportUrl)) {
                IClientViewProxy clientViewProxy = this.getView().getService(IClientViewProxy.class);
                clientViewProxy.addAction("download", exportUrl);
            }
        } else {
            this.getView()
                    .showTipNotification(ResManager.loadKDString("构建导出URL失败。", "HRMultiEntityExportPlugin_1",
                            "hrmp-hbp-formplugin", new Object[0]));
        }
    }

    /**
     * Does nothing on views that are not list views. It always returns null, whatever the branch.
     */
    public OperationResult invokeOperation() {
        if (!(this.getView() instanceof IListView)) {
            return null;
        }
        int billNum = getSelectNum();
        // Nothing is selected, so the export would cover every filtered row. The user confirms
        // first, e.g. 120 cached keys show "will export 120 bills". An empty key list only shows a
        // no-data tip.
        if (billNum == 0) {
            LOGGER.info("HRMultiEntityExportPlugin#invokeOperation...");
            HRPageCache pageCache = new HRPageCache(this.getPageCache());
            List allPKIds = pageCache.get(ALL_PK_IDS, List.class);
            LOGGER.info("HRMultiEntityExportPlugin#invokeOperation, allPKIds.size(): {}", allPKIds.size());
            if (allPKIds.size() > 0) {
                String showMsg = MessageFormat.format(
                        ResManager.loadKDString("当前操作将导出{0}张单据，确认是否导出？", "HRMultiEntityExportPlugin_2",
                                "hrmp-hbp-formplugin", new Object[0]),
                        allPKIds.size());
                this.getView().showConfirm(
                        showMsg,
                        MessageBoxOptions.YesNo,
                        new ConfirmCallBackListener("HRMultiEntityExportConfirmCallBack", this));
                LOGGER.info("HRMultiEntityExportPlugin#invokeOperation, showConfirm...");
            } else {
                this.getView().showTipNotification(
                        ResManager.loadKDString("暂无数据可以导出。", "HRMultiEntityExportPlugin_3",
                                "hrmp-hbp-formplugin", new Object[0]));
            }
        } else {
            // Selected rows or select-all skip the confirmation and export directly.
            this.export();
        }

        return null;
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // The progress dialog's result is handled here and nothing else runs.
        if (HRStringUtils.equals(closedCallBackEvent.getActionId(), "exportUrl")) {
            getReturnExportUrl(closedCallBackEvent);
            return;
        }
        // The template selector returns an Object[] whose first element is taken as the template
        // id. A null return (dialog dismissed) starts nothing.
        if (HRStringUtils.equals(closedCallBackEvent.getActionId(), "selectexporttemplate")
                && closedCallBackEvent.getReturnData() != null) {
            Object[] templates = (Object[]) closedCallBackEvent.getReturnData();
            HRPageCache pageCache = new HRPageCache(this.getPageCache());
            pageCache.put(TEMPLATE_ID, (Long) templates[0]);
            this.startJob(pageCache.get(ALL_PK_IDS, List.class), getFileName());
        }
    }

    /**
     * Only a Yes answer to this plugin's own confirm dialog continues to export; No does nothing.
     */
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        String callBackId = messageBoxClosedEvent.getCallBackId();
        if (HRStringUtils.equals(callBackId, "HRMultiEntityExportConfirmCallBack")
                && messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
            this.export();
        }

    }

    /**
     * Uses the cached template id if one exists. Otherwise it looks up templates for the entity
     * whose type matches or is empty. A template counts if it is open to all (applyscope 0),
     * created by the user, or limited (applyscope 1) to a user list that contains the user.
     */
    private void export() {
        HRPageCache pageCache = new HRPageCache(this.getPageCache());
        if (pageCache.get(TEMPLATE_ID, Long.class) != null) {
            this.startJob(pageCache.get(ALL_PK_IDS, List.class), getFileName());
        } else {
            Long userId = Long.parseLong(RequestContext.getOrCreate().getUserId());
            QFilter validScope = new QFilter("applyscope", "=", "0")
                    .or("creator", "=", userId)
                    .or((new QFilter("applyscope", "=", "1"))
                            .and("users.fbasedataid.id", "in", userId));
            QFilter[] filters =
                    new QFilter[] {new QFilter("bizobject.number", "=", pageCache.get(ENTITY_NUMBER, String.class)),
                    new QFilter("templatetype", "=", pageCache.get(TEMPLATE_TYPE, String.class))
                    .or(new QFilter("templatetype", "is null", null)), validScope};
            // The query stops at two keys, which is enough to tell one match from several. With
            // zero matches neither branch runs and nothing happens.
            List<Object> pkIds = QueryServiceHelper.queryPrimaryKeys("export", "bos_importtemplate", filters, "", 2);
            if (pkIds.size() == 1) {
                // A single match is used directly, so the user is not asked to choose.
                pageCache.put(TEMPLATE_ID, (Long) pkIds.get(0));
                this.startJob(pageCache.get(ALL_PK_IDS, List.class), getFileName());
            }
            if (pkIds.size() == 2) {
                this.showSelectTemplate();
            }
        }
    }

    /**
     * Opens the platform's template chooser as a modal dialog, filtered by the cached template
     * type and the list's bill type. closedCallBack handles its result under
     * "selectexporttemplate".
     */
    private void showSelectTemplate() {
        FormShowParameter showParameter = new FormShowParameter();
        HRPageCache pageCache = new HRPageCache(this.getPageCache());
        showParameter.setFormId("bos_selectexporttemplate");
        showParameter.setCustomParam("TemplateType", pageCache.get(TEMPLATE_TYPE, String.class));
        // Assumes the view was opened with a ListShowParameter; the cast fails otherwise.
        showParameter.setCustomParam("BillTypeId", ((ListShowParameter) this.getView().getFormShowParameter()).getBillTypeId());
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        CloseCallBack closeCallBack = new CloseCallBack(this.getClass().getName(), "selectexporttemplate");
        showParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(showParameter);
    }

    // 记录导出操作日志
    private void writeOpLog(String entityNumber) {
        // Records an "exportdata" operation-log entry for the entity under the current user.
        ILogService service = ServiceFactory.getService(ILogService.class);
        OpLogAppInfo appLogInfo = new OpLogAppInfo();
        appLogInfo.setOpName("exportdata",
                new MultiLangEnumBridge("导出数据", "HRMultiEntityExportPlugin_5", "hrmp-hbp-formplugin"));
        appLogInfo.setOpDesc(new MultiLangEnumBridge("按导入/导出模板", "HRMultiEntityExportPlugin_6",
                "hrmp-hbp-formplugin"), new String[0]);
        this.getView().getFormShowParameter().getFormId();
        appLogInfo.setBizObjID(entityNumber);
        // The business app id is derived from the view's app id.
        appLogInfo.setBizAppID(PermCommonUtil.getAppIdFromSuspectedAppNum(this.getView().getFormShowParameter().getAppId()));
        appLogInfo.setUserID(Long.valueOf(RequestContext.get().getUserId()));
        service.addLog(appLogInfo);
    }

    /**
     * 多单据头数据导出后处理
     *
     * @param file 文件
     */
    public void multiAfterExportFile(File file) {
    }

    /**
     * 多单据编辑导出的列抬头
     * 
     * @param headers
     *            列抬头
     * @return 编辑过的列抬头
     */
    public List<Header> multiEditHeader(List<Header> headers) {
        // Default keeps the headers unchanged.
        return headers;
    }

    /**
     * 多单据的查询字段增加
     * 
     * @return 需要在查询时特殊考虑的字段
     */
    public List<String> multiCusQueryAttrs() {
        // Default null adds no extra query fields.
        return null;
    }

    /**
     * 编辑导出的数据
     * 
     * @param data
     *            原始数据
     * @param headers
     *            列抬头
     * @param langOrmValueTable
     *            多语对照表（方便多语的特殊编号，如基础资料等）
     * @return 编辑后的数据
     */
    public DynamicObjectCollection multiEditData(DynamicObjectCollection data, List<Header> headers, Table<String, Long, DynamicObject> langOrmValueTable) {
        // Default passes the data through unchanged.
        return data;
    }

    /**
     * Pass-through default for the variant that also receives the filter strings.
     */
    public DynamicObjectCollection multiEditData(DynamicObjectCollection data, List<String> qFilterStr) {
        return data;
    }

    /**
     * Pass-through default for the data-only variant.
     */
    public DynamicObjectCollection multiEditData(DynamicObjectCollection data) {
        return data;
    }

    public int multiEditBatchSize() {
        // Default batch size of 10000 rows.
        return 10000;
    }

    public String multiEditFileName(String name) {
        // Default keeps the file name unchanged.
        return name;
    }

}
