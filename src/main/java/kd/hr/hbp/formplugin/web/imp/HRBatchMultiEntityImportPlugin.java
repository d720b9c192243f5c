/*
 * Imports Excel templates whose rows span a main entity and related sub-entity or base-data
 * entities, in two phases that share an ImportContext. resolveExcel runs init and then resolve,
 * which parses every file URL into that URL's data queue, while importData drains each queue and
 * turns the rows into saved DynamicObjects. Rows are taken either batch by batch or all at once,
 * and each set goes through importBatchData, which picks the new, override or overridenew pipeline
 * from the importtype option. Each pipeline refills the shared rowDataList, builds objects,
 * resolves base-data references through a shared BasedataContianer, drops rows with logged errors
 * and saves the rest in one transaction. Most behaviour comes from overridable hooks whose
 * defaults do nothing or return the field they would replace, and init copies their results into
 * fields before any row is handled.
 */
package kd.hr.hbp.formplugin.web.imp;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.data.ImportLogHelper;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.form.plugin.impt.ImportContext;
import kd.bos.impt.ExcelReader;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.service.operation.OperationServiceImpl;
import kd.bos.workflow.engine.impl.util.CollectionUtil;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * Instance state lives for one import run: rowDataList holds the current batch, and every pipeline
 * step reads and trims it in place, so the steps must run in the order the pipeline methods call
 * them.
 */
public class HRBatchMultiEntityImportPlugin extends BatchImportPlugin {
    public final static String OPKEY_SAVE = "save";
    /**
     * Option variable name set to "1" on every OperateOption that the pipelines pass to
     * localInvokeOperation.
     */
    public static final String VARIABLE_VALUE = "import";
    /**
     * JSON key of the marker row that resolve queues after a parse failure; importBatchData throws
     * on any row holding it, which fails the whole batch.
     */
    private static final String ERR_CODE = "errCode";
    /**
     * Set from configFecthQueenDataMode during init; true imports batch by batch, false collects
     * every row of a file and imports them once.
     */
    private boolean isBacthFecthData = false;
    /**
     * Entity ids removed from each row's data in resolveRowData before the row is built, so those
     * entities are never imported.
     */
    private Set<String> excludeEntityIdSet = Sets.newHashSet();
    /**
     * Passed to MultiImportHelper.validateKeyFields for override and overridenew imports; filled
     * from updateRowdataByFileds during init.
     */
    private Map<String, String> keyfieldsMap = Maps.newHashMap();
    /**
     * Per base-data entity, the property names to load; used when building DynamicObjects and when
     * looking up the current user.
     */
    private Map<String, Set<String>> entitySelectPropes = Maps.newHashMap();

    /**
     * 获取需要忽略导入的实体
     * 
     * @return Set
     */
    public Set<String> addExcludeEntityIds() {
        // Hook read once by init; the default hands back the current field, so nothing is excluded
        // unless a subclass returns its own set.
        return excludeEntityIdSet;
    }

    // 重写导入完成回写数据的字段
    public Map<String, String> updateRowdataByFileds() {
        // Hook read once by init into keyfieldsMap; the default returns the field unchanged, an
        // empty map.
        return keyfieldsMap;
    }

    /**
     * Called by convertExcelRowDataToDynamicObjs for each DynamicObject a row creates, before base
     * data is resolved, so subclasses can adjust new objects; the default does nothing.
     */
    public void afterCreateDynamicObjectProcess(DynamicObject dynamicObject,
        MultiEntityRowData rowData, ImportLogger importLogger) {}

    /**
     * 是否配置从缓存队列批量获取
     */
    public boolean configFecthQueenDataMode() {
        // The default keeps batch mode; a subclass returning false makes importData gather all
        // rows of a file and import them in one go.
        return true;
    }


    private static final Log LOG = LogFactory.getLog(HRBatchMultiEntityImportPlugin.class);
    /**
     * Context used by the import phase; resolveExcel sets it to the inherited ctx when unset, and
     * resolve and importData's summary read ctx directly, so both are expected to be the same
     * object.
     */
    private ImportContext conf;
    private DynamicObject currUser;
    /**
     * Template entities gathered by BatchImportSheetHandler while a file is parsed and read by
     * buildRowData for every row.
     */
    private List<ImportEntity> entitiesList = Lists.newArrayList();
    // 批量查询一次查询的数量
    private int batchQueryNum = 500;
    /**
     * Built by InitQueryEntity in init; handed to every MultiEntityRowData and supplies the query
     * and fields used to find existing records.
     */
    private MultiEntityQueryConfig queryConfig;
    /**
     * Rows of the batch being imported; resolveRowData replaces its contents and later steps
     * remove failing rows, so the save step only sees the rows that are left.
     */
    private List<MultiEntityRowData> rowDataList = Lists.newArrayListWithExpectedSize(16);
    /**
     * Base-data cache shared by all rows of a run: rows receive it in resolveRowData,
     * queryBaseDataRef loads it and setBasedataValues reads from it.
     */
    private BasedataContianer contianer;

