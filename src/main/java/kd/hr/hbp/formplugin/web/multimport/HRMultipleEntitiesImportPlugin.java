/*
 * Imports a workbook whose sheets feed several main entities in one run, building on the platform
 * batch import plugin. Parsing is handed off in resolveExcel. importData then drains each file's
 * row queue in batches of up to 1000. Each batch is wrapped for an extension hook, resolved into
 * per-entity rows, converted to dynamic objects, filled with base data references, checked, and
 * saved per entity, using the new or update flow chosen by the importtype option. Row lists, the
 * base data container and the per-entity loggers are instance fields shared by every batch, so the
 * steps depend on the order the batch flows call them in. After all files are read, failed rows
 * are written out and totals are logged.
 */
package kd.hr.hbp.formplugin.web.multimport;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Queues;
import com.google.common.collect.Sets;

import java.io.InputStream;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import kd.bos.data.ImportLogHelper;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.form.plugin.impt.ImportContext;
import kd.bos.impt.ExcelReader;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.hr.hbp.formplugin.web.imp.BasedataContianer;
import kd.hr.hbp.formplugin.web.imp.MultiEntityRowData;
import kd.hr.hbp.formplugin.web.multimpt.wrapper.ImportBillDataWrapper;
import kd.hr.hbp.formplugin.web.multisheet.helper.MultiSheetInvoker;

import org.apache.commons.lang3.StringUtils;

/**
 * The type of multiple-entities import.
 */
public class HRMultipleEntitiesImportPlugin extends BatchImportPlugin {

    private static final Log LOG = LogFactory.getLog(HRMultipleEntitiesImportPlugin.class);
    private static final String DEFAULT_SAVE = "save";
    /**
     * Upper bound on how many queued rows one drain takes, so a single batch never holds more than
     * 1000 rows.
     */
    private static final int BATCH_POLL_SIZE = 1000;
    /**
     * Seconds Queues.drain may wait for the requested number of rows before returning with what it
     * has.
     */
    private static final int BATCH_POLL_QUEUE_TIMEOUT = 20;
    /**
     * Working rows of the current batch; resolve fills it, and each check and save step removes
     * the rows it rejects, so what is left is what gets saved.
     */
    private List<MultiEntityRowData> rowDataList = Lists.newArrayListWithExpectedSize(16);
    /**
     * Rows that fail the checks before save, found as the batch snapshot minus the rows that
     * survived; it is handed to the getValidateErrDataList hook.
     */
    private List<MultiEntityRowData> rowErrDataList = Lists.newArrayListWithExpectedSize(16);
    /**
     * Rows that drop out between the pre-save check and the end of the save step, exposed through
     * the getOpErrDataList hook.
     */
    private List<MultiEntityRowData> rowOpErrDataList = Lists.newArrayListWithExpectedSize(16);
    private BasedataContianer contianer = new BasedataContianer();
    /**
     * One logger per main entity, looked up by the entity key of a row or group; a row counts as
     * failed once its row number has an entry in that logger's log cache.
     */
    private Map<String, ImportLogger> importLoggerMap = Maps.newHashMap();
    private Map<String, Set<String>> entityUniqueMap = Maps.newHashMap();
    private Map<String, String> entityQueryFieldMap = Maps.newHashMap();

    /**
     * Maps an entity key to its sheet name, filled from every batch and never cleared, so the
     * summary log can label each entity with its sheet.
     */
    private HashMap<String, String> sheetNameMap = Maps.newHashMap();

    /**
     * Validate base data reference.
     *
     * @param params the params
     * @return always true
     */
    protected static boolean validateBaseDataRef(Map<String, Object> params) {
        // Accepts every reference, so passing this as the validator to setDynamicObjValues never
        // rejects a row on its own.
        return true;
    }

    /**
     * Resolve excel.
     */
    @Override
    protected void resolveExcel() {
        LOG.info("HRMultipleEntitiesImportPlugin--begin to resolveExcel");
        // When this system property is set, its value is parsed as an int and overrides the batch
        // entry row size; a non-numeric value makes Integer.parseInt throw before parsing starts.
        String maxCount = System.getProperty("hr.hrmp.hbp.multisheetexport");
        if (StringUtils.isNotBlank(maxCount)) {
            ctx.setBatchEntryRowSize(Integer.parseInt(maxCount));
        }
        // Parsing also fills importLoggerMap, which every later batch step reads.
        HRMultiEntityFileParse.resolveExcel(ctx, importLoggerMap);
    }

    /**
     * Import data.
     *
     * @throws Throwable the throwable
     */
    @Override
    protected void importData() throws Throwable {
        LOG.info("HRMultipleEntitiesImportPlugin--begin to importData");
        importData(ctx);
    }

    /**
     * Import data for multiple sheets.
     *
     * @param conf conf
     */
    public final void importData(ImportContext conf) {
        // The finally block runs even if draining throws, so totals, the failed-row output and the
        // 100% progress are always reported.
        try {
            for (String url : conf.getAllUrls()) {
                LinkedBlockingQueue<ImportBillData> dataQ = conf.getDataQueue(url);
                // Each file's logger gets a fresh, empty list of deleted rows before its queue is
                // read.
                List<int[]> delRows = new ArrayList<>();
                ImportLogger importLogger = conf.getLogger(url);
                importLogger.setDelRows(delRows);
                fecthBacthQueenData(conf, url, dataQ);
            }
        } finally {
            // complete is always TRUE here, and info carries the per-file loggers in JSON form.
            Map<String, Object> retdata = new HashMap<>();
            retdata.put("complete", Boolean.TRUE);
            retdata.put("info", ctx.getUrlLoggers());
            int total = 0;
            int failed = 0;
            for (String url : ctx.getAllUrls()) {
                ImportLogger logger = ctx.getLogger(url);
                total += logger.getTotal();
                failed += logger.getFailed();
                // Failed rows are written out when a file has failures, or when its row index
                // stops before lastRowIndex - 1, meaning reading ended early; e.g. rowIndex 40
                // with lastRowIndex 100 triggers it even with zero failures.
                if (logger.getFailed() > 0 || logger.getRowIndex() < logger.getLastRowIndex() - 1) {
                    outputFailedForData(url, logger);
                }
            }
            ImportLogHelper.logAll(ctx.getLogId(), JSON.toJSONString(retdata), total, failed);
            ctx.feedbackProgress(100, null, null);
        }
    }

    /**
     * fecth data according to sheet.
     *
     * @param conf
     * @param url
     * @param dataQ
     */
    private void fecthBacthQueenData(ImportContext conf, String url, LinkedBlockingQueue<ImportBillData> dataQ){
        // Counts consecutive interrupted drains. It resets after any drain that returns, and the
        // loop gives up after six interruptions in a row.
        int timeout = 0;
        // 数据解析完成以及队列为空才表示数据读取完成
        while (!conf.isResolveComplete(url) || !dataQ.isEmpty()) {
            if (timeout > 5) {
                LOG.info("fecthBacthQueenData--dataQ.poll more than 5 times");
                break;
            }
            List<ImportBillData> rowDatas = new ArrayList<>();
            try {
                // Takes the smaller of the queue size and BATCH_POLL_SIZE; e.g. 2500 queued rows
                // give 1000, and 300 give 300.
                int pollSize = dataQ.size() > BATCH_POLL_SIZE ? BATCH_POLL_SIZE : dataQ.size();
                Queues.drain(dataQ, rowDatas, pollSize, BATCH_POLL_QUEUE_TIMEOUT, TimeUnit.SECONDS);
            } catch (InterruptedException interruptedException) {
                timeout++;
                LOG.info("{}...read from queue null,count:{}", conf.getBillFormId(), timeout);
                continue;
            }
            // Null entries are dropped so later steps can call getData on every element.
            rowDatas.removeAll(Collections.singleton(null));
            timeout = 0;
            if (rowDatas.size() > 0) {
                LOG.info("fecthBacthQueenData--dataQ.poll,size:{}", rowDatas.size());
                // Each non-empty batch is processed fully, including save, before the next drain.
                importBatchData(rowDatas, conf.getOption());
            }
        }
    }