    public final void init() {
        // Must run first: each hook below returns its field's default, and its result replaces
        // that field for the rest of the run.
        queryConfig = InitQueryEntity.initImportMainEntityType(conf, queryConfig, entitiesList,
            this.selectCustomMainEntityProps());
        // 添加不关注的实体
        excludeEntityIdSet = addExcludeEntityIds();
        // 重写导入完成回写数据的字段
        keyfieldsMap = updateRowdataByFileds();
        // 接口配置批量获取,默认为true
        isBacthFecthData = configFecthQueenDataMode();
        // 获取实体的属性
        entitySelectPropes = selectEntityProps();
        // 批量查询的数量
        batchQueryNum = configBatchQueryNum();
        // A fresh container on each init, so base data cached in an earlier run does not carry
        // over.
        contianer = new BasedataContianer();
    }

    public int configBatchQueryNum() {
        return batchQueryNum;
    }

    /**
     * 获取实体的字段
     * 
     * @return
     */
    public Map<String, Set<String>> selectEntityProps() {
        // Hook copied into entitySelectPropes by init; the default is the empty map the field
        // starts with.
        return entitySelectPropes;
    }

    protected List<String> selectCustomMainEntityProps() {
        // Extra main-entity properties passed to InitQueryEntity; none by default.
        return Lists.newArrayListWithExpectedSize(0);
    }

    public final void resolve() {
        // Parses each template file into its URL's data queue through BatchImportSheetHandler; the
        // import phase consumes those queues.
        FileService service = FileServiceFactory.getAttachmentFileService();
        // One reader is reused for every URL.
        ExcelReader excelReader = new ExcelReader();
        for (String url : conf.getAllUrls()) {
            try (InputStream in = service.getInputStream(url);) {
                excelReader.read(in, new BatchImportSheetHandler(entitiesList, conf, url));
            } catch (Exception e) {
                // A KDBizException wrapped as the cause carries a user-facing message, logged as
                // is at level 0; any other error is logged with its full formatted exception at
                // level 3.
                Throwable cause = e.getCause();
                if (cause instanceof KDBizException) {
                    conf.getLogger(url).log(0, cause.getMessage());
                } else {
                    conf.getLogger(url).log(3, ImportLogger.formatException(e));
                }
                LOG.error(e);
                // Queues a marker row holding the error so that importBatchData fails the batch
                // receiving it.
                JSONObject json = new JSONObject();
                json.put(ERR_CODE, e.getMessage());
                conf.getDataQueue(url).add(new ImportBillData(json, 0, 0));
                // Marks the URL as parsed so the import loops stop waiting; without it they would
                // keep polling until their empty-poll limit ran out.
                ctx.setResolveComplete(url);
            }
        }
    }

    /**
     * Only the fetch loops run inside the try; an exception from one ends processing of the
     * remaining URLs, but the summary in finally still runs.
     */
    public final void importData(ImportContext conf) {
        try {
            for (String url : conf.getAllUrls()) {
                LinkedBlockingQueue<ImportBillData> dataQ = conf.getDataQueue(url);
                // Collects [startIndex, endIndex] pairs of saved rows; logOpSuccessInfo appends to
                // it, and the summary below treats its size as the saved count.
                List<int[]> delRows = new ArrayList<>();
                ImportLogger importLogger = conf.getLogger(url);
                importLogger.setDelRows(delRows);
                // 开启批量从队列获取配置
                if (isBacthFecthData) {
                    fecthBacthQueenData(conf, url, dataQ, importLogger);
                }
                // 全部从队列里面获取
                else {
                    fecthAllQueenData(conf, url, dataQ, importLogger);
                }
            }
        } catch (Exception e) {
            LOG.error(e);
        } finally {
            // The summary reads ctx rather than the conf argument.
            Map<String, Object> retdata = new HashMap<>();
            retdata.put("complete", Boolean.TRUE);
            retdata.put("info", ctx.getUrlLoggers());
            // Failures are counted by one of two rules: if the logger's rowIndex stopped before
            // lastRowIndex - 1, every row not recorded as saved counts as failed; otherwise the
            // logger's own failed count is used. For example, total 100, 60 saved ranges and
            // rowIndex 50 of lastRowIndex 101 give 40 failed.
            int total = 0, failed = 0;
            for (String url : ctx.getAllUrls()) {
                ImportLogger logger = ctx.getLogger(url);
                total += logger.getTotal();
                failed +=
                    (logger.getRowIndex() < logger.getLastRowIndex() - 1
                        ? logger.getTotal() - logger.getDelRows().size()
                        : logger.getFailed());
                // 上传阶段异常或有导入失败，返回信息中输出失败数据
                if (logger.getFailed() > 0 || logger.getRowIndex() < logger.getLastRowIndex() - 1) {
                    outputFailedData(url, logger);
                }
            }
            // Writes one log entry for the whole import, with the per-URL loggers under info, then
            // reports 100 percent progress.
            ImportLogHelper.logAll(ctx.getLogId(), JSON.toJSONString(retdata), total, failed);
            ctx.feedbackProgress(100, null, null);
        }
    }