    /**
     * output failed data
     *
     * @param url
     * @param importLogger
     */
    private void outputFailedForData(String url, ImportLogger importLogger){

        // Reads the uploaded file again from the attachment service so the handler can write out
        // the failed rows.
        FileService service = FileServiceFactory.getAttachmentFileService();
        try (InputStream in = service.getInputStream(url)) {
            new ExcelReader().read(in, new MultiEntityImportFailedSheetHandler(super.ctx, importLogger, service,
                    importLoggerMap, this.isDistributeFullData()));
        } catch (Exception e) {
            LOG.error("HRMultipleEntitiesImportPlugin--outputFailedForData error,", e);
            importLogger.log(0, e);
        } 
    }

    /**
     * Import batch data.
     *
     * @param rowDatas analysis excel sheetlevel data
     */
    private void importBatchData(List<ImportBillData> rowDatas, Map<String, Object> option) {
        try {
            // Only the last element of the batch is checked for errCode, and if found the whole
            // batch goes to the error path.
            JSONObject lastData = rowDatas.get(rowDatas.size() - 1).getData();
            if (lastData.containsKey("errCode")) {
                LOG.error("HRMultipleEntitiesImportPlugin--importBatchData error:{}", lastData.toJSONString());
                // Thrown here so the RuntimeException handler below marks the whole batch as
                // failed.
                throw new KDBizException((String) lastData.get("errCode"));
            }
            String optionCode = (String) option.get("importtype");
            // The hook runs before the flow is chosen, so an extension can rewrite rows for both
            // flows.
            wrapOriginalJson(rowDatas, importLoggerMap, optionCode);
            // new runs the insert flow, override and overridenew run the update flow, and any
            // other value imports nothing from this batch.
            switch (optionCode) {
                case "new":
                    addBatchQueenData(rowDatas, optionCode);
                    break;
                case "override":
                case "overridenew":
                    updateBatchQueenData(rowDatas, optionCode);
                    break;
                default:
                    break;
            }
        } catch (RuntimeException kdBizException) {
            HRMultiEntityFeedBackProgress.feedbackProgressError(ctx, importLoggerMap, rowDatas);
            LOG.error("HRMultipleEntitiesImportPlugin--importBatchData error:", kdBizException);
        } finally {
            // Progress and the summary log are refreshed after every batch, whether it succeeded
            // or not.
            HRMultiEntityFeedBackProgress.feedbackProgressDealWith(ctx, importLoggerMap);
            dealImportLog(rowDatas);
        }
    }

    /**
     * 处理日志显示
     *
     * @param rowdatas
     */
    private void dealImportLog(List<ImportBillData> rowdatas) {
        // Rows flagged with errCode are skipped, since they carry no data object to take an entity
        // key from.
        for (ImportBillData bill : rowdatas) {
            if (!bill.getData().containsKey("errCode")) {
                // The first key of the data object is used as the entity key; e.g. data
                // {"hrpi_person": {...}} with sheetName "Person" maps hrpi_person to Person.
                sheetNameMap.put(((JSONObject) bill.getData().get("data")).keySet().iterator().next(), bill.getData().get("sheetName").toString());
            }
        }

        List<ImportLogger.ImportLog> logCache = Lists.newArrayListWithCapacity(importLoggerMap.size());
        StringBuilder logMsg = new StringBuilder();
        // Builds one message with a "[sheet]" header line for each entity that has a sheet name,
        // removing newline-plus-tab pairs from the logger text so each entity's errors stay
        // compact.
        importLoggerMap.forEach((key, value) -> {
            if (StringUtils.isNotBlank(sheetNameMap.get(key))) {
                logMsg.append("[").append(sheetNameMap.get(key)).append("] ").append(System.lineSeparator()).append(value.toString()
                        .replace(System.lineSeparator() + "\t", "")).append(System.lineSeparator());
            }
        });
        logCache.add(new ImportLogger.ImportLog(logMsg.toString()));

        // Every file logger's cache is cleared and given the same single summary under key -1, so
        // each file shows the combined message instead of per-row entries.
        for (String url : ctx.getAllUrls()) {
            ImportLogger logger = ctx.getLogger(url);
            logger.getLogCache().clear();
            logger.getLogCache().put(-1, logCache);
        }
    }

    /**
     * Add batch queen data.
     *
     * @param rowData the row data
     */
    private void addBatchQueenData(List<ImportBillData> rowData, String optionCode) {
        LOG.info("addBatchQueenData--rowData size:{}", rowData.size());
        // Turns the raw sheet rows into MultiEntityRowData entries in rowDataList and gathers the
        // base data references to look up in contianer.
        HRMultiEntityResolveData.resolveRowData(rowData, importLoggerMap, optionCode, contianer, rowDataList, entityUniqueMap,
                entityQueryFieldMap);
        rowErrDataList.clear();
        // A snapshot taken before any check, so after the checks the rows that were removed can be
        // found by difference.
        rowErrDataList.addAll(rowDataList);
        HRMultiEntityConvertToDy.convertExcelRowDataToDynamicObjs(importLoggerMap, rowDataList);
        HRMultiEntityQueryBaseData.queryBaseDataRef(contianer);
        // Base data lookups run once for the whole batch, then their values are written into each
        // row's dynamic object.
        HRMultiEntityQueryBaseData.setDynamicObjValues(importLoggerMap, rowDataList, contianer, HRMultipleEntitiesImportPlugin::validateBaseDataRef);
        extendProcessRowData(importLoggerMap, optionCode, rowDataList);
        // Drops every row whose row number now has a log entry in its entity's logger.
        removeCheckErrorDynamicObjs(importLoggerMap);
        rowErrDataList.removeAll(rowDataList);
        getValidateErrDataList();

        // Runs again because the getValidateErrDataList hook may log more errors for the remaining
        // rows.
        removeCheckErrorDynamicObjs(importLoggerMap);
        rowOpErrDataList.clear();
        // Taken before the pre-save check, so rows removed there also end up among the operation
        // errors.
        rowOpErrDataList.addAll(rowDataList);
        // 保存前校验
        invalidBillBeforeSave(rowDataList, importLoggerMap);
        HRMultiEntityCallOp.callOpSave(importLoggerMap, opService -> {
            OperateOption operateOption = OperateOption.create();
            // Marks the save as coming from import through the operation variable "import".
            operateOption.setVariableValue("import", "1");
            Map<String, List<DynamicObject>> callOpSaveMap = callOpSave(rowDataList);
            Map<String, String> opNameMap = initOpName(callOpSaveMap);
            // Saves each entity's objects in one call, using the operation name chosen for that
            // entity, and skips entities with no objects.
            return callOpSaveMap.entrySet().stream()
                    .filter(entry -> !CollectionUtils.isEmpty(entry.getValue()))
                    .map(entry -> OperationServiceHelper.executeOperate(opNameMap.get(entry.getKey()),
                            entry.getKey(), entry.getValue().toArray(new DynamicObject[0]), operateOption))
                    .collect(Collectors.toList());
        }, rowDataList);
        // Leaves only the rows that were present before the pre-save check but are no longer in
        // rowDataList afterwards.
        rowOpErrDataList.removeAll(rowDataList);
        getOpErrDataList();
    }