    /**
     * 
     * Check Queen Data,
     * <p>
     * Collects all queued rows and imports them once the resolve is complete.
     * Stops when the resolve of the import template is finished (include exception throw)
     * AND the queue is empty,
     * OR the poll timeout count is over than 500 (2000ms * 500 = 1000000ms ≈ 16.7min)
     * 
     * @param conf
     * @param url
     * @param dataQ
     * @param importLogger
     * @throws Exception
     */
    private void fecthAllQueenData(ImportContext conf, String url,
        LinkedBlockingQueue<ImportBillData> dataQ, ImportLogger importLogger) throws Exception {
        // Counts consecutive empty polls; any row taken resets it, so the loop gives up after 501
        // empty polls in a row, about 1002 seconds of 2-second waits.
        int timeout = 0;
        // Rows are kept across iterations, and nothing is imported until the loop ends.
        List<ImportBillData> allRowdatas = new ArrayList<>(); // 缓存所有数据行
        while (true) {
            // Stops when the parser has finished this URL and the queue is empty, or when the
            // empty-poll limit is passed.
            if (conf.isResolveComplete(url) && dataQ.isEmpty() || timeout > 500) {
                break;
            }
            // rowdatas is created anew on each iteration, so lastLeftCount is 0 and needCount is
            // 5000 every time: one polled row plus up to 5000 drained rows per step.
            List<ImportBillData> rowdatas = new ArrayList<>(); // 当次获取数据行
            int lastLeftCount = rowdatas.size();
            int needCount = 5000 - lastLeftCount;
            if (rowdatas.isEmpty() && needCount > 0) {
                // Waits up to 2 seconds so parsing can catch up with the consumer.
                ImportBillData rowdata = dataQ.poll(2000, TimeUnit.MILLISECONDS);
                // poll method maybe return null if timeout
                if (rowdata == null || rowdata.isEmpty()) {
                    if (rowdatas.isEmpty()) {
                        if (LOG.isInfoEnabled()) {
                            LOG.info(conf.getBillFormId() + "...read...null");
                        }
                        timeout++; // single sheet exception throw timeout will equivalent (2S*500)
                        continue;
                    }
                } else {
                    rowdatas.add(rowdata);
                    // drainTo only takes rows already queued and does not wait.
                    dataQ.drainTo(rowdatas, needCount);
                    // Empty rows are dropped before they reach the import.
                    rowdatas.removeIf(ImportBillData::isEmpty);
                    allRowdatas.addAll(rowdatas);
                }
            }
            // Reached only after a row was taken, because empty polls continue above.
            timeout = 0;
        }
        boolean importResultFlag = true;
        // Rows are imported only when parsing has finished; if the loop ended on the timeout with
        // parsing unfinished, nothing is imported.
        if (allRowdatas.size() > 0 && conf.isResolveComplete(url)) {
            importResultFlag = importBatchData(allRowdatas, importLogger, conf.getOption());
        }
        // 只有导入结果成功，才调用MultiImportHelper.feedbackProgressDealWith方法
        if (importResultFlag) {
            // importResultFlag stays true when no import ran, so progress is reported for the
            // collected rows in that case too; a failed import has already reported them through
            // feedbackProgressError.
            MultiImportHelper.feedbackProgressDealWith(conf, importLogger, allRowdatas);
            allRowdatas.clear();
        }
    }

    /**
     * 
     * Check Queen Data,
     * <p>
     * Imports the queued rows batch by batch (at most 500 rows per batch).
     * Stops when the resolve of the import template is finished (include exception throw)
     * AND the queue is empty,
     * OR the poll timeout count is over than 5 (1min * 5 = 5min)
     * 
     * @param conf
     * @param url
     * @param dataQ
     * @param logger
     * @throws InterruptedException
     */
    private void fecthBacthQueenData(ImportContext conf, String url,
        LinkedBlockingQueue<ImportBillData> dataQ, ImportLogger logger) throws InterruptedException {
        // Counts consecutive one-minute empty polls; the loop ends after the sixth one in a row,
        // about six minutes without data, unless parsing finished first.
        int timeout = 0;
        while (true) {
            if (conf.isResolveComplete(url) && dataQ.isEmpty() || timeout > 5) {
                break;
            }
            List<ImportBillData> rowdatas = new ArrayList<>();
            int lastLeftCount = rowdatas.size();
            // rowdatas is new on each iteration, so needCount is always 500: a batch holds the
            // polled row plus up to 500 drained rows.
            int needCount = 500 - lastLeftCount;
            if (rowdatas.isEmpty() && needCount > 0) {
                // Blocks up to one minute for the next parsed row.
                ImportBillData rowdata = dataQ.poll(1, TimeUnit.MINUTES);
                // poll method maybe return null if timeout
                if (rowdata == null || rowdata.isEmpty()) {
                    if (rowdatas.isEmpty()) {
                        if (LOG.isInfoEnabled()) {
                            LOG.info(conf.getBillFormId() + "...read...null");
                        }
                        timeout++;
                        continue;
                    }
                } else {
                    rowdatas.add(rowdata);
                    dataQ.drainTo(rowdatas, needCount);
                    rowdatas.removeIf(ImportBillData::isEmpty);
                }
            }
            // Reached only after rows were taken; each batch is imported before the next poll, so
            // rowDataList holds one batch at a time.
            timeout = 0;
            boolean importResultFlag = true;
            if (rowdatas.size() > 0) {
                importResultFlag = importBatchData(rowdatas, logger, conf.getOption());
            }
            // A failed batch returns false and skips the progress call, because its rows were
            // already reported as errors.
            if (importResultFlag) {
                MultiImportHelper.feedbackProgressDealWith(conf, logger, rowdatas);
                rowdatas.clear();
            }
        }
    }