    /**
     *
     * 保存前校验
     */
    private void invalidBillBeforeSave(List<MultiEntityRowData> rowDataList, Map<String, ImportLogger> importLoggerMap) {
        List<MultiEntityRowData> errRowDataList = Lists.newArrayListWithCapacity(rowDataList.size());
        // groupingBy builds new lists, so removing rows from rowDataList inside the loop does not
        // disturb the groups being iterated.
        Map<String, List<MultiEntityRowData>> groupData = rowDataList.stream().collect(
                Collectors.groupingBy(MultiEntityRowData::getMainEntity));
        for (Map.Entry<String, List<MultiEntityRowData>> entry : groupData.entrySet()) {
            MainEntityType mainEntity = EntityMetadataCache.getDataEntityType(entry.getKey());
            List<IDataEntityProperty> mustInputFields = mainEntity.getProperties().stream()
                    .filter(object -> {
                        // ctrlstrategy is never treated as required, even when its property is
                        // marked must-input.
                        if (object instanceof FieldProp && !object.getName().equals("ctrlstrategy")) {
                            return ((FieldProp) object).isMustInput();
                        } else if (object instanceof BasedataProp) {
                            return ((BasedataProp) object).isMustInput();
                        } else if (object instanceof EntryProp) {
                            // For entry properties the entry-level must-input flag is used.
                            return ((EntryProp) object).isEntryMustInput();
                        }
                        return false;
                    }).collect(Collectors.toList());
            ImportLogger importLogger = importLoggerMap.get(entry.getKey());
            List<MultiEntityRowData> rowDataListTemp = entry.getValue();
            rowDataListTemp.forEach(rowData -> {
                StringBuilder errRowDisplayNames = new StringBuilder();
                mustInputFields.forEach(object -> {
                    // Presence is checked only by key in the entity's JSON object, so a key
                    // present with an empty value still passes.
                    if (!((JSONObject) rowData.getEntityJson().get(entry.getKey())).containsKey(object.getName())) {
                        errRowDisplayNames.append(((IDataEntityProperty) object).getDisplayName().getLocaleValue()).append(',');
                        // A row is added once per missing field, so it may appear several times in
                        // the list; removeAll still drops it once from rowDataList.
                        errRowDataList.add(rowData);
                    }
                });
                if (errRowDisplayNames.length() != 0) {
                    String errMsg = errRowDisplayNames.toString();
                    // Trims the trailing comma; e.g. missing Name and Number gives "Name,Number,"
                    // and then "Name,Number".
                    if (errMsg.endsWith(",")) {
                        errMsg = errRowDisplayNames.substring(0, errRowDisplayNames.length() - 1);
                    }
                    importLogger.log(rowData.getRownum(), String.format(ResManager.loadKDString("数据行或者分录行存在必录项未录入：%s。", "HRMultipleEntitiesImportPlugin_0", "hrmp-hbp-formplugin", new Object[0]), errMsg));
                }
            });
            rowDataList.removeAll(errRowDataList);
        }
    }

    /**
     * Update batch queen data.
     *
     * @param rowData the row data
     * @throws KDBizException the k d biz exception
     */
    private void updateBatchQueenData(List<ImportBillData> rowData, String optionCode) throws KDBizException {
        LOG.info("updateBatchQueenData--rowData size:{}", rowData.size());
        HRMultiEntityResolveData.resolveRowData(rowData, importLoggerMap, optionCode, contianer, rowDataList, entityUniqueMap,
                entityQueryFieldMap);
        rowErrDataList.clear();
        rowErrDataList.addAll(rowDataList);
        HRMultiEntityConvertToDy.convertExcelRowDataToDynamicObjs(importLoggerMap, rowDataList);
        // Runs after conversion, because the key fields are read through each row's main entity
        // dynamic object type.
        List<MultiEntityRowData> duplicateErrorData = removeDuplicateUpdateData();
        Set<Object> updateIds = new HashSet<>();
        // Collects into updateIds the primary keys of rows that match existing records, which
        // later splits the save into update and insert.
        HRMultiEntityUpdate.queryBatchExistsRowDynamicObj(rowDataList, entityQueryFieldMap, optionCode, updateIds);
        HRMultiEntityQueryBaseData.queryBaseDataRef(contianer);
        HRMultiEntityQueryBaseData.setDynamicObjValues(importLoggerMap, rowDataList, contianer, HRMultipleEntitiesImportPlugin::validateBaseDataRef);
        extendProcessRowData(importLoggerMap, optionCode, rowDataList);
        removeCheckErrorDynamicObjs(importLoggerMap);
        rowErrDataList.removeAll(rowDataList);
        // Removing and then adding again makes each duplicate row appear exactly once among the
        // validation errors.
        rowErrDataList.removeAll(duplicateErrorData);
        rowErrDataList.addAll(duplicateErrorData);
        getValidateErrDataList();
        removeCheckErrorDynamicObjs(importLoggerMap);
        rowOpErrDataList.clear();
        rowOpErrDataList.addAll(rowDataList);
        // 如果更新，先修改，再新增
        HRMultiEntityCallOp.callOpSave(importLoggerMap, opService -> {
            OperateOption operateOption = OperateOption.create();
            operateOption.setVariableValue("import", "1");
            Map<String, List<DynamicObject>> callOpSaveMap = callOpSave(rowDataList);
            Map<String, String> opNameMap = initOpName(callOpSaveMap);
            return callOpSaveMap.entrySet().stream()
                    .filter(entry -> !CollectionUtils.isEmpty(entry.getValue()))
                    .map(entry -> {
                        // Saves the objects whose primary key is in updateIds first.
                        OperationResult operationResult = opService.localInvokeOperation(opNameMap.get(entry.getKey()),
                                entry.getValue().stream().filter(dy -> updateIds.contains(dy.getPkValue())).toArray(DynamicObject[]::new),
                                operateOption);
                        // The objects not in updateIds are saved only if the first call succeeded.
                        // The returned result is the second call's result in that case, otherwise
                        // the failed first result.
                        if (operationResult.isSuccess()) {
                            operationResult = opService.localInvokeOperation(opNameMap.get(entry.getKey()), entry.getValue().stream().filter(dy -> !updateIds.contains(dy.getPkValue())).toArray(DynamicObject[]::new),
                                    operateOption);
                        }
                        return operationResult;
                    }).collect(Collectors.toList());
        }, rowDataList);
        rowOpErrDataList.removeAll(rowDataList);
        getOpErrDataList();
    }