    private boolean importBatchData(List<ImportBillData> rowdatas, ImportLogger importLogger,
        Map<String, Object> option) throws KDBizException {
        // Returns false only when a KDBizException is caught; other exceptions propagate to
        // importData and end the remaining URLs.
        try {
            // if resolve throw exception,then throw exception for interrupt method process
            for (ImportBillData rowdata : rowdatas) {
                if (rowdata.getData().containsKey(ERR_CODE)) {
                    throw new KDBizException((String)rowdata.getData().get(ERR_CODE));
                }
            }
            // importtype selects the pipeline: new creates records, override updates existing ones
            // only, and overridenew updates matches and creates the rest; any other value imports
            // nothing yet still returns true.
            String optionCode = (String)option.get("importtype");
            // The hook runs before the pipeline, so it sees the rows exactly as parsed.
            wrapOriginalJson(rowdatas, importLogger, optionCode);
            switch (optionCode) {
                case "new":
                    addBatchQueenData(rowdatas, importLogger, optionCode);
                    break;
                case "override":// update
                    updateBatchQueenData(rowdatas, importLogger, "override");
                    break;
                case "overridenew":// add or update
                    addOrUpdateBatchQueenData(rowdatas, importLogger, optionCode);
                    break;
                default:
                    break;
            }
            return true;
        } catch (KDBizException e) {
            // 上传阶段异常，返回信息中输出所有数据
            MultiImportHelper.feedbackProgressError(conf, importLogger, rowdatas);
            // At this point every row of the batch has been reported as failed, so the caller must
            // not report progress for them again.
            LOG.error(e);
            return false;
        }
    }

    /**
     * 
     * 缓存OriginalJson值
     * importEntityJson中字段根据多实体名和多字段ID保存临时信息
     *
     * @param rowdatas
     */
    protected void wrapOriginalJson(List<ImportBillData> rowdatas, ImportLogger importLogger,
        String optionCode) {}

    /**
     * Update pipeline: rows are built and converted, matched to existing records (unmatched rows
     * leave the batch), and base data is loaded and assigned. Then hooks run, rows with logged
     * errors are dropped and the rest are saved. queryBaseDataRef must come before
     * setDynamicObjValues, which reads the container it fills.
     */
    private void updateBatchQueenData(List<ImportBillData> rowdatas, ImportLogger importLogger,
        String optionCode) throws KDBizException {
        resolveRowData(rowdatas, importLogger, optionCode);
        convertExcelRowDataToDynamicObjs(importLogger, optionCode);
        queryBatchExistsRowDynamicObj(importLogger);
        queryBaseDataRef(importLogger);
        setDynamicObjValues(importLogger, optionCode);
        extendProcessRowData(importLogger, optionCode, rowDataList);
        removeCheckErrorDynamicObjs(importLogger);
        // The function runs inside callOpSave's transaction; each entry of the subclass's
        // callOpSave map becomes one localInvokeOperation call, and entries with no objects are
        // not skipped here.
        callOpSave(importLogger, opService -> {
            // 构建操作参数信息
            OperateOption operateOpt = OperateOption.create();
            operateOpt.setVariableValue(VARIABLE_VALUE, "1");
            // 提供替换save操作，支持多实体同步保存
            Map<String, List<DynamicObject>> callOpSaveDynMap = callOpSave(rowDataList);// 兼容更新
            // 存在操作的情况下进行数据库保存
            return callOpSaveDynMap.entrySet().stream().map(entry -> {
                DynamicObject[] dynamicArr = entry.getValue().stream().toArray(DynamicObject[]::new);
                return opService.localInvokeOperation(entry.getKey(), dynamicArr, operateOpt);
            }).collect(Collectors.toList());
        });
    }

    /**
     * Used by override: each row is matched to a queried record by
     * MultiImportHelper.filterDataSetMap. A match refreshes the row's objects and runs the
     * validateExistDynamicObject hook; no match removes the row from the batch.
     */
    private void queryBatchExistsRowDynamicObj(ImportLogger importLogger) {
        List<Map<String, Object>> resultList = queryBatchExistsRowDynamicObj();
        Iterator<MultiEntityRowData> iterator = rowDataList.iterator();
        while (iterator.hasNext()) {
            MultiEntityRowData rowData = iterator.next();
            Optional<Map<String, Object>> optinalMap =
                MultiImportHelper.filterDataSetMap(rowData, resultList);
            if (optinalMap.isPresent()) {
                rowData.updateDyFromDataSetMap(optinalMap.get());
                validateExistDynamicObject(rowData, optinalMap.get(), importLogger);
            } else {
                // The hook's return value is ignored and its default logs nothing, so a subclass
                // must log here for an unmatched row to be reported.
                logUpdateExistsEntityErrorMsg(rowData, importLogger);
                iterator.remove();
            }
        }
    }