    /**
     * Remove check error dynamic object.
     *
     * @param importLoggerMap
     */
    private void removeCheckErrorDynamicObjs(Map<String, ImportLogger> importLoggerMap) {
        Iterator<MultiEntityRowData> iterator = rowDataList.iterator();
        while (iterator.hasNext()) {
            MultiEntityRowData rowData = iterator.next();
            ImportLogger importLogger = importLoggerMap.get(rowData.getMainEntity());
            // Any entry in the log cache for this row number counts as a failure, whatever the
            // message.
            Set<Integer> checkFaileRows = importLogger.getLogCache().keySet();
            if (checkFaileRows.contains(rowData.getRownum())) {
                iterator.remove();
            }
        }
    }

    /**
     * Call op save map.
     *
     * @param rowDataList the row data list
     * @return the map
     */
    private Map<String, List<DynamicObject>> callOpSave(List<MultiEntityRowData> rowDataList) {
        // Groups each row's operation object by main entity and keeps the row order within each
        // entity.
        HashMap callOpSaveMap = Maps.newHashMapWithExpectedSize(rowDataList.size());
        rowDataList.forEach((rowData) -> {
            String entityName = rowData.getMainEntity();
            if (callOpSaveMap.containsKey(entityName)) {
                // The first value stored for an entity is an immutable singletonList, so adding a
                // row copies it into a new ArrayList before appending.
                List<DynamicObject> tempEntities = new ArrayList();
                tempEntities.addAll((Collection) callOpSaveMap.get(entityName));
                tempEntities.add(rowData.getOpEntity());
                callOpSaveMap.put(entityName, tempEntities);
            } else {
                callOpSaveMap.put(entityName, Collections.singletonList(rowData.getOpEntity()));
            }
        });
        return callOpSaveMap;
    }

    /**
     * Init op name map.
     *
     * @param callOpSaveMap the call op save map
     * @return the map
     */
    private Map<String, String> initOpName(Map<String, List<DynamicObject>> callOpSaveMap) {
        // Every entity defaults to the save operation, and customOpName may then replace names
        // through the extension.
        Map<String, String> opNameMap = Maps.newHashMapWithExpectedSize(callOpSaveMap.size());
        callOpSaveMap.keySet().forEach(entityName -> {
            String s = opNameMap.put(entityName, "save");
        });
        customOpName(opNameMap);
        return opNameMap;
    }

    /**
     * Custom op name.
     *
     * @param opNameMap the op name map
     */
    public void customOpName(Map<String, String> opNameMap) {
        // Passes the map itself to the form's extension, so changes made there decide which
        // operation each entity runs.
        MultiSheetInvoker.invoker(super.ctx.getAppId(), super.ctx.getBillFormId(), "customOpName", opNameMap);
    }