    /**
     * 根据rowDataList中所有keyFields的字段值,把key/value对写入sourceValueMap，最后查询出对应的数据库记录
     * 
     * @return List<Map<String, Object>>
     */
    private List<Map<String, Object>> queryBatchExistsRowDynamicObj() {
        // Builds, for each key field, the list of values taken from every row's main-entity JSON;
        // duplicate values are kept.
        Map<String, List<Object>> sourceValueMap =
            Maps.newHashMapWithExpectedSize(rowDataList.size());
        rowDataList.stream().forEach(rowData -> {
            rowData.getKeyfields().stream().forEach(key -> {
                List<Object> queryFieldList = sourceValueMap.get(key);
                if (Objects.isNull(queryFieldList)) {
                    queryFieldList = Lists
                        .newArrayListWithExpectedSize(rowDataList.size() * rowData.getKeyfields().size());
                    sourceValueMap.put(key, queryFieldList);
                }
                // Expects each row's entity JSON to hold a JSONObject under its main entity name.
                queryFieldList.add(((JSONObject)rowData.getEntityJson()
                    .get(rowData.getMainEntity())).get(key));
            });
        });
        // One in-condition per key field, each further one passed to and on the first. With key
        // fields number and name and rows (1, x) and (2, y), the filter is number in (1, 2) and
        // name in (x, y), which also matches a record (1, y); picking the exact record for each
        // row is left to filterDataSetMap.
        QFilter batchQFilter = null;
        for (Map.Entry<String, List<Object>> entry : sourceValueMap.entrySet()) {
            if (batchQFilter == null) {
                batchQFilter = new QFilter(entry.getKey(), "in", entry.getValue());
            } else {
                batchQFilter.and(new QFilter(entry.getKey(), "in", entry.getValue()));
            }
        }
        // 条件查询
        List<Map<String, Object>> resultList = Lists.newArrayListWithExpectedSize(16);
        // No rows or no key fields give no filter, and then an empty result instead of a query
        // over the whole entity.
        if (batchQFilter == null) {
            return resultList;
        }
        // try-with-resources closes the DataSet.
        try (DataSet queryDataSet = queryConfig.getQuery().getQueryDataSet(
            queryConfig.getQueryFileds(), new QFilter[] {batchQFilter}, null)) {
            RowMeta rowMeta = queryDataSet.getRowMeta();
            while (queryDataSet.hasNext()) {
                Map<String, Object> rowMap = Maps.newHashMapWithExpectedSize(16);
                Row next = queryDataSet.next();
                // 复合主键，由于通过rowMeta中字段进行查询，可以获取多个字段值,支持复合主键查询
                String[] fieldNames = rowMeta.getFieldNames();
                Arrays.stream(fieldNames)
                    .forEach(fieldName -> rowMap.put(fieldName, next.get(fieldName)));
                resultList.add(rowMap);
            }
        }
        return resultList;
    }


    /**
     * 
     * 子类重写 并生成响应错误信息
     *
     * @param rowData
     * @param importLogger
     * @return boolean
     */
    protected boolean logUpdateExistsEntityErrorMsg(MultiEntityRowData rowData,
        ImportLogger importLogger) {
        // The default logs nothing and returns false.
        return false;
    }


    private void outputFailedData(String url, ImportLogger importLogger) {
        // Re-reads the original file and lets BatchImportFailedSheetHandler write out the failed
        // rows; a read error is logged against row 0 instead of being thrown, so the summary still
        // completes.
        FileService service = FileServiceFactory.getAttachmentFileService();
        try (InputStream in = service.getInputStream(url)) {
            new ExcelReader().read(in,
                new BatchImportFailedSheetHandler(ctx, importLogger, service));
        } catch (Exception e) {
            importLogger.log(0, e);
        }
    }

    /**
     * Add-or-update pipeline: the same as override, except that rows without an existing record
     * stay in the batch and are created.
     */
    private void addOrUpdateBatchQueenData(List<ImportBillData> rowdatas, ImportLogger logger,
        String optionCodeStr) throws KDBizException {
        resolveRowData(rowdatas, logger, optionCodeStr);
        convertExcelRowDataToDynamicObjs(logger, optionCodeStr);
        queryOrCreateBatchRowDynamicObj(logger);
        queryBaseDataRef(logger);
        setDynamicObjValues(logger, optionCodeStr);
        extendProcessRowData(logger, optionCodeStr, rowDataList);
        removeCheckErrorDynamicObjs(logger);
        callOpSave(logger, opService -> {
            // 构建操作参数信息
            OperateOption operateOption = OperateOption.create();
            operateOption.setVariableValue(VARIABLE_VALUE, "1");
            // 提供替换save操作，支持多实体同步保存
            Map<String, List<DynamicObject>> callOpSaveMap = callOpSave(rowDataList);
            // 存在操作的情况下进行数据库保存
            return callOpSaveMap.entrySet().stream()
                .map(entry -> opService.localInvokeOperation(entry.getKey(),
                    entry.getValue().stream().toArray(DynamicObject[]::new), operateOption))
                .collect(Collectors.toList());
        });
    }

    /**
     * Runs after objects are filled and validated but before rows with logged errors are dropped,
     * so a subclass can log more errors or adjust rows; the default does nothing.
     */
    protected void extendProcessRowData(ImportLogger importLogger, String optionCode,
        List<MultiEntityRowData> rowDataList) {}

    /**
     * Used by overridenew: matched rows are refreshed from the database record and validated, and
     * unmatched rows stay in the batch as new ones.
     */
    private void queryOrCreateBatchRowDynamicObj(ImportLogger importLogger) {
        List<Map<String, Object>> resultList = queryBatchExistsRowDynamicObj();
        Iterator<MultiEntityRowData> iterator = rowDataList.iterator();
        while (iterator.hasNext()) {
            MultiEntityRowData rowData = iterator.next();
            Optional<Map<String, Object>> optinalMap =
                MultiImportHelper.filterDataSetMap(rowData, resultList);
            if (optinalMap.isPresent()) {
                rowData.updateDyFromDataSetMap(optinalMap.get());
                validateExistDynamicObject(rowData, optinalMap.get(), importLogger);
            }
        }
    }