    /**
     * 包装原始行数据，交由扩展点处理后再还原
     */
    public void wrapOriginalJson(List<ImportBillData> rowdatas, Map<String, ImportLogger> importLoggerMap,
                                 String optionCode) {
        // Each row is copied into a wrapper carrying its data, start and end index, entity
        // mapping, empty row number, data index and start row index.
        ArrayList<ImportBillDataWrapper> importBillDataWrapperList =
                Lists.newArrayListWithExpectedSize(rowdatas.size());
        rowdatas.forEach((importBillData) -> {
            ImportBillDataWrapper importBillDataWrapper = new ImportBillDataWrapper(importBillData.getData(),
                    importBillData.getStartIndex(), importBillData.getEndIndex(), importBillData.getEntityMapping());
            importBillDataWrapper.setEmptyRowNum(importBillData.getEmptyRowNum());
            importBillDataWrapper.setDataIndex(importBillData.getDataIndex());
            importBillDataWrapper.setStartRowIndex(importBillData.getStartRowIndex());
            importBillDataWrapperList.add(importBillDataWrapper);
        });
        // The extension gets the wrapper list and may edit, add, drop or reorder entries.
        MultiSheetInvoker.invoker(super.ctx.getAppId(), super.ctx.getBillFormId(), "wrapOriginalJson",
                importBillDataWrapperList, importLoggerMap, optionCode);
        // The caller's list is refilled in place from the wrappers, in wrapper order, so later
        // steps see the hook's result; only the fields copied above carry over into the rebuilt
        // objects.
        rowdatas.clear();
        importBillDataWrapperList.forEach((importBillDataWrapper) -> {
            ImportBillData importBillData = new ImportBillData(importBillDataWrapper.getData(),
                    importBillDataWrapper.getStartIndex(), importBillDataWrapper.getEndIndex(),
                    importBillDataWrapper.getEntityMapping());
            importBillData.setEmptyRowNum(importBillDataWrapper.getEmptyRowNum());
            importBillData.setDataIndex(importBillDataWrapper.getDataIndex());
            importBillData.setStartRowIndex(importBillDataWrapper.getStartRowIndex());
            rowdatas.add(importBillData);
        });
    }

    /**
     * 预留扩展点，可定制行数据处理逻辑
     *
     * @param importLoggerMap
     * @param optionCode
     * @param rowDataList
     */
    public void extendProcessRowData(Map<String, ImportLogger> importLoggerMap, String optionCode,
                                     List<MultiEntityRowData> rowDataList) {
        // The hook may change rowDataList or log errors; rows it logs against are dropped by the
        // removeCheckErrorDynamicObjs call that follows.
        MultiSheetInvoker.invoker(super.ctx.getAppId(), super.ctx.getBillFormId(), "extendProcessRowData",
                importLoggerMap, optionCode, rowDataList);
    }

    /**
     * 获取校验没通过的数据
     */
    public List<MultiEntityRowData> getValidateErrDataList() {
        // The hook receives the shared list itself, and this method returns that same list after
        // the hook is done.
        MultiSheetInvoker.invoker(super.ctx.getAppId(), super.ctx.getBillFormId(), "getValidateErrDataList", rowErrDataList);
        return rowErrDataList;
    }

    /**
     * 获取保存不通过的数据
     */
    public List<MultiEntityRowData> getOpErrDataList() {
        // The hook receives the shared operation-error list itself, and this method returns that
        // same list.
        MultiSheetInvoker.invoker(super.ctx.getAppId(), super.ctx.getBillFormId(), "getOpErrDataList", rowOpErrDataList);
        return rowOpErrDataList;
    }

    public boolean isDistributeFullData() {
        // A null result from the extension means false; a non-null result is unboxed as Boolean,
        // so any other type throws ClassCastException.
        Object isDistributeFullData = MultiSheetInvoker.invoker(super.ctx.getAppId(), super.ctx.getBillFormId(), "isDistributeFullData");
        if (Objects.nonNull(isDistributeFullData)) {
            return (boolean) isDistributeFullData;
        }
        return false;
    }