    /**
     * New pipeline: there is no lookup of existing records, and map entries with no objects are
     * skipped before the operation service is called.
     */
    private void addBatchQueenData(List<ImportBillData> rowdatas, ImportLogger importLogger,
        String optionCode) throws KDBizException {
        resolveRowData(rowdatas, importLogger, optionCode);
        convertExcelRowDataToDynamicObjs(importLogger, optionCode);
        queryBaseDataRef(importLogger);
        setDynamicObjValues(importLogger, optionCode);
        extendProcessRowData(importLogger, optionCode, rowDataList);
        removeCheckErrorDynamicObjs(importLogger);
        callOpSave(importLogger, opService -> {
            // 构建操作参数信息
            OperateOption operateOption = OperateOption.create();
            operateOption.setVariableValue(VARIABLE_VALUE, "1");
            // 提供替换save操作，支持多实体同步保存
            Map<String, List<DynamicObject>> callOpSaveMap = callOpSave(rowDataList);
            // 存在操作的情况下进行数据库保存
            return callOpSaveMap.entrySet().stream()
                .filter(entry -> !CollectionUtils.isEmpty(entry.getValue()))
                .map(entry -> opService.localInvokeOperation(entry.getKey(),
                    entry.getValue().stream().toArray(DynamicObject[]::new), operateOption))
                .collect(Collectors.toList());
        });
    }

    /**
     * 构建批量添加的opEntity操作参数
     * <p>
     * <p>
     * Constructing the opEntity parameter of the bulk added operation
     * 
     * @param rowDataList List
     * @return Map<String, List>
     */
    protected Map<String, List<DynamicObject>>
        callOpSave(List<MultiEntityRowData> rowDataList) {
        // The default returns an empty map, so no operation runs and nothing is saved unless a
        // subclass supplies keys for localInvokeOperation together with their objects.
        return Maps.newHashMapWithExpectedSize(0);
    }

    /**
     * Call OP Save
     *
     * @param importLogger ImportLogger
     * @param func Function
     */
    protected void callOpSave(ImportLogger importLogger,
        Function<OperationServiceImpl, List<OperationResult>> func) {

        // The rows' operation entities are collected first; with none, no transaction is opened
        // and nothing is logged.
        DynamicObject[] opEntityArr = MultiImportHelper.convertDy(rowDataList);
        if (Objects.isNull(opEntityArr) || opEntityArr.length == 0) {
            return;
        }
        // All operation calls made by func share this transaction handle, so the batch is rolled
        // back as a whole when rollback is marked.
        TXHandle txHandle = TX.required();
        OperationResult localOperationResult = new OperationResult();
        List<Object> pkList = Lists.newArrayList();
        try {
            OperationServiceImpl opImpl = new OperationServiceImpl();
            // Failures reported inside each result are logged per row by
            // MultiImportHelper.logOpFaileInfo, and success ids feed the saved-row ranges.
            List<OperationResult> operationResultList = func.apply(opImpl);
            // logOpInfo
            operationResultList.stream().forEach(operationResult -> {
                pkList.addAll(operationResult.getSuccessPkIds());
                MultiImportHelper.logOpFaileInfo(operationResult, importLogger, rowDataList);
            });
            logOpSuccessInfo(pkList, importLogger);
        } catch (Exception e) {
            // Any exception logs a save error against every row of the batch and leads to a
            // rollback below.
            LOG.error(e);
            logOpFaileInfo(e.getMessage(), importLogger);
            localOperationResult.setSuccess(false);
        } finally {
            // 若存在异常报错信息，设置为失败，且回滚事务
            if (!localOperationResult.isSuccess()) {
                // The catch above is what marks localOperationResult as unsuccessful here.
                txHandle.markRollback();
            }
            // close runs in every case and ends the handle.
            txHandle.close();
        }
    }

    /**
     * 保存失败日志
     * @param message
     * @param importLogger
     */
    private void logOpFaileInfo(String message, ImportLogger importLogger) {
        // Logs the same save-error text against each remaining row, so the whole batch is reported
        // as failed.
        rowDataList.forEach(rowData -> importLogger.log(rowData.getRownum(),
            ResManager.loadKDString("数据库保存数据异常。", "HRBatchImportPlugin_5", "hrmp-hbp-formplugin", new Object[0])));
    }

    /**
     * 保存成功，记录日志至importLogger中
     * 
     * @param pkList
     * @param importLogger
     */
    private void logOpSuccessInfo(List<Object> pkList, ImportLogger importLogger) {
        // Each success id is cast to Long and matched to the row whose operation entity id has the
        // same string form; that row's [startIndex, endIndex] is recorded once in delRows. For
        // example, id 1001 on a row whose bill data spans 5 to 7 adds {5, 7} unless that pair is
        // already present.
        if (CollectionUtil.isNotEmpty(pkList)) {
            int size = pkList.size();
            for (int i = 0; i < size; i++) {
                long pkId = (Long)pkList.get(i);
                rowDataList
                    .stream().filter(rowData -> HRStringUtils
                        .equals(rowData.getOpEntity().getString("id"), String.valueOf(pkId)))
                    .findAny().ifPresent(rowData -> {
                        ImportBillData row = rowData.getBillData();
                        int startindex = row.getStartIndex();
                        int endindex = row.getEndIndex();
                        // The duplicate check keeps a range from being counted twice when several
                        // ids map to the same bill rows.
                        long count = importLogger.getDelRows().stream()
                            .filter(ints -> ints[0] == startindex && ints[1] == endindex).count();
                        if (count == 0) {
                            importLogger.getDelRows().add(new int[] {startindex, endindex});
                        }
                    });

            }
        }
    }

    /**
     * 
     * 删除校验失败的对象
     *
     * @param importLogger
     */
    private void removeCheckErrorDynamicObjs(ImportLogger importLogger) {
        // Row numbers with any logged message count as failed: failed grows by their number, and
        // total is recomputed as failed plus the saved ranges so far, before those rows are
        // removed from the batch.
        Set<Integer> checkFaileRows = importLogger.getLogCache().keySet();
        importLogger.setFailed(importLogger.getFailed() + checkFaileRows.size());
        importLogger.setTotal(importLogger.getFailed() + importLogger.getDelRows().size());
        for (Iterator<MultiEntityRowData> iterator = rowDataList.iterator(); iterator.hasNext();) {
            MultiEntityRowData rowData = iterator.next();
            if (checkFaileRows.contains(rowData.getRownum())) {
                iterator.remove();
            }
        }
    }

    /**
     * 校验数据库中已存在的数据，子类重写
     *
     * @param rowData
     * @param dataSetMap
     * @param importLogger
     */
    protected void validateExistDynamicObject(MultiEntityRowData rowData,
        Map<String, Object> dataSetMap, ImportLogger importLogger) {}

    /**
     * Fills each row's objects and then builds its operation entity; rows with logged errors or
     * without an operation entity are removed.
     */
    private void setDynamicObjValues(ImportLogger importLogger, String optionCode) {
        // 设置基础资料的值
        rowDataList.forEach(currentRow -> {
            // 注册基础资料获取
            setBasedataValues(currentRow, importLogger);
            // 设置子实体的 主实体
            DynamicObject mainDy = currentRow.getMainEntityDy();
            currentRow.getEntityMap().entrySet().forEach(entry -> {
                ImportEntity importEntity = entry.getValue();
                // Sub-entities, which are neither the main entity nor base-data references, get
                // the main entity's object set on their reference property.
                if (!importEntity.isMainEntity() && !importEntity.isBaseRef()) {
                    // 子实体引用主实体
                    DynamicObject subDy =
                        (DynamicObject)currentRow.getRowDynamicObject().get(entry.getKey());
                    subDy.set(importEntity.getProperty(), mainDy);
                }
            });
            // 进行数据校验
            validateDynamicObject(optionCode, currentRow);
        });
        // 构建opEntity对象
        {
            DynamicObject opEntity = null;
            // A second pass after validation, so errors logged by setBasedataValues or
            // validateDynamicObject exclude the row.
            Set<Integer> checkFaileRows = importLogger.getLogCache().keySet();
            for (Iterator<MultiEntityRowData> iterator = rowDataList.iterator(); iterator
                .hasNext();) {
                MultiEntityRowData rowData = iterator.next();
                if (checkFaileRows.contains(rowData.getRownum())) {
                    iterator.remove();
                    // remove DynamicObject from opList
                    continue;
                }
                // Because the default convertToOpEntity returns null, every row is removed here
                // unless a subclass overrides it.
                opEntity = convertToOpEntity(rowData, rowDataList);
                if (Objects.isNull(opEntity)) {
                    iterator.remove();
                    // remove DynamicObject from opList
                } else {
                    rowData.setOpEntity(opEntity);
                }
            }
        }
    }

    /**
     * 
     * 转化操作实体，赋值
     * 
     * @param rowData
     * @param rowAllDataList
     * @return DynamicObject
     */
    protected DynamicObject convertToOpEntity(MultiEntityRowData rowData,
        List<MultiEntityRowData> rowAllDataList) {
        // The default returns null; see setDynamicObjValues.
        return null;
    }

    /**
     * 生成基础资料的关联数据
     *
     * @param rowData
     */
    public void setBasedataValues(MultiEntityRowData rowData, ImportLogger importLogger) {
        // For each entity and base-data field of the row, looks up every referenced value in the
        // container. validateBaseDataRef fills filterRefList through the supplier, and if the list
        // is non-empty and validation passes, the first match is set on the entity's field. An
        // empty list logs either the subclass's message from logErrorMsg or a default one naming
        // the field; a non-empty list that fails validation logs nothing here.
        rowData.getEntityBasedataMap().entries().forEach(entry -> {
            String entityName = entry.getKey();
            String fieldKey = entry.getValue();
            rowData.getEntityBaseDataRefMap().get(fieldKey).forEach((key, baseEntryValues) -> {
                for (String baseEntryValue : baseEntryValues) {
                    // Results come from the container filled by queryBaseDataRef.
                    List<DynamicObject> basedataList = contianer.getBasedata(key, baseEntryValue);
                    List<DynamicObject> filterRefList = Lists.newArrayListWithExpectedSize(1);
                    // Called with fieldKey and entityName in the entityId and baseDataId
                    // positions.
                    boolean validatePass = validateBaseDataRef(basedataList, fieldKey, entityName,
                        rowData, rowDataList, () -> filterRefList);
                    // filterRef存在且校验通过，设置基础资料的值
                    if (!CollectionUtils.isEmpty(filterRefList) && validatePass) {
                        DynamicObject entityDy =
                            (DynamicObject)rowData.getRowDynamicObject().get(entityName);
                        // With several matches only the first is used.
                        entityDy.set(fieldKey, filterRefList.get(0));
                    } else {
                        if (CollectionUtils.isEmpty(filterRefList)) {
                            // 记录关联基础资料不存在导致整行数据校验不通过
                            JSONObject jsonObject = ((JSONObject)rowData.getEntityJson()
                                .get(entityName)).getJSONObject(fieldKey);
                            // The field's JSON names the imported property under importprop, and
                            // that property's value is reported in the message.
                            String key2 = jsonObject.getString("importprop");
                            String value = jsonObject.getString(key2);
                            if (!logErrorMsg(basedataList, fieldKey, importLogger, fieldKey, value,
                                key2, rowData.getRownum())) {
                                importLogger.log(rowData.getRownum(), String.format(Locale.ROOT,
                                    ResManager.loadKDString("查询关联引用基础资料不存在{%s}:",
                                        "HRBatchImportPlugin_28", "hrmp-hbp-formplugin", new Object[0]),
                                    fieldKey));
                            }
                        }
                    }
                }
            });
        });
    }