    /**
     * Removes from rowDataList every row whose key-field values repeat an earlier row of the same
     * main entity, logs it, and returns the removed rows.
     */
    private List<MultiEntityRowData> removeDuplicateUpdateData() {
        List<MultiEntityRowData> rowErrorData = Lists.newArrayListWithExpectedSize(16);
        Map<String, Object> option = ctx.getOption();
        // The seen keys are stored in the context option, so a duplicate is caught even when its
        // first occurrence came in an earlier batch.
        Map<String, Set<String>> sheetDataKeyMap = (Map) option.get("sheetDataUniqueKey");
        if (Objects.isNull(sheetDataKeyMap)) {
            sheetDataKeyMap = Maps.newHashMapWithExpectedSize(rowDataList.size());
            ctx.addOption("sheetDataUniqueKey", sheetDataKeyMap);
        }
        Iterator<MultiEntityRowData> iterator = this.rowDataList.iterator();
        while (iterator.hasNext()) {
            MultiEntityRowData rowData = iterator.next();
            StringBuilder key = new StringBuilder();
            List<String> disPlayNames = Lists.newArrayListWithExpectedSize(rowData.getKeyfields().size());
            Set<String> dataKeySet = (Set) sheetDataKeyMap.get(rowData.getMainEntity());
            if (Objects.isNull(dataKeySet)) {
                dataKeySet = Sets.newHashSetWithExpectedSize(this.rowDataList.size());
                sheetDataKeyMap.put(rowData.getMainEntity(), dataKeySet);
            }
            // Builds the key from each key field's display name, or its property name when there
            // is none, and its JSON value; e.g. number "A01" and an absent name give
            // "Number=A01,Name=,".
            for (String keyField : rowData.getKeyfields()) {
                DynamicProperty property = ((DynamicObjectType) rowData.getMainEntityDy()
                        .getDataEntityType())
                        .getProperty(keyField);
                String disPlayName = Objects.nonNull(property.getDisplayName()) ? property.getDisplayName()
                        .getLocaleValue() : property.getName();
                Object value = Objects.nonNull(((JSONObject) rowData.getEntityJson()
                        .get(rowData.getMainEntity()))
                        .get(keyField)) ? ((JSONObject) rowData.getEntityJson()
                        .get(rowData.getMainEntity()))
                        .get(keyField) : "";
                key.append(disPlayName).append("=").append(value).append(",");
                disPlayNames.add(disPlayName);
            }
            // The first row with a given key is kept, and each later one is removed and logged
            // with the field names joined by "+", e.g. "Number+Name".
            if (dataKeySet.contains(key.toString())) {
                rowErrorData.add(rowData);
                iterator.remove();
                ImportLogger importLogger = (ImportLogger) this.importLoggerMap.get(rowData.getMainEntity());
                importLogger.log(Integer.valueOf(rowData.getRownum()),
                        MessageFormat.format(ResManager.loadKDString("根据数据替换唯一值字段“{0}”，Excel中存在多条更新数据。", "HRMultipleEntitiesImportPlugin_1", "hrmp-hbp-formplugin", new Object[0]),
                                String.join("+", disPlayNames)));
                continue;
            }
            dataKeySet.add(key.toString());
        }
        return rowErrorData;
    }

    /**
     * 手动抛出的异常错误信息收集
     *
     * @param sheetName
     * @param rowNum
     * @param errorMsg
     */
    protected void setErrorImportMsg(String sheetName, int rowNum, String errorMsg) {
        // A key with no logger is ignored, and no message is recorded.
        ImportLogger importLogger = importLoggerMap.get(sheetName);
        if (Objects.nonNull(importLogger)) {
            List<ImportLogger.ImportLog> importLogs = importLogger.getLogCache().get(rowNum);
            if (Objects.nonNull(importLogs)) {
                for (ImportLogger.ImportLog log : importLogs) {
                    // An identical message already logged for this row is not added again, so
                    // repeated throws for the same problem show once.
                    if (log.msg.equals(errorMsg)) {
                        return;
                    }
                }
            }
            importLogger.log(rowNum, errorMsg);
        }
    }
}