    /**
     * 
     * logErrorMsg
     *
     * @param dynamicObjectList
     * @param entityId
     * @param importLogger
     * @param filed
     * @param value
     * @param key
     * @param rowNum
     * @return boolean
     * <p>
     * if return true, the specific error msg has been logged,
     * <p>
     * else return false, log default error msg
     */
    protected boolean logErrorMsg(List<DynamicObject> dynamicObjectList, String entityId,
        ImportLogger importLogger, String filed, String value, String key, Integer rowNum) {
        // The default returns false, so the caller logs its generic message.
        return false;
    }

    /**
     * 可以对将要生成的动态对象进行校验
     *
     * @param optionCode
     * @param rowData
     */
    protected void validateDynamicObject(String optionCode, MultiEntityRowData rowData) {}

    /**
     * 查询基础资料的数据，用作校验
     */
    private void queryBaseDataRef(ImportLogger importLogger) {
        // 考虑到基础资料获取目录，采用容器方式处理
        contianer.queryBasedataFromStore();
    }

    /**
     * 
     * <code>validateBaseDataRef</code> to validate BaseData values
     *
     * @param basedataList
     * @param entityId
     * @param baseDataId
     * @param current
     * @param rowDataList
     * @param filterRefListSuppier
     * @return boolean
     */
    protected boolean validateBaseDataRef(List<DynamicObject> basedataList, String entityId,
        String baseDataId, MultiEntityRowData current, List<MultiEntityRowData> rowDataList,
        Supplier<List<DynamicObject>> filterRefListSuppier) {
        // The default accepts every looked-up record, so the first one found is used.
        filterRefListSuppier.get().addAll(basedataList);
        return true;
    }

    /**
     * Builds each row's DynamicObjects, loading base-data properties from entitySelectPropes and
     * calling afterCreateDynamicObjectProcess for each created object; optionCode is not read.
     */
    private void convertExcelRowDataToDynamicObjs(ImportLogger importLogger, String optionCode) {
        // 构建实体信息
        rowDataList.forEach(rowData -> rowData.convertToDynamicObject(
            baseEntityId -> MultiImportHelper.getbasedataProps(baseEntityId, entitySelectPropes),
            (entityRowData, dy) -> {
                this.afterCreateDynamicObjectProcess(dy, entityRowData, importLogger);
            }));
    }

    /**
     * Exclusions are removed from the bill data after the row object is created but before
     * buildRowData, so excluded entities are not built. Imports other than new check key fields
     * against keyfieldsMap.
     */
    private void resolveRowData(List<ImportBillData> rowDatas, ImportLogger importLogger,
        String optionCode) throws KDBizException {
        List<MultiEntityRowData> tempRowDataList =
            Lists.newArrayListWithExpectedSize(rowDatas.size());
        for (ImportBillData bill : rowDatas) {
            MultiEntityRowData rowData = new MultiEntityRowData(queryConfig, bill, optionCode,
                importLogger, contianer, null);
            // 忽略指定不导入的主实体
            excludeEntityIdSet.forEach(entityId -> {
                bill.getData().remove(entityId);
            });
            rowData.setBillData(bill);
            // 根据导入模板中提取指定的实体属性
            rowData.buildRowData(entitiesList);
            // 更新操作，保存关键字信息
            if (!"new".equals(optionCode)) {
                MultiImportHelper.validateKeyFields(rowData, rowData.getMainEntity(), importLogger,
                    keyfieldsMap);
            }
            tempRowDataList.add(rowData);
        }
        // rowDataList is replaced only after every row of the batch has been built.
        rowDataList.clear();
        rowDataList.addAll(tempRowDataList);
    }

    protected Object getCurrUser(String userId, String basedataEntityId) {
        // Looks up the user through MultiImportHelper, passing the cached currUser and
        // entitySelectPropes.
        return MultiImportHelper.getUser(userId, basedataEntityId, currUser, entitySelectPropes);
    }

    protected void resolveExcel() {
        // Falls back to the inherited ctx so that init and resolve have a context.
        if (conf == null) {
            conf = this.ctx;
        }
        // init runs before resolve, so the hook values, query setup and container exist before
        // parsing and import.
        this.init();
        this.resolve();

    }

    protected void importData() throws Throwable {
        // Runs the import against conf, which resolveExcel has set.
        this.importData(conf);
    }
}
