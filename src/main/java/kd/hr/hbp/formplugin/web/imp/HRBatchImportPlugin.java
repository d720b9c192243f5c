/*
 * Imports Excel files into one main entity and the entities joined to it, in batches. resolve
 * reads each file into a per-file queue, and importData drains that queue and hands each batch to
 * the new, override or overridenew path chosen by the importtype option. Each path groups rows by
 * entity into entityQueenDataMap, builds or matches DynamicObjects, resolves basedata references
 * through a cache, runs subclass hooks, drops rows with any logged error and saves the rest in one
 * transaction. Row errors and saved row ranges go to the per-file ImportLogger, which drives
 * progress, totals and the failed-row file. resolveExcel must run before importData, since it sets
 * conf and runs init; batch maps are cleared after each batch, while the basedata lookup maps are
 * kept across batches.
 */
package kd.hr.hbp.formplugin.web.imp;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.io.InputStream;
import java.math.BigDecimal;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import kd.bos.config.client.util.StringUtils;
import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataReader;
import kd.bos.data.ImportLogHelper;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.QueryEntityType;
import kd.bos.entity.list.JoinEntity;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.CreateDateProp;
import kd.bos.entity.property.CreaterProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.LargeTextProp;
import kd.bos.entity.property.ModifierProp;
import kd.bos.entity.property.ModifyDateProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.property.VarcharProp;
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
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.workflow.engine.impl.util.CollectionUtil;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;

/**
 * 动态多实体分批量导入插件，子类重写扩展方法定制导入过程
 *
 */

public class HRBatchImportPlugin extends BatchImportPlugin {
    /**
     * Operation key that callOpSave passes to localInvokeOperation for each entity's batch of
     * passing objects.
     */
    public final static String OPKEY_SAVE = "save";
    /**
     * Name of the operate-option variable that callOpSave sets to "1" on each save call.
     */
    public final static String VARIABLE_VALUE = "import";
    /**
     * Chooses how importData drains each file's queue: true imports each batch of up to 500 rows
     * as it arrives (fecthBacthQueenData), false collects every row first and imports once
     * (fecthAllQueenData). init overwrites it with configFecthQueenDataMode.
     */
    private boolean isBacthFecthData = true;
    /**
     * Entity ids that resolveRowData skips, so their columns never become rows, objects or saves.
     * init replaces it with what addExcludeEntityIds returns.
     */
    private HashSet<String> excludeEntityIdSet = Sets.newHashSet();
    /**
     * Per entity id, the unique key fields for override and overridenew imports as a
     * comma-separated list such as "number,name"; validateKeyFields splits it and throws when an
     * entity has no entry.
     */
    private Map<String, String> keyfieldsMap = Maps.newHashMap();
    /**
     * Per basedata entity id, the properties loaded in reference and current-user lookups;
     * getbasedataProps falls back to id, name, number, status and enable when an id has no
     * non-empty set.
     */
    private Map<String, Set<String>> entitySelectPropes = Maps.newHashMap();

    /**
     * 主动加入不需要导入的实体，获取导入数据包如果key在excludeEntityIdSet则跳过
     *
     * @return
     */
    public HashSet<String> addExcludeEntityIds() {
        // Hook whose default is the shared set itself; a subclass can add entity ids to it or
        // return another set, which init stores back into excludeEntityIdSet.
        return excludeEntityIdSet;
    }

    /**
     * key：实体链数据实体编码，不包括主实体
     * value：实体唯一值字段用逗号隔开
     *
     * @return
     */
    public Map<String, String> updateRowdataByFileds() {
        // Hook whose default is the shared map, empty unless a subclass fills it, so any override
        // or overridenew import throws in validateKeyFields unless key fields are returned per
        // entity id.
        return keyfieldsMap;
    }


    /**
     * 实体创建后进行业务自定义扩展处理
     *
     * @param entityId
     * @param dynamicObject
     * @param rowData
     * @param importLogger
     */
    public void afterCreateDynamicObjectProcess(String entityId, DynamicObject dynamicObject, EntityRowData rowData, ImportLogger importLogger) {

    }

    /**
     * true  分批查询队列数据并且导入
     * false 阻塞方式等待数据放入队列再导入
     * @return
     */
    public boolean configFecthQueenDataMode() {
        // Hook for isBacthFecthData; the default true imports batch by batch while reading
        // continues.
        return true;
    }

    protected static final Log log = LogFactory.getLog(HRBatchImportPlugin.class);

    /**
     * Values of the importtype option that importBatchData switches on; rows later carry "new" or
     * "override" as their own option code after matching.
     */
    public static final String IMPORT_NEW_TYPE = "new";
    public static final String IMPORT_OVERRIDE_TYPE = "override";
    public static final String IMPORT_OVERRIDENEW_TYPE = "overridenew";
    /**
     * Key of the import type in the option map that importData passes to importBatchData.
     */
    public static final String IMPORT_TYPE = "importtype";

    // ImportContext 包含导入的模板信息、数据队列 和工作线程。
    private ImportContext conf;
    /**
     * The current user, loaded once by getCurrUser and then reused for every creator and modifier
     * field for the lifetime of this plugin instance.
     */
    private DynamicObject currUser;
    // key: entityId，value: 该实体的批次行数据;
    private Map<String, List<EntityRowData>> entityQueenDataMap = Maps.newHashMap();
    /**
     * Main entity first, then one entry per join entity; resolveRowData matches each data key
     * against entityName here and fails the batch when no entry matches.
     */
    private List<ImportEntity> entitiesList = Lists.newArrayList();
    // basedataRefKeyValuesMap key: entityId ,value basedata的map,key 为基础数据字段Id, value 基础数据key属性值
    private Map<String, List<Map<String, JSONObject>>> basedataRefKeyValuesMap = Maps.newHashMap();

    // basedataRefFkMap key: entityId ,value entity的map,key 为基础数据字段Id, value 基础数据entity
    private Map<String, Map<String, String>> basedataRefFkMap = Maps.newHashMap();

    // key: entityId，value: 校验通过的 dyobjs(含有校验通过对象和引用数据对象，可以继续进行下列批量保存);
    private Map<String, List<DynamicObject>> checkPassObjsMap = Maps.newHashMap();

    // key: entityId，value: 基础资料映射key到查询结果，用于本次导入过程只读数据缓存，减少引用数据查询次数;
    private Map<String, Map<String, List<DynamicObject>>> localCacheBasedataRefMap = Maps.newHashMap();

    //key: entityId ,value格式：{rownum,pkid,startindex,endindex} 校验通过的数据;
    private Map<String, List<JSONObject>> checkSuccessRowsFidMap = Maps.newHashMap();

    // 每批查询数量
    private int batchQueryNum = 500;

    private void initImportMainEntityType(ImportContext conf) {
        // Builds entitiesList from the form's metadata. A QueryEntityType contributes its base
        // entity as main entity plus each join entity as a sub entity linked to it by name; any
        // other type gives only a main entity named after the type.
        MainEntityType mainType = MetadataServiceHelper.getDataEntityType(conf.getBillFormId());
        List<JoinEntity> joinEntities = null;
        String parentEntityName = null;
        ImportEntity mainEntity = new ImportEntity();
        if (mainType instanceof QueryEntityType) {
            // 主实体
            joinEntities = ((QueryEntityType) mainType).getJoinEntitys();
            parentEntityName = ((QueryEntityType) mainType).getEntityName();

            // 设置主实体 标识
            mainEntity.setMainEntity(true);
            mainEntity.setEntityName(parentEntityName);
            entitiesList.add(mainEntity);
        } else {
            parentEntityName = mainType.getName();
            mainEntity.setMainEntity(true);
            mainEntity.setEntityName(parentEntityName);
            entitiesList.add(mainEntity);
        }

        // 设置数据实体
        if (joinEntities != null && joinEntities.size() > 0) {
            int size = joinEntities.size();
            for (int i = 0; i < size; i++) {
                MainEntityType subType = MetadataServiceHelper.getDataEntityType(joinEntities.get(i).getEntityName());
                ImportEntity subentity = new ImportEntity();
                subentity.setMainEntity(false);
                subentity.setEntityRelationId(parentEntityName);
                subentity.setFkProperty(joinEntities.get(i).getFKProperty());
                subentity.setProperty(joinEntities.get(i).getProperty());
                // A join whose foreign key property equals its property counts as a basedata
                // reference: bindEntityRelations then takes the referenced record from the lookup
                // cache instead of linking the row's own object.
                subentity.setBaseRef(subentity.getFkProperty().equals(subentity.getProperty()));
                subentity.setEntityName(subType.getName());
                entitiesList.add(subentity);
            }
        }

    }

    /**
     * 初始化实体配置信息并自定义配置
     */
    public final void init() {
        // Order matters: the entity list is built from conf first, so conf must already be set, as
        // resolveExcel does; then each hook runs once and its return value replaces the field that
        // the rest of the import reads.
        initImportMainEntityType(conf);

        excludeEntityIdSet = addExcludeEntityIds();

        keyfieldsMap = updateRowdataByFileds();

        isBacthFecthData = configFecthQueenDataMode();

        entitySelectPropes = selectEntityProps();

        batchQueryNum = configBatchQueryNum();
    }

    public int configBatchQueryNum() {
        // Hook for the number of rows per matching query in override and overridenew imports; the
        // default is 500. splitRowDataListByNum returns null for a value below 1.
        return batchQueryNum;
    }

    public Map<String, Set<String>> selectEntityProps() {
        // Hook for entitySelectPropes; returning a property set for a basedata entity id narrows
        // what reference and current-user lookups load.
        return entitySelectPropes;
    }

    /**
     * 解析excel数据，加入dataQ
     */
    public final void resolve() {
        FileService service = FileServiceFactory.getAttachmentFileService();
        ExcelReader excelReader = new ExcelReader();

        // Each URL is read once with a BatchImportSheetHandler built from entitiesList, conf and
        // that URL.
        for (String url : conf.getAllUrls()) {
            try (InputStream in = service.getInputStream(url)) {
                excelReader.read(in, new BatchImportSheetHandler(entitiesList, this.conf, url));
            } catch (Exception e) {
                // On a read failure a business exception's message is logged plainly at row 0 and
                // other errors in formatted form; an errCode marker row is then queued and the
                // file marked resolved, so the consumer stops waiting and importBatchData turns
                // the marker into per-bill error messages.
                Throwable cause = e.getCause();
                if (cause instanceof KDBizException) {
                    conf.getLogger(url).log(0, cause.getMessage());
                } else {
                    conf.getLogger(url).log(3, ImportLogger.formatException(e));
                }
                log.error(e);
                JSONObject json = new JSONObject();
                json.put("errCode", e.getMessage());
                conf.getDataQueue(url).add(new ImportBillData(json, 0, 0));
                ctx.setResolveComplete(url);
            }
        }
    }

    /**
     * 从queue消费数据并分批导入，
     * 结束后汇总导入结果并输出失败数据
     */
    public final void importData(final ImportContext conf) {
        try {
            // Files are imported one after another; each gets a fresh delRows list on its logger,
            // which collects the [start, end] ranges of saved bills.
            for (String url : conf.getAllUrls()) {
                LinkedBlockingQueue<ImportBillData> dataQ = conf.getDataQueue(url);
                List<int[]> delRows = new ArrayList<>();
                ImportLogger importLogger = conf.getLogger(url);
                importLogger.setDelRows(delRows);
                // 分批查询队列数据并且导入 or 阻塞方式等待数据放入队列再导入
                if (isBacthFecthData) {
                    fecthBacthQueenData(conf, url, dataQ, importLogger);
                } else {
                    fecthAllQueenData(conf, url, dataQ, importLogger);
                }
            }

        } catch (Exception e) {
            log.error(e);
        } finally {
            // Runs even when a file's import throws, so the import log entry and the final 100%
            // progress are always written; totals are read across all files through the inherited
            // ctx.
            Map<String, Object> retdata = new HashMap<>();
            retdata.put("complete", Boolean.TRUE);
            retdata.put("info", ctx.getUrlLoggers());
            int total = 0, failed = 0;
            for (String url : ctx.getAllUrls()) {
                ImportLogger logger = ctx.getLogger(url);
                total += logger.getTotal();
                // If reading stopped before the last row (row index below last row index minus
                // one), every unsaved row counts as failed: total minus saved ranges, e.g. total
                // 100 with 60 saved ranges gives 40. Otherwise the logger's own failed count is
                // used.
                failed += logger.getRowIndex() < logger.getLastRowIndex() - 1 ? logger.getTotal() - logger.getDelRows().size() : logger.getFailed();
                // A failed-row file is written when any row failed or reading did not reach the
                // end.
                if (logger.getFailed() > 0 || logger.getRowIndex() < logger.getLastRowIndex() - 1) {
                    outputFailedData(url, logger);
                }
            }
            ImportLogHelper.logAll(ctx.getLogId(), JSON.toJSONString(retdata), total, failed);
            ctx.feedbackProgress(100, null, null);
        }
    }

    private void fecthAllQueenData(ImportContext conf, String url, LinkedBlockingQueue<ImportBillData> dataQ, ImportLogger importLogger) throws Exception {
        // Collects every queued row before importing. Each empty 2-second poll raises timeout and
        // any poll with data resets it, so the loop gives up after 501 empty polls in a row, about
        // 17 minutes.
        int timeout = 0;
        List<ImportBillData> allRowdatas = new ArrayList<>();
        while (!conf.isResolveComplete(url) || !dataQ.isEmpty()) {
            if (timeout > 500) {
                // 无数据,跳出循环
                break;
            }
            List<ImportBillData> rowdatas = new ArrayList<>();
            // rowdatas is new on each pass, so needCount is always 5000: one blocking poll, then
            // up to 5000 more rows drained without waiting.
            int lastLeftCount = rowdatas.size();
            int needCount = 5000 - lastLeftCount;
            // 消耗还有多少空间
            if (rowdatas.isEmpty() && needCount > 0) {
                ImportBillData rowdata = dataQ.poll(2, TimeUnit.SECONDS);
                if (rowdata != null && !rowdata.isEmpty()) {
                    rowdatas.add(rowdata);
                    dataQ.drainTo(rowdatas, needCount);
                    // Empty bills are dropped after draining, since drainTo takes whatever is
                    // queued.
                    rowdatas.removeIf(ImportBillData::isEmpty);
                    allRowdatas.addAll(rowdatas);
                } else {
                    if (rowdatas.isEmpty()) {
                        log.info(conf.getBillFormId() + "...read...null");
                        timeout++;
                        continue;
                    }
                }
            }
            timeout = 0;
        }

        boolean importResultFlag = true;
        // The single import happens only when reading finished; if the loop ended on timeouts
        // first, nothing is imported but progress is still reported for the collected rows.
        if (allRowdatas.size() > 0 && conf.isResolveComplete(url)) {
            // 数据全部接收之后一次性导入
            importResultFlag = importBatchData(allRowdatas, importLogger, conf.getOption());
        }

        if (importResultFlag) {
            // 消耗反馈
            feedbackProgressDealWith(conf, importLogger, allRowdatas);
            // help gc
            allRowdatas.clear();
        }
    }

    private void fecthBacthQueenData(ImportContext conf, String url, LinkedBlockingQueue<ImportBillData> dataQ, ImportLogger importLogger) throws Exception {
        // Imports batch by batch while the reader runs: each pass waits up to one minute for a
        // first row, drains up to 500 more and imports them at once. More than five empty polls in
        // a row, six minutes without data, end the loop even if reading has not finished.
        int timeout = 0;
        while (!conf.isResolveComplete(url) || !dataQ.isEmpty()) {
            if (timeout > 5) {
                // 无数据,或者无线程读取数据,跳出循环
                break;
            }
            List<ImportBillData> rowdatas = new ArrayList<>();
            int lastLeftCount = rowdatas.size();
            int needCount = 500 - lastLeftCount;
            // 消耗还有多少空间
            if (rowdatas.isEmpty() && needCount > 0) {
                ImportBillData rowdata = dataQ.poll(1, TimeUnit.MINUTES);
                if (rowdata != null && !rowdata.isEmpty()) {
                    rowdatas.add(rowdata);
                    dataQ.drainTo(rowdatas, needCount);
                    rowdatas.removeIf(ImportBillData::isEmpty);
                } else {
                    if (rowdatas.isEmpty()) {
                        log.info(conf.getBillFormId() + "...read...null");
                        timeout++;
                        continue;
                    }
                }
            }
            timeout = 0;

            boolean importResultFlag = true;
            if (rowdatas.size() > 0) {
                importResultFlag = importBatchData(rowdatas, importLogger, conf.getOption());
            }

            // A failed batch has already reported its errors and progress in
            // feedbackProgressError, so this update only runs on success.
            if (importResultFlag) {
                // 消耗反馈
                feedbackProgressDealWith(conf, importLogger, rowdatas);
                // help gc
                rowdatas.clear();
            }

        }
    }

    private void feedbackProgressDealWith(ImportContext conf, ImportLogger importLogger, List<ImportBillData> rowdatas) {
        // Save errors whose primary key matched no row are logged under row -1 by logOpFaileInfo;
        // removing that key keeps them out of the count. Failed then becomes the number of rows
        // with messages, and total is failed plus saved ranges.
        importLogger.getLogCache().remove(Integer.valueOf(-1));
        int faileNum = importLogger.getLogCache().size();
        importLogger.setFailed(faileNum);
        importLogger.setTotal(importLogger.getFailed() + importLogger.getDelRows().size());
        if (rowdatas.isEmpty()) {
            return;
        }
        // 获取导入文件结束行的位置，然后更新进度条
        int lastEndIndex = rowdatas.get(rowdatas.size() - 1).getEndIndex();
        conf.feedbackProgress(Math.min(99, lastEndIndex * 100 / importLogger.getLastRowIndex()), importLogger, null);
        log.info(String.format("----import %s --batch--succeed=%d--failed=%d", importLogger.getSrcFile(), importLogger.getDelRows().size(), importLogger.getFailed()));
    }

    private void feedbackProgressError(ImportContext conf, ImportLogger importLogger, List<ImportBillData> rowdatas) {
        // Every bill of the failed batch is logged at its start row, so the whole batch appears in
        // the failed-row file. rowdatas must be non-empty, which both callers ensure before
        // calling importBatchData.
        for (ImportBillData bill : rowdatas) {
            Integer rownum = bill.getStartIndex();
            importLogger.log(rownum, ResManager.loadKDString("模板数据校验异常", "HRBatchImportPlugin_6", "hrmp-hbp-formplugin", new Object[0]));
        }
        int failedNum = importLogger.getLogCache().size();
        int total = failedNum + importLogger.getDelRows().size();
        importLogger.setFailed(failedNum);
        importLogger.setTotal(total);
        // 获取导入文件结束行的位置，然后更新进度条
        int lastEndIndex = rowdatas.get(rowdatas.size() - 1).getEndIndex();
        conf.feedbackProgress(Math.min(99, lastEndIndex * 100 / importLogger.getLastRowIndex()), importLogger, null);
        log.info(String.format("----import %s --batch--succeed=%d--failed=%d", importLogger.getSrcFile(), importLogger.getDelRows().size(), importLogger.getFailed()));
    }

    private boolean importBatchData(List<ImportBillData> rowdatas, ImportLogger importLogger, Map<String, Object> option) throws Exception {
        try {
            // A first row with errCode is the marker that resolve queues after a read failure;
            // throwing it sends the whole batch down the error path below.
            if (rowdatas.get(0).getData().containsKey("errCode")) {
                throw new Exception((String) rowdatas.get(0).getData().get("errCode"));
            } else {
                // 获取导入操作类型 新增、覆盖或覆盖新增
                String optionCode = (String) option.get(IMPORT_TYPE);
                // wrapOriginalJson sees the raw rows before any path runs, so changes made there
                // reach resolveRowData.
                wrapOriginalJson(rowdatas, importLogger, optionCode);

                // A missing importtype makes the string switch throw, which is caught below like
                // any other failure; an unknown value matches no case and the batch counts as
                // done.
                switch (optionCode) {
                    case IMPORT_NEW_TYPE:
                        addBatchQueenData(rowdatas, importLogger, optionCode);
                        break;
                    case IMPORT_OVERRIDE_TYPE:
                        updateBatchQueenData(rowdatas, importLogger, optionCode);
                        break;
                    case IMPORT_OVERRIDENEW_TYPE:
                        addOrUpdateBatchQueenData(rowdatas, importLogger, optionCode);
                        break;
                }
            }
        } catch (Exception e) {
            // Any exception from the chosen path lands here: every bill in the batch is logged as
            // a template error and the caller skips its success progress.
            feedbackProgressError(conf, importLogger, rowdatas);
            log.error(e);
            return false;
        }
        return true;
    }

    /**
     * @param rowdatas
     * 包装数据，例如对部分数据进行美化
     */
    protected void wrapOriginalJson(List<ImportBillData> rowdatas, ImportLogger importLogger, String optionCode){

    }


    /**
     * 覆盖导入 查询数据库一次性判断
     *
     * @param rowdatas
     * @param importLogger
     * @param optionCode
     * @throws Exception
     */
    private void updateBatchQueenData(List<ImportBillData> rowdatas, ImportLogger importLogger, String optionCode) throws Exception {

        // Override path: rows are grouped, matched to stored records by key fields (unmatched rows
        // are dropped), the matched copies are overwritten from the row data, basedata references
        // are looked up and set, hooks run, rows with any logged error are excluded and the rest
        // saved. queryBaseDataRef must follow updateRowDynamicObjValues, because the property pass
        // is what registers each row's basedata lookups.
        resolveRowData(rowdatas, importLogger, optionCode);

        // 查询并匹配导入覆盖DynamicObj
        queryBatchExistsRowDynamicObj(importLogger);

        // 给存在的对象属性赋值
        updateRowDynamicObjValues(importLogger);

        queryBaseDataRef(importLogger);

        setDynamicObjValues(importLogger, optionCode);

        // 提供模板校验后，数据设置成其他对象
        extendProcessRowData(importLogger, optionCode, entityQueenDataMap);

        // 移除更新导入模板数据里面校验不通过数据，不会调用接口保存
        removeCheckErrorDynamicObjs(importLogger);

        // 接口保存
        callOpSave(importLogger);

    }


    private void updateRowDynamicObjValues(ImportLogger importLogger) {
        // Runs every property of the entity over the row's object with the row's own option code,
        // so in overridenew a created object is filled as new and a matched one as override; rows
        // with no object are skipped and afterCreateDynamicObjectProcess follows each filled row.
        for (Map.Entry<String, List<EntityRowData>> entityId : entityQueenDataMap.entrySet()) {
            MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType(entityId.getKey());
            for (EntityRowData rowdata : entityId.getValue()) {
                // 取出匹配到的已有动态对象
                DynamicObject mainDbj = (DynamicObject) rowdata.getRowDynamicObject().get(entityId.getKey());
                if (Objects.isNull(mainDbj)) {
                    continue;
                }
                Long pkId = mainDbj.getLong("id");
                for (IDataEntityProperty prop : mainEntityType.getProperties()) {// 遍历实体对象存在的属性
                    initDynamicObjValues(entityId.getKey(), mainDbj, prop, rowdata, importLogger, rowdata.getEntityJson(), pkId, false, rowdata.getOptionCode());
                }
                afterCreateDynamicObjectProcess(entityId.getKey(), mainDbj, rowdata, importLogger);
            }
        }
    }

    /**
     * 查询一次性批量匹配导入替换对象
     * 例如：覆盖导入人员档案根据员工编号和生效日期导入
     *
     * @param importLogger
     */
    private void queryBatchExistsRowDynamicObj(ImportLogger importLogger) {
        // Matching runs per entity in chunks of batchQueryNum rows: one query fetches candidates
        // for the whole chunk, then condictionFilter picks the record whose key values all equal
        // the row's.
        for (Map.Entry<String, List<EntityRowData>> entityId : entityQueenDataMap.entrySet()) {
            // 分批次 拆分导入模板数据，一次性结果限制
            List<List<EntityRowData>> batchRowDataList = splitRowDataListByNum(entityId.getValue(), batchQueryNum);
            for (List<EntityRowData> rowdataList : batchRowDataList) {
                // 一次性查询模板一个批次唯一字段对应数据库存在数据，没有查询到导致导入不做数据操作直接报错。
                List<DynamicObject> batchDyobjList = queryBathDynamicObjsByNum(entityId.getKey(), rowdataList);
                for (EntityRowData row : rowdataList) {
                    List<String> keys = row.getKeyfields();
                    Optional<DynamicObject> targetDyObj = batchDyobjList.stream().filter(e -> condictionFilter(row, keys, e)).findAny();
                    if (targetDyObj.isPresent()) {
                        DynamicObject source = targetDyObj.get();
                        // The row gets a new object of the same type and primary key, filled by
                        // HRDynamicObjectUtils.copy from the found record and marked override;
                        // validateExistDynamicObject can log errors against the row before it is
                        // stored.
                        DynamicObject target = new DynamicObject(source.getDynamicObjectType(), source.getPkValue());
                        HRDynamicObjectUtils.copy(source, target);
                        target.set("id", source.getPkValue());
                        validateExistDynamicObject(target, entityId.getKey(), row, importLogger);
                        row.getRowDynamicObject().put(entityId.getKey(), target);
                        row.setOptionCode("override");
                    } else {
                        // Without a match the row gets a not-found message naming its key fields,
                        // unless logUpdateExistsEntityErrorMsg returns true.
                        if (!logUpdateExistsEntityErrorMsg(entityId.getKey(), row.getEntityJson(), row.getExcelLineIndex(), keys, importLogger)) {
                            String msg = String.format(ResManager.loadKDString("查询结果不存在:%s", "HRBatchImportPlugin_1", "hrmp-hbp-formplugin", new Object[0]), row.getKeyfields());
                            importLogger.log(row.getExcelLineIndex(), msg);
                        }
                    }
                }
            }
        }

        //去除实体导入数据集合中匹配导入替换为空
        for (Map.Entry<String, List<EntityRowData>> entry : entityQueenDataMap.entrySet()) {
            // Rows without an object for the entity are removed so later steps only see matched
            // rows; their logged message still counts them as failed.
            entityQueenDataMap.get(entry.getKey()).removeIf(data -> Objects.isNull(data.getRowDynamicObject().get(entry.getKey())));
        }
    }

    /**
     * 替换导入校验没有匹配到数据，是否报错
     * @param entityId
     * @param entityJson
     * @param excelLineIndex
     * @param keys
     * @param importLogger
     * @return
     */
    protected boolean logUpdateExistsEntityErrorMsg(String entityId, Map<String, Object> entityJson, Integer excelLineIndex, List<String> keys, ImportLogger importLogger) {
        // Default false keeps the standard not-found message in queryBatchExistsRowDynamicObj;
        // returning true suppresses it.
        return false;
    }

    /**
     * @param url
     * @param logger
     * 失败结果的Excel文件输出
     */
    private void outputFailedData(String url, ImportLogger logger) {
        // Reads the source file again with BatchImportFailedSheetHandler over this logger; any
        // throwable is logged at row 0 instead of stopping the summary in importData.
        FileService service = FileServiceFactory.getAttachmentFileService();
        try (InputStream in = service.getInputStream(url)) {
            new ExcelReader().read(in, new BatchImportFailedSheetHandler(ctx, logger, service));
        } catch (Throwable e) {
            logger.log(0, e);
        }
    }

    /**
     * 批量导入覆盖和新增不存在的数据
     *
     * @param rowdatas
     * @param importLogger
     * @param optionCode
     * @throws Exception
     */
    private void addOrUpdateBatchQueenData(List<ImportBillData> rowdatas, ImportLogger importLogger, String optionCode) throws Exception {

        // Overridenew path: the same steps as override, except that rows without a stored match
        // get a newly created object with a generated id instead of being dropped.
        resolveRowData(rowdatas, importLogger, optionCode);

        // 查询后并匹配导入覆盖DynamicObj;
        queryOrCreateBatchRowDynamicObj(importLogger);

        // 给存在的对象属性赋值
        updateRowDynamicObjValues(importLogger);

        queryBaseDataRef(importLogger);

        setDynamicObjValues(importLogger, optionCode);

        // 提供模板校验后，数据设置成其他对象
        extendProcessRowData(importLogger, optionCode, entityQueenDataMap);

        // 移除更新导入模板数据里面校验不通过数据，不会调用接口保存
        removeCheckErrorDynamicObjs(importLogger);

        // 校验过后接口保存
        callOpSave(importLogger);
    }

    /**
     * 进行业务自定义扩展处理数据
     *
     * @param importLogger
     * @param optionCode
     * @param entityQueenDataMap
     */
    protected void extendProcessRowData(ImportLogger importLogger, String optionCode, Map<String, List<EntityRowData>> entityQueenDataMap) {

    }

    /**
     * @param entityRowdataList 按批次数量拆分行数据，分批查询提高性能。
     * @param batchNum
     * @return
     */
    private List<List<EntityRowData>> splitRowDataListByNum(List<EntityRowData> entityRowdataList, int batchNum) {
        // Cuts the list into consecutive chunks of batchNum; e.g. 1200 rows with 500 give rows
        // 0-499, 500-999 and 1000-1199. Returns null, not an empty list, for a null or empty list
        // or a batchNum below 1.
        if (entityRowdataList == null || entityRowdataList.size() == 0 || batchNum < 1) {
            return null;
        }
        List<List<EntityRowData>> resultList = new ArrayList<>();
        int size = entityRowdataList.size();
        for (int i = 0; i < size; i++) {
            if (i % batchNum == 0) {
                long count = i / batchNum;
                // Each chunk starts at a multiple of batchNum and is built by streaming the whole
                // list again: limit to the chunk's end, then skip to its start.
                List<EntityRowData> subList = entityRowdataList.stream().limit((count + 1) * batchNum).skip(count * batchNum).collect(Collectors.toList());
                resultList.add(subList);
            }
        }
        return resultList;
    }

    private void queryOrCreateBatchRowDynamicObj(ImportLogger importLogger) {

        // Each entity's rows are matched or created on their own, with separate queries and id
        // ranges.
        for (Map.Entry<String, List<EntityRowData>> entityId : entityQueenDataMap.entrySet()) {
            handleBatchDynamicObjs(entityId.getKey(), entityId.getValue(), importLogger);
        }
    }

    private boolean condictionFilter(EntityRowData rowdata, List<String> keys, DynamicObject dynamicObject) {
        // Compares the row's key-field values, cast to String from its entity JSON, with the
        // record's string values under the same names. One to four keys are supported; no keys or
        // more than four never match. An empty value on the row side never matches, so a blank key
        // cannot pair with a blank column.
        int size = keys.size();
        if (size == 1) {
            String key = keys.get(0);
            String value = (String) rowdata.getEntityJson().get(key);
            String dynamicObjValue = dynamicObject.getString(key);
            return StringUtils.isNotEmpty(value)
                    && StringUtils.isNotEmpty(dynamicObjValue)
                    && value.equals(dynamicObjValue);
        } else if (size == 2) {
            String keyOne = keys.get(0);
            String keyTwo = keys.get(1);
            String valueOne = (String) rowdata.getEntityJson().get(keyOne);
            String valueTwo = (String) rowdata.getEntityJson().get(keyTwo);
            String dynamicObjValueOne = dynamicObject.getString(keyOne);
            String dynamicObjValueTwo = dynamicObject.getString(keyTwo);
            return StringUtils.isNotEmpty(valueOne)
                    && StringUtils.isNotEmpty(valueTwo)
                    && StringUtils.isNotEmpty(dynamicObjValueOne)
                    && StringUtils.isNotEmpty(dynamicObjValueTwo)
                    && valueOne.equals(dynamicObjValueOne)
                    && valueTwo.equals(dynamicObjValueTwo);
        } else if (size == 3) {
            String keyOne = keys.get(0);
            String keyTwo = keys.get(1);
            String keyThree = keys.get(2);
            String valueOne = (String) rowdata.getEntityJson().get(keyOne);
            String valueTwo = (String) rowdata.getEntityJson().get(keyTwo);
            String valueThree = (String) rowdata.getEntityJson().get(keyThree);
            String dynamicObjValueOne = dynamicObject.getString(keyOne);
            String dynamicObjValueTwo = dynamicObject.getString(keyTwo);
            String dynamicObjValueThree = dynamicObject.getString(keyThree);
            return StringUtils.isNotEmpty(valueOne)
                    && StringUtils.isNotEmpty(valueTwo)
                    && StringUtils.isNotEmpty(valueThree)
                    && StringUtils.isNotEmpty(dynamicObjValueOne)
                    && StringUtils.isNotEmpty(dynamicObjValueTwo)
                    && StringUtils.isNotEmpty(dynamicObjValueThree)
                    && valueOne.equals(dynamicObjValueOne)
                    && valueTwo.equals(dynamicObjValueTwo)
                    && valueThree.equals(dynamicObjValueThree);
        } else if (size == 4) {
            String keyOne = keys.get(0);
            String keyTwo = keys.get(1);
            String keyThree = keys.get(2);
            String keyFour = keys.get(3);
            String valueOne = (String) rowdata.getEntityJson().get(keyOne);
            String valueTwo = (String) rowdata.getEntityJson().get(keyTwo);
            String valueThree = (String) rowdata.getEntityJson().get(keyThree);
            String valueFour = (String) rowdata.getEntityJson().get(keyFour);
            String dynamicObjValueOne = dynamicObject.getString(keyOne);
            String dynamicObjValueTwo = dynamicObject.getString(keyTwo);
            String dynamicObjValueThree = dynamicObject.getString(keyThree);
            String dynamicObjValueFour = dynamicObject.getString(keyFour);
            return StringUtils.isNotEmpty(valueOne)
                    && StringUtils.isNotEmpty(valueTwo)
                    && StringUtils.isNotEmpty(valueThree)
                    && StringUtils.isNotEmpty(valueFour)
                    && StringUtils.isNotEmpty(dynamicObjValueOne)
                    && StringUtils.isNotEmpty(dynamicObjValueTwo)
                    && StringUtils.isNotEmpty(dynamicObjValueThree)
                    && valueOne.equals(dynamicObjValueOne)
                    && valueTwo.equals(dynamicObjValueTwo)
                    && valueThree.equals(dynamicObjValueThree)
                    && valueFour.equals(dynamicObjValueFour);
        } else {
            return false;
        }
    }

    private void handleBatchDynamicObjs(String entityId, List<EntityRowData> entityRowdataList, ImportLogger importLogger) {
        // Same chunking and one query per chunk as override matching; handleDbRowData then decides
        // per row between the stored record and a new object.
        List<List<EntityRowData>> batchRowDataList = splitRowDataListByNum(entityRowdataList, batchQueryNum);
        MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType(entityId);
        for (List<EntityRowData> rowdataList : batchRowDataList) {
            List<DynamicObject> batchDyobjList = queryBathDynamicObjsByNum(entityId, rowdataList);
            handleDbRowData(entityId, importLogger, mainEntityType, rowdataList, batchDyobjList);
        }
    }

    private void handleDbRowData(String entityId, ImportLogger importLogger, MainEntityType mainEntityType, List<EntityRowData> rowdataList, List<DynamicObject> batchDyobjList) {
        if (CollectionUtils.isEmpty(rowdataList)) {
            return;
        }
        // 批量生成数据库Id
        long[] longIds = DBServiceHelper.genLongIds(entityId, rowdataList.size());
        int index = 0;
        for (EntityRowData row : rowdataList) {
            List<String> keys = row.getKeyfields();
            Optional<DynamicObject> targetDyObj = batchDyobjList.stream().filter(e -> condictionFilter(row, keys, e)).findAny();
            // Here the loaded record itself is put on the row, not a copy, and marked override
            // before validateExistDynamicObject sees it.
            if (targetDyObj.isPresent()) {
                row.getRowDynamicObject().put(entityId, targetDyObj.get());
                row.setOptionCode("override");
                validateExistDynamicObject(targetDyObj.get(), entityId, row, importLogger);
            } else {
                // A new instance of the entity type gets the next reserved id and the option code
                // new, so updateRowDynamicObjValues later fills it as a new record.
                DynamicObject mainDbj = (DynamicObject) mainEntityType.createInstance();
                Long pkId = longIds[index];
                mainDbj.set("id", pkId);
                row.getRowDynamicObject().put(entityId, mainDbj);
                row.setOptionCode("new");
                index++;
            }
        }
    }

    private List<DynamicObject> queryBathDynamicObjsByNum(String entityId, List<EntityRowData> rowdataList) {
        // 同类型实体 唯一标识字段值
        Map<String, List<Object>> sourceValueMap = Maps.newHashMap();
        // Collects, per key field, the values of all rows in the chunk and ANDs one IN filter per
        // field. E.g. rows (A, d1) and (B, d2) on fields k1, k2 query k1 in (A, B) and k2 in (d1,
        // d2), which can also return (A, d2); condictionFilter later keeps only exact per-row
        // matches.
        for (EntityRowData row : rowdataList) {
            for (String key : row.getKeyfields()) {
                if (null == sourceValueMap.get(key)) {
                    sourceValueMap.put(key, Lists.newArrayList());
                }
                sourceValueMap.get(key).add(row.getEntityJson().get(key));
            }
        }
        QFilter batchQFilter = null;
        for (Map.Entry<String, List<Object>> entry : sourceValueMap.entrySet()) {
            if (batchQFilter == null) {
                batchQFilter = new QFilter(entry.getKey(), "in", entry.getValue());
            } else {
                batchQFilter.and(new QFilter(entry.getKey(), "in", entry.getValue()));
            }
        }

        DynamicObject[] dys = null;
        List<DynamicObject> batchDyobjList = null;
        // With no key fields at all no query runs, so no row in the chunk can match.
        if (batchQFilter == null) {
            return Lists.newArrayList();
        }
        // 先只查询id
        dys = BusinessDataServiceHelper.load(entityId, "id", new QFilter[]{batchQFilter});

        // The first query loaded only id; the keys are gathered here so the records can then be
        // loaded by primary key through BusinessDataReader with the entity's main type.
        Long[] pks = new Long[dys.length];
        int i = 0;
        for (DynamicObject dy : dys) {
            pks[i] = dy.getLong("id");
            i++;
        }
        dys = null;
        MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType(entityId);

        // 再按主键批量加载完整数据
        DynamicObject[] load = BusinessDataReader.load(pks, mainEntityType, true);
        pks = null;
        batchDyobjList = Lists.newArrayList(load);

        return batchDyobjList;
    }


    /**
     * 解析导入数据
     * 批量创建新的 DynamicObject 校验赋值。
     *
     * @param rowdatas
     * @param importLogger
     * @param optionCode
     * @throws Exception
     */
    private void addBatchQueenData(List<ImportBillData> rowdatas, ImportLogger importLogger, String optionCode) throws Exception {

        // 解析导入数据，按实体分组
        resolveRowData(rowdatas, importLogger, optionCode);

        // 从实体数据信息、实体模型创建新的动态对象。
        convertExcelRowDataToDynamicObjs(importLogger, optionCode);

        // 查询导入基础数据引用
        queryBaseDataRef(importLogger);

        // 给新建的属性对象设置字段值
        setDynamicObjValues(importLogger, optionCode);

        // 提供模板校验后，数据设置成其他对象
        extendProcessRowData(importLogger, optionCode, entityQueenDataMap);

        // 移除新增导入模板数据里面校验不通过数据，不会调用接口保存
        removeCheckErrorDynamicObjs(importLogger);

        // 校验过后接口保存
        callOpSave(importLogger);
    }

    /**
     * 调用接口保存
     *
     * @param importLogger
     */
    private void callOpSave(ImportLogger importLogger) {
        // Saves every entity's passing objects inside one required transaction, one local save
        // call per entity with the import variable set. Failed results are kept per entity for
        // logOpFaileInfo and saved primary keys for logOpSuccessInfo. The finally block rolls back
        // unless localOperationResult reports success, closes the transaction and clears both
        // passing-row maps, so the next batch starts empty even after an exception.
        TXHandle txHandle = TX.required();
        OperationResult localOperationResult = new OperationResult();
        List<Object> pkList = Lists.newArrayList();
        Map<String, List<OperationResult>> opResult = Maps.newHashMap();
        try {
            OperationServiceImpl opImpl = new OperationServiceImpl();
            // Entities are saved in the map's iteration order; an entity with no passing rows is
            // skipped.
            for (Map.Entry<String, List<DynamicObject>> entityId : checkPassObjsMap.entrySet()) {
                DynamicObject[] multiEntityDyobjRelArray = entityId.getValue().stream().toArray(DynamicObject[]::new);
                if (multiEntityDyobjRelArray.length == 0) {
                    continue;
                }
                OperateOption operateOption = OperateOption.create();
                operateOption.setVariableValue(VARIABLE_VALUE, "1");
                OperationResult operationResult = opImpl.localInvokeOperation(OPKEY_SAVE, multiEntityDyobjRelArray, operateOption);
                if (Objects.isNull(opResult.get(entityId.getKey()))) {
                    List<OperationResult> opList = Lists.newArrayList();
                    opResult.put(entityId.getKey(), opList);
                }
                if (!operationResult.isSuccess()) {
                    opResult.get(entityId.getKey()).add(operationResult);
                }
                // Successful keys are taken even from a result that also reported failures, so a
                // partly failed save still marks its saved rows.
                pkList.addAll(operationResult.getSuccessPkIds());
            }

            logOpFaileInfo(opResult, importLogger);

            logOpSuccessInfo(pkList, importLogger);

        } catch (Exception e) {
            // A thrown exception marks every row that passed the checks with a database save error
            // and sets the local result to failed, so the finally block rolls the transaction
            // back.
            logOpFaileInfo(e.getMessage(), importLogger);
            localOperationResult.setSuccess(false);
            return;
        } finally {
            if (!localOperationResult.isSuccess()) {
                txHandle.markRollback();
            }
            txHandle.close();
            checkPassObjsMap.clear();
            checkSuccessRowsFidMap.clear();
        }
    }

    /**
     * 接口保存抛异常，异常信息
     * @param message
     * @param importLogger
     */
    private void logOpFaileInfo(String message, ImportLogger importLogger) {
        // Writes one fixed save-error message on each row recorded in checkSuccessRowsFidMap,
        // across all entities.
        checkSuccessRowsFidMap.forEach((k, v) -> {
            v.forEach(e -> importLogger.log(e.getInteger("rownum"), ResManager.loadKDString("数据库保存数据异常。", "HRBatchImportPlugin_5", "hrmp-hbp-formplugin", new Object[0])));
        });
    }

    /**
     * 接口保存成功数据 信息反馈
     * @param pkList
     * @param importLogger
     */
    private void logOpSuccessInfo(List<Object> pkList, ImportLogger importLogger) {
        // Maps each saved primary key back to its row record by pkid and adds that bill's
        // [startindex, endindex] to delRows once. E.g. pk 1001 on a row with range 5 to 7 adds [5,
        // 7]; another entity's pk on the same bill finds [5, 7] already there. delRows' size is
        // the saved count used in totals and progress.
        if (CollectionUtil.isNotEmpty(pkList)) {
            int size = pkList.size();
            for (int i = 0; i < size; i++) {
                // Keys are cast to Long, and each record's pkid is compared by value after
                // unboxing.
                long pkid = (Long) pkList.get(i);
                checkSuccessRowsFidMap.forEach((k, v) -> {
                    Optional<JSONObject> successRow = v.stream().filter(e -> e.getLong("pkid") == pkid).findAny();
                    if (successRow.isPresent()) {
                        JSONObject row = successRow.get();
                        int startindex = row.getInteger("startindex");
                        int endindex = row.getInteger("endindex");
                        long count = importLogger.getDelRows().stream().filter(e -> e[0] == startindex && e[1] == endindex).count();
                        if (count == 0) {
                            importLogger.getDelRows().add(new int[]{startindex, endindex});
                        }
                    }
                });
            }
        }
    }

    /**
     * 接口调用保存失败后，反馈错误信息到导入模板
     *
     * @param opResult
     * @param importLogger
     */
    private void logOpFaileInfo(Map<String, List<OperationResult>> opResult, ImportLogger importLogger) {
        // Each error or validation message goes on the row whose recorded pkid, as a string,
        // equals the message's primary key; a message with no matching row goes to row -1, which
        // feedbackProgressDealWith removes before counting failures.
        Integer errorRowInteger = null;
        for (Map.Entry<String, List<OperationResult>> entityId : opResult.entrySet()) {
            int size = entityId.getValue().size();
            for (int i = 0; i < size; i++) {
                OperationResult op = entityId.getValue().get(i);
                List<IOperateInfo> operateInfos = op.getAllErrorOrValidateInfo();
                for (IOperateInfo info : operateInfos) {
                    String pkId = String.valueOf(info.getPkValue());
                    Optional<JSONObject> errorRow = checkSuccessRowsFidMap.get(entityId.getKey()).stream().filter(e -> e.getString("pkid").equals(pkId)).findAny();
                    errorRowInteger = errorRow.isPresent() ? errorRow.get().getInteger("rownum") : -1;
                    importLogger.log(errorRowInteger, String.join(",", info.getMessage()));
                }
            }
        }
    }


    /**
     * 1、改变导入失败数和成功数
     * 2、移除导入模板数据中校验不通过数据
     *
     * @param importLogger
     */
    private void removeCheckErrorDynamicObjs(ImportLogger importLogger) {
        // Any row with a logged message, from reading, matching, lookups or hooks, is excluded
        // here. For each entity the passing rows' objects go to checkPassObjsMap and a {rownum,
        // pkid, startindex, endindex} record to checkSuccessRowsFidMap, which is how save results
        // map back to Excel rows; entityQueenDataMap is then cleared so it holds one batch at a
        // time.
        Set<Integer> checkFaileRows = importLogger.getLogCache().keySet();
        // The logged-row count is added to the earlier failed value; feedbackProgressDealWith
        // resets failed to the logged-row count after the save.
        importLogger.setFailed(importLogger.getFailed() + checkFaileRows.size());
        importLogger.setTotal(importLogger.getFailed() + importLogger.getDelRows().size());

        // 校验通过集合移除失败行
        for (Map.Entry<String, List<EntityRowData>> entry : entityQueenDataMap.entrySet()) {
            if (Objects.isNull(checkPassObjsMap.get(entry.getKey()))) {
                List<DynamicObject> lst = Lists.newArrayList();
                checkPassObjsMap.put(entry.getKey(), lst);
            }
            entry.getValue().forEach(e -> {
                if (!checkFaileRows.contains(e.getExcelLineIndex())) {
                    DynamicObject obj = (DynamicObject) e.getRowDynamicObject().get(entry.getKey());
                    if (Objects.nonNull(obj)) {
                        checkPassObjsMap.get(entry.getKey()).add(obj);
                        if (null == checkSuccessRowsFidMap.get(entry.getKey())) {
                            List<JSONObject> fidList = Lists.newArrayList();
                            checkSuccessRowsFidMap.put(entry.getKey(), fidList);
                        }
                        JSONObject json = new JSONObject();
                        json.put("rownum", e.getExcelLineIndex());
                        json.put("pkid", obj.getPkValue());
                        json.put("startindex", e.getStartIndex());
                        json.put("endindex", e.getEndIndex());
                        checkSuccessRowsFidMap.get(entry.getKey()).add(json);
                    }
                }
            });
        }

        //清空本批次实体导入数据
        entityQueenDataMap.clear();
    }


    /**
     * 提供根据模板唯一键找出对应数据库数据对接干预导入结果机会
     *
     * @param rowDynamicObject
     * @param entityId
     * @param rowData
     * @param importLogger
     */
    protected void validateExistDynamicObject(DynamicObject rowDynamicObject, String entityId, EntityRowData rowData, ImportLogger importLogger) {

    }

    /**
     * 给动态实体对象设置字段值
     *
     * @param importLogger
     * @param optionCode
     */
    private void setDynamicObjValues(ImportLogger importLogger, String optionCode) {
        // Fills each row after queryBaseDataRef, reading that entity's cached lookups; see
        // setRowData.
        List<DynamicObject> dynamicObjectList = null;
        for (Map.Entry<String, List<EntityRowData>> entryRowData : entityQueenDataMap.entrySet()) {
            Map<String, List<DynamicObject>> entityBaseData = localCacheBasedataRefMap.get(entryRowData.getKey());
            List<EntityRowData> rowDataList = entryRowData.getValue();
            for (EntityRowData rowData : rowDataList) {
                setRowData(importLogger, optionCode, entryRowData, entityBaseData, rowData);
            }
        }
    }

    /**
     * 设置字段数据，绑定到实体
     *
     * @param importLogger
     * @param optionCode
     * @param entryRowData
     * @param entityBaseData
     * @param rowData
     */
    private void setRowData(ImportLogger importLogger, String optionCode, Map.Entry<String, List<EntityRowData>> entryRowData, Map<String, List<DynamicObject>> entityBaseData, EntityRowData rowData) {
        // Each basedata reference registered for the row is set from the cache entry under its map
        // key, taking the first record; a missing or empty entry logs a not-found message unless
        // logErrorMsg returns true, and clears the field.
        ImportEntity importEntity = rowData.getImportEntity();
        //获取当前行该实体的动态对象
        DynamicObject rowDynamicObject = (DynamicObject) rowData.getRowDynamicObject().get(entryRowData.getKey());
        for (BaseDataElement e : rowData.getBasedataList()) {
            List<DynamicObject> dynamicObjectList = entityBaseData.get(e.getMapKey());
            if (Objects.isNull(dynamicObjectList) || dynamicObjectList.size() == 0) {
                if (!logErrorMsg(dynamicObjectList, entryRowData.getKey(), importLogger, e.getFiledName(), e.getValue(), e.getKey(), rowData.getExcelLineIndex())) {
                    //  查询关联引用基础资料不存在:{%s}
                    importLogger.log(rowData.getExcelLineIndex(), String.format(ResManager.loadKDString("查询关联引用基础资料不存在{%s}:", "HRBatchImportPlugin_28", "hrmp-hbp-formplugin", new Object[0]), e.getFiledName()));
                }
            }
            if (Objects.isNull(dynamicObjectList) || dynamicObjectList.size() == 0) {
                rowDynamicObject.set(e.getFiledName(), null);
            } else {
                rowDynamicObject.set(e.getFiledName(), dynamicObjectList.get(0));
            }
        }
        // validateDynamicObject and setDynamicObjectValuesAfterPropsFilled get the objects of
        // every entity for the same Excel line, so checks can span entities; errors they log
        // exclude the row in removeCheckErrorDynamicObjs.
        List<DynamicObject> rowDynamicObjectList = findRowDynamicObjectList(rowData.getExcelLineIndex());
        validateDynamicObject(rowDynamicObjectList, entryRowData.getKey(), rowData.getExcelLineIndex(), importLogger, optionCode, rowData);
        setDynamicObjectValuesAfterPropsFilled(rowDynamicObjectList, rowData.getExcelLineIndex(), importLogger, optionCode, rowData);
        // Binding runs only when the batch option is new; override and overridenew batches,
        // including rows created in them, skip it.
        if ("new".equals(optionCode)) {
            // 业务实现，更新不需要要求绑定
            if (!customBindEntityRelations(rowDynamicObject, importEntity, rowData, importLogger)) {
                // 绑定实体和主实体、引用基础数据关系
                bindEntityRelations(rowDynamicObject, importEntity, rowData, importLogger);
            }
        }
    }

    /**
     * @param dynamicObjectList
     * @param entityId
     * @param importLogger
     * @param filed
     * @param value
     * @param key
     * @param rowNum            自定义错误输出信息
     * @return 是否自定义错误信息
     */
    protected boolean logErrorMsg(List<DynamicObject> dynamicObjectList, String entityId, ImportLogger importLogger, String filed, String value, String key, Integer rowNum) {
        // Default false lets setRowData and initEntryBasedataPropData log their standard messages;
        // returning true suppresses them.
        return false;
    }

    /**
     * 属性赋值完成后，提供再次干预的机会
     * 例如修改导入模板里面属性自动计算属性值
     *
     * @param rowDynamicObjectList
     * @param excelLineIndex
     * @param importLogger
     * @param optionCode
     * @param rowData
     */
    public void setDynamicObjectValuesAfterPropsFilled(List<DynamicObject> rowDynamicObjectList, Integer excelLineIndex, ImportLogger importLogger, String optionCode, EntityRowData rowData) {

    }

    /**
     * 自定义校验行数据对象
     *
     * @param rowDynamicObjectList
     */
    protected void validateDynamicObject(List<DynamicObject> rowDynamicObjectList, String entityId, Integer row, ImportLogger importLogger, String optionCode, EntityRowData rowData) {

    }


    /**
     * 批次行，找到动态实体对象 批量设置数据
     *
     * @param row
     * @return
     */
    private List<DynamicObject> findRowDynamicObjectList(Integer row) {
        // Collects, in entity map order, the object that each entity's row for this Excel line
        // holds; an entity without such a row adds nothing.
        List<DynamicObject> rowDynamicObjects = Lists.newArrayList();
        entityQueenDataMap.forEach((k, v) -> {
            if (Objects.nonNull(v) || v.size() > 0) {
                Optional<EntityRowData> rowdyobj = v.stream().filter(e -> e.getExcelLineIndex().equals(row)).findAny();
                if (rowdyobj.isPresent()) {
                    rowDynamicObjects.add(rowdyobj.get().getRowDynamicObject().get(k));
                    return;
                }
            }
        });
        return rowDynamicObjects;
    }

    private DynamicObject getLocalBaseDataRef(EntityRowData rowData) {
        // Searches every entity's basedata cache for the row's basedata map key and returns the
        // first record under a matching key, or null when no cache holds it.
        DynamicObject obj = null;
        for (Map.Entry<String, Map<String, List<DynamicObject>>> entityId : localCacheBasedataRefMap.entrySet()) {
            for (String key : entityId.getValue().keySet()) {
                if (key.equals(rowData.getBasedataMapKey())) {
                    obj = entityId.getValue().get(key).get(0);
                    break;
                }
            }
        }
        return obj;
    }

    private DynamicObject getRelationMainDynamiObj(EntityRowData rowData, String entityRelationName) {
        // Finds the relation entity's row with the same Excel line index in the current batch and
        // returns its object, or null when that line has none.
        Optional<EntityRowData> mainObjOpt = entityQueenDataMap.get(entityRelationName).stream().filter(e -> e.getExcelLineIndex().equals(rowData.getExcelLineIndex())).findAny();
        if (!mainObjOpt.isPresent()) {
            return null;
        }
        return (DynamicObject) mainObjOpt.get().getRowDynamicObject().get(entityRelationName);
    }

    /**
     * 映射实体关联关系
     *
     * @param rowDynamicObject
     * @param entity
     * @param rowData
     * @param importLogger
     */
    private void bindEntityRelations(DynamicObject rowDynamicObject, ImportEntity entity, EntityRowData rowData, ImportLogger importLogger) {
        // Only sub entities are bound. A basedata-reference entity takes the cached referenced
        // record and writes its id into the row object's foreign key; other sub entities use their
        // own object. That record's id is then written into the same line's main entity object
        // under the same foreign key property, or an error is logged when no main row exists.
        if (!entity.isMainEntity()) {
            // 赋值已存在基础资料关联
            DynamicObject refObj = null;
            if (entity.isBaseRef()) {
                // 找到解析后存入到本地查询缓存中基础资料对象
                refObj = getLocalBaseDataRef(rowData);
                if (null == refObj) {
                    String msg = String.format(ResManager.loadKDString("查询关联引用基础资料不存在:%s", "HRBatchImportPlugin_29", "hrmp-hbp-formplugin", new Object[0]), rowData.getBasedataMapKey());
                    importLogger.log(rowData.getExcelLineIndex(), msg);
                } else {
                    rowDynamicObject.set(entity.getFkProperty(), refObj.get("id"));
                }
            } else {
                refObj = rowDynamicObject;
            }


            // 赋值已存在主实体编号关联
            DynamicObject mainObj = getRelationMainDynamiObj(rowData, entity.getEntityRelationId());
            // 绑定到主实体对象
            if (null != mainObj) {
                if (refObj != null) {
                    mainObj.set(entity.getFkProperty(), refObj.get("id"));
                }
            } else {
                importLogger.log(rowData.getExcelLineIndex(), ResManager.loadKDString("无法匹配到主实体数据。", "HRBatchImportPlugin_30", "hrmp-hbp-formplugin", new Object[0]));
            }
        }
    }

    /**
     * 导入模板实体能返回（true）,不改变原有实体绑定规则，false，框架自动绑定实体关联关系
     * @param rowDynamicObject
     * @param importEntity
     * @param rowData
     * @param importLogger
     */
    public boolean customBindEntityRelations(DynamicObject rowDynamicObject,ImportEntity importEntity,EntityRowData rowData,ImportLogger importLogger){
        // Default false lets bindEntityRelations run; returning true skips it for this row.
        return false;
    }

    /**
     * 导入属性关联基础数据查询
     *
     * @param importLogger
     */
    private void queryBaseDataRef(ImportLogger importLogger) {
        // Runs one query per distinct basedata value registered for each entity, with an equality
        // filter on the import property, and caches the result. Cached keys are skipped and the
        // cache is kept across batches, so a value found in an earlier batch is not queried again.
        for (Map.Entry<String, List<Map<String, JSONObject>>> entityId : basedataRefKeyValuesMap.entrySet()) {
            if (Objects.isNull(localCacheBasedataRefMap.get(entityId.getKey()))) {
                Map<String, List<DynamicObject>> entityBaseData = Maps.newHashMap();
                //key 基础资料Id、key字段、key字段值 entity 查询出结果;
                localCacheBasedataRefMap.put(entityId.getKey(), entityBaseData);
            }
            DynamicObject[] dyobjs = null;
            // 获取 基础资料对应的字段的值
            List<Map<String, JSONObject>> baseDataList = entityId.getValue();
            for (Map<String, JSONObject> basedataMap : baseDataList) {
                List<QFilter> qFilters = Lists.newArrayListWithExpectedSize(basedataMap.size());
                String baseDataId = "";
                Integer execlRow = 0;
                StringBuilder baseMapKey = new StringBuilder();
                for (Map.Entry<String, JSONObject> entry : basedataMap.entrySet()) {
                    String key = entry.getValue().getString("importprop");
                    baseDataId = entry.getKey();
                    execlRow = entry.getValue().getInteger("row");
                    String val = entry.getValue().getString(key);

                    // For the single-entry maps that parseBasedataPropData registers, the key
                    // comes out as field id, import property and value, e.g. field dept by number
                    // D01 gives deptnumberD01, the same string setRowData looks up.
                    baseMapKey.append(baseMapKey);
                    baseMapKey.append(baseDataId);
                    baseMapKey.append(entry.getValue().getString("importprop"));
                    baseMapKey.append(entry.getValue().getString(entry.getValue().getString("importprop")));
                    QFilter qFilter = new QFilter(key, "=", val);
                    qFilters.add(qFilter);
                }
                if (localCacheBasedataRefMap.get(entityId.getKey()).containsKey(baseMapKey.toString())) {
                    continue;
                }
                QFilter allQFilter = null;
                int size = qFilters.size();
                for (int i = 0; i < size; i++) {
                    if (null == allQFilter) {
                        allQFilter = qFilters.get(i);
                    } else {
                        allQFilter.and(qFilters.get(i));
                    }
                }
                // The basedata entity id recorded for the field in basedataRefFkMap chooses the
                // entity queried and, through getbasedataProps, the properties loaded.
                Set<String> selectProps = getbasedataProps(basedataRefFkMap.get(entityId.getKey()).get(baseDataId));
                dyobjs = BusinessDataServiceHelper.load(basedataRefFkMap.get(entityId.getKey()).get(baseDataId), String.join(",", selectProps), new QFilter[]{allQFilter});
                List<DynamicObject> basedataList = Lists.newArrayList(dyobjs);
                // Non-empty results are always cached; an empty one only when validateBaseDataRef
                // returns true, and setRowData still reports an empty cached list as not found.
                if (validateBaseDataRef(basedataList, entityId.getKey(), baseDataId, basedataMap, entityQueenDataMap, execlRow, importLogger) || !(dyobjs == null || dyobjs.length == 0)) {
                    localCacheBasedataRefMap.get(entityId.getKey()).put(baseMapKey.toString(), basedataList);
                }
            }
        }
    }

    /**
     * 自定义校验干预基础资料的正确与错误
     *
     * @param basedatas
     * @param entityId
     * @param baseDataId
     * @param basedataValues
     * @param entityQueenDataMap
     * @param execlRow
     * @param importLogger
     * @return
     */
    protected boolean validateBaseDataRef(List<DynamicObject> basedatas, String entityId, String baseDataId, Map<String, JSONObject> basedataValues, Map<String, List<EntityRowData>> entityQueenDataMap, Integer execlRow, ImportLogger importLogger) {

        // Default false, so empty lookups are not cached: they are queried again in later batches
        // and setRowData logs them as missing.
        return false;
    }


    /**
     * 1、获取解析到dataQ包，自定义实体创建新动态对象。
     * 2、模板实体Id和模板数据集合映射，用实体Id查询批次行
     *
     * @param importLogger
     * @param optionCode
     */
    private void convertExcelRowDataToDynamicObjs(ImportLogger importLogger, String optionCode) {

        // New-import path: every row of every entity gets a fresh object; see convertRowData.
        for (Map.Entry<String, List<EntityRowData>> entityId : entityQueenDataMap.entrySet()) {
            List<EntityRowData> importRowDataList = entityId.getValue();
            MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType(entityId.getKey());
            convertRowData(importLogger, optionCode, entityId, importRowDataList, mainEntityType);
        }
    }

    /**
     * 批量转换表单数据，添加到动态对象实体
     *
     * @param importLogger
     * @param optionCode
     * @param entityId
     * @param importRowDataList
     * @param mainEntityType
     */
    private void convertRowData(ImportLogger importLogger, String optionCode, Map.Entry<String, List<EntityRowData>> entityId, List<EntityRowData> importRowDataList, MainEntityType mainEntityType) {
        DynamicObject mainDbj = null;
        if (CollectionUtils.isEmpty(importRowDataList)) {
            return;
        }
        // One id per row is generated up front and assigned in row order; each new object is put
        // on the row before its properties are filled, and afterCreateDynamicObjectProcess runs
        // once all properties are done.
        long[] longIds = DBServiceHelper.genLongIds(entityId.getKey(), importRowDataList.size());
        int index = 0;
        for (EntityRowData rowdata : importRowDataList) {
            mainDbj = (DynamicObject) mainEntityType.createInstance();
            rowdata.getRowDynamicObject().put(entityId.getKey(), mainDbj);
            long pkId = longIds[index];
            mainDbj.set("id", pkId);
            index++;
            for (IDataEntityProperty prop : mainEntityType.getProperties()) {// 遍历实体对象存在的属性
                initDynamicObjValues(entityId.getKey(), mainDbj, prop, rowdata, importLogger, rowdata.getEntityJson(), pkId, false, optionCode);
            }
            afterCreateDynamicObjectProcess(entityId.getKey(), mainDbj, rowdata, importLogger);
        }
    }

    /**
     * 解析批次数据，按实体分组生成行数据并校验
     *
     * @param rowdatas
     * @param importLogger
     * @param optionCode
     * @throws Exception
     */
    private void resolveRowData(List<ImportBillData> rowdatas, ImportLogger importLogger, String optionCode) throws Exception {
        // Each bill's data maps entity ids to a row map; the bill carries rownum.
        for (ImportBillData bill : rowdatas) {
            // A bill whose rows the reader logged as failed (a cell that failed its check) is left
            // out, as removeCheckErrorDynamicObjs leaves failed rows out of the save.
            if (importLogger.getLogCache().keySet().stream().anyMatch(row -> row >= bill.getStartIndex() && row <= bill.getEndIndex())) {
                continue;
            }
            // data maps entity ids to that entity's column values; one EntityRowData per entity
            // per bill is built, each with the bill's rownum, start and end index.
            Map<String, Object> rowdata = (Map<String, Object>) bill.getData().get("data");
            for (Map.Entry<String, Object> entityId : rowdata.entrySet()) {
                // Excluded entities are skipped before any row data exists, so they are never
                // matched, filled or saved.
                if (excludeEntityIdSet.contains(entityId.getKey())) {
                    continue;
                }
                // 获取实体数据
                Map<String, Object> entityData = (Map<String, Object>) entityId.getValue();
                // 每个实体的每一行生成一个行数据，按行号记录校验错误
                Integer rownum = Integer.valueOf(String.valueOf(bill.getData().get("rownum")));
                EntityRowData entityRowdata = new EntityRowData(rownum, bill.getStartIndex(), bill.getEndIndex());
                entityRowdata.setOptionCode(optionCode);
                // 找到 导入模板的每个实体
                Optional<ImportEntity> optEntity = entitiesList.stream().filter(e -> e.getEntityName().equals(entityId.getKey())).findFirst();
                // A data key that names no template entity aborts the whole batch: the row is
                // logged and the exception reaches importBatchData.
                if (!optEntity.isPresent()) {
                    importLogger.log(rownum, ResManager.loadKDString("模板校验失败；", "HRBatchImportPlugin_4", "hrmp-hbp-formplugin", new Object[0]));
                    throw new Exception(ResManager.loadKDString("模板校验失败；", "HRBatchImportPlugin_4", "hrmp-hbp-formplugin", new Object[0]));
                }
                ImportEntity importEntity = optEntity.get();
                entityRowdata.setEntityJson(entityData);
                entityRowdata.setNeedRelation(optEntity.get().isBaseRef());
                entityRowdata.setFkProperty(optEntity.get().getFkProperty());
                entityRowdata.setImportEntity(optEntity.get());
                // Key fields are only needed for matching stored records, so new imports skip
                // validateKeyFields.
                if (!IMPORT_NEW_TYPE.equals(optionCode)) {
                    validateKeyFields(entityRowdata, entityId.getKey(), importLogger);
                }
                // Sub entities that reference basedata get the key later used by
                // getLocalBaseDataRef.
                if (!importEntity.isMainEntity() && entityRowdata.isNeedRelation()) {
                    entityRowdata.setBasedataMapKey(getBasedataMapKey(entityRowdata));
                }
                if (!entityQueenDataMap.containsKey(entityId.getKey())) {
                    List<EntityRowData> entityRowDataList = Lists.newArrayList();
                    entityRowDataList.add(entityRowdata);
                    entityQueenDataMap.put(entityId.getKey(), entityRowDataList);
                } else {
                    entityQueenDataMap.get(entityId.getKey()).add(entityRowdata);
                }
            }
        }
    }

    private void validateKeyFields(EntityRowData entityRowdata, String entityId, ImportLogger importLogger) throws Exception {

        // 数据导入 重载该方法指定数据替换导入唯一性字段
        String keyfieldstr = keyfieldsMap.get(entityId);
        // No key-field entry for the entity throws and fails the whole batch. Each named field
        // with a null value is logged on the row and left out; the others are added to keyfields
        // in the listed order, which condictionFilter follows.
        if (StringUtils.isEmpty(keyfieldstr)) {
            throw new Exception(ResManager.loadKDString("数据导入未指定数据替换规则的唯一值", "HRBatchImportPlugin_7", "hrmp-hbp-formplugin", new Object[0]));
        }
        for (String key : keyfieldstr.split(",")) {
            entityRowdata.getEntityJson().get(key);
            if (Objects.isNull(entityRowdata.getEntityJson().get(key))) {
                importLogger.log(entityRowdata.getExcelLineIndex(), ResManager.loadKDString("数据替换唯一值字段不允许为空。", "HRBatchImportPlugin_8", "hrmp-hbp-formplugin", new Object[0]));
            } else {
                entityRowdata.getKeyfields().add(key);
            }
        }
    }

    /**
     * 获取基础资料映射Key
     *
     * @param entityRowdata
     * @return
     */
    private String getBasedataMapKey(EntityRowData entityRowdata) {
        // Builds fk property + import property + its value from the row's JSON entry for the fk
        // property; e.g. fk dept with importprop number and value D01 gives deptnumberD01, the
        // form queryBaseDataRef caches under. Returns null when the row has no entry for the fk
        // property.
        StringBuilder sb = new StringBuilder();
        sb.append(entityRowdata.getFkProperty());
        Map<String, Object> fkprop = (Map<String, Object>) entityRowdata.getEntityJson().get(entityRowdata.getFkProperty());
        if (Objects.isNull(fkprop)) {
            return null;
        }
        return sb.append(fkprop.get("importprop")).append(fkprop.get(fkprop.get("importprop"))).toString();
    }


    public final void initDynamicObjValues(String entityId, DynamicObject dynamicObject, IDataEntityProperty prop, EntityRowData importRowData, ImportLogger importLogger, Map<String, Object> propdataMap, Long pkId, boolean isEntry, String operkey) {
        // Sets one property from the row's data by property type; the first matching type wins and
        // unlisted types are left unchanged. Top-level basedata fields are only registered here
        // and set later by setRowData, while basedata inside entries is queried at once.
        Object fieldValue = getPropValues(propdataMap, prop);
        String fieldKey = prop.getName();
        // With no value in the data, only audit fields are filled: dates with the current time,
        // and creator and modifier with the current user. Creation fields already set on an overridden record are kept.
        if (Objects.isNull(fieldValue)) {
            if (prop instanceof ModifyDateProp || (prop instanceof CreateDateProp && (!IMPORT_OVERRIDE_TYPE.equals(operkey) || dynamicObject.get(fieldKey) == null))) {
                // 创建/修改时间为空时取当前时间
                dynamicObject.set(fieldKey, new Date());
            } else if (prop instanceof ModifierProp || (prop instanceof CreaterProp && (!IMPORT_OVERRIDE_TYPE.equals(operkey) || dynamicObject.get(fieldKey) == null))) {
                dynamicObject.set(fieldKey, getCurrUser(RequestContext.get().getUserId(), ((BasedataProp) prop).getBaseEntityId()));
            }
        } else if (prop instanceof EntryProp) {
            // Each JSON element is one entry row. With new every element appends an entry; with
            // override the first entry is reused, or created when there is none, so every element
            // writes into that one entry.
            JSONArray jSONArray = (JSONArray) fieldValue;
            DynamicObjectCollection entryCollcetion = dynamicObject.getDynamicObjectCollection(prop.getName());
            int size = jSONArray.size();
            for (int i = 0; i < size; i++) {
                Map<String, Object> dataMap = jSONArray.getJSONObject(i);
                DynamicObjectType entryType = null;
                DynamicObject entryItem = null;
                entryType = entryCollcetion.getDynamicObjectType();
                if (IMPORT_NEW_TYPE.equals(operkey)) {
                    entryItem = new DynamicObject(entryType);
                    entryCollcetion.add(entryItem);
                } else if (IMPORT_OVERRIDE_TYPE.equals(operkey)) {
                    //无分录时新增一条，否则覆盖第一条
                    if (entryCollcetion.size() == 0) {
                        entryItem = new DynamicObject(entryType);
                        entryCollcetion.add(entryItem);
                    } else {
                        entryItem = (DynamicObject) entryCollcetion.get(0);
                    }
                }
                for (IDataEntityProperty p : entryType.getProperties()) {
                    initDynamicObjValues(entityId, entryItem, p, importRowData, importLogger, dataMap, pkId, true, operkey);
                }
            }
        } else if (prop instanceof TextProp || prop instanceof LargeTextProp || prop instanceof VarcharProp || prop instanceof MuliLangTextProp || prop instanceof ComboProp) {
            dynamicObject.set(fieldKey, fieldValue);
        } else if (prop instanceof DecimalProp) {
            // Decimals go through their string form, so a non-numeric value throws
            // NumberFormatException, which fails the batch in importBatchData.
            dynamicObject.set(fieldKey, new BigDecimal(String.valueOf(fieldValue)));
        } else if (prop instanceof DateProp) {
            // Date and date-time fields both use HRDateTimeUtils.parseDate; a ParseException is
            // logged on the row instead of failing the batch.
            parsePropData(fieldKey, fieldValue, dynamicObject, importLogger, importRowData.getExcelLineIndex());
        } else if (prop instanceof DateTimeProp) {
            parseTimePropData(fieldKey, fieldValue, dynamicObject, importLogger, importRowData.getExcelLineIndex());
        } else if (prop instanceof BooleanProp) {
            dynamicObject.set(fieldKey, fieldValue);
        } else if (prop instanceof BasedataProp) {
            if (isEntry) {
                JSONObject basedata = (JSONObject) propdataMap.get(fieldKey);
                initEntryBasedataPropData(entityId, fieldKey, prop, importRowData, dynamicObject, basedata, importLogger);
            } else {
                parseBasedataPropData(entityId, fieldKey, prop, importRowData);
            }
        }
    }

    /**
     * @param dataMap 根据字段名称，获取excel数据包值，对基础数据进行处理。
     * @param dp
     */
    private Object getPropValues(Map<String, Object> dataMap, IDataEntityProperty dp) {
        // For a basedata field the row holds a JSON object whose importprop names the key used;
        // the value under that key is returned, so the field counts as empty when the object is
        // missing or holds no value for its import property.
        Object val = null;
        if (dp instanceof BasedataProp) {
            JSONObject basedata = (JSONObject) dataMap.get(dp.getName());
            if (Objects.isNull(basedata)) {
                return null;
            }
            val = basedata.getString(basedata.getString("importprop"));
        } else {
            val = dataMap.get(dp.getName());
        }
        return val;
    }

    private Object getCurrUser(String userId, String basedataEntityId) {
        // Loads the user from the creator or modifier field's basedata entity on first use and
        // keeps it in currUser, so later calls return the same record even for another basedata
        // entity.
        if (currUser == null) {
            DynamicObject[] dyobjs = null;
            QFilter qFilter = new QFilter("id", "=", userId);
            Set<String> selectProps = getbasedataProps(basedataEntityId);
            dyobjs = BusinessDataServiceHelper.load(basedataEntityId, String.join(",", selectProps), new QFilter[]{qFilter});
            if (dyobjs == null) {
                return null;
            }
            currUser = dyobjs[0];
        }
        return currUser;
    }

    private Set<String> getbasedataProps(String basedataid) {
        // Uses the configured property set for the basedata entity when it is non-empty; otherwise
        // builds a new default set.
        Set<String> entitySelectPropesValue = entitySelectPropes.get(basedataid);
        if (!CollectionUtils.isEmpty(entitySelectPropesValue)) {
            return entitySelectPropesValue;
        }
        Set<String> defSelectProps = Sets.newHashSet("id,name,number,status,enable".split(","));
        return defSelectProps;
    }


    /**
     * 日期属性赋值
     *
     * @param fieldKey   字段名称
     * @param fieldValue 字段值
     * @param dyobj      实体动态对象
     */
    private void parsePropData(String fieldKey, Object fieldValue, DynamicObject dyobj, ImportLogger importLogger, Integer rowNum) {
        try {
            dyobj.set(fieldKey, HRDateTimeUtils.parseDate(String.valueOf(fieldValue)));
        } catch (ParseException e) {
            log.error("日期转换错误,", e);
            String msg = String.format(ResManager.loadKDString("日期转换错误，无效值为：%s", "HRBatchImportPlugin_3", "hrmp-hbp-formplugin", new Object[0]), fieldValue);
            importLogger.log(rowNum, msg);
        }
    }

    private void parseTimePropData(String fieldKey, Object fieldValue, DynamicObject dyobj, ImportLogger importLogger, Integer rowNum) {
        try {
            dyobj.set(fieldKey, HRDateTimeUtils.parseDate(String.valueOf(fieldValue)));
        } catch (ParseException e) {
            log.error("日期转换错误,", e);
            String msg = String.format(ResManager.loadKDString("日期转换错误，无效值为：%s", "HRBatchImportPlugin_3", "hrmp-hbp-formplugin", new Object[0]), fieldValue);
            importLogger.log(rowNum, msg);
        }
    }

    /**
     * 分录基础资料字段动态对象关联属性赋值 单选
     * 检测基础资料字段查询结果不存在或存在多个值的问题。
     *
     * @param fieldKey，excel获取索引字段
     * @param dynamicObject
     * @param prop
     */
    private void initEntryBasedataPropData(String entityId, String fieldKey, IDataEntityProperty prop, EntityRowData importRowData, DynamicObject dynamicObject, JSONObject basedata, ImportLogger importLogger) {
        // Runs one equality query per entry value, bypassing the batch cache. Unless logErrorMsg
        // returns true, no result and more than one result are each logged on the row; the field
        // gets the first result whenever there is one, even when several matched.
        String key = basedata.getString("importprop");
        String val = basedata.getString(key);
        QFilter qFilter = new QFilter(key, "=", val);
        String basedataEntityId = ((BasedataProp) prop).getBaseEntityId();
        Set<String> selectProps = getbasedataProps(basedataEntityId);
        DynamicObject[] dyobjs = null;
        dyobjs = BusinessDataServiceHelper.load(basedataEntityId, String.join(",", selectProps), new QFilter[]{qFilter});
        if (!logErrorMsg(Lists.newArrayList(dyobjs), entityId, importLogger, fieldKey, val, key, importRowData.getExcelLineIndex())) {
            String msg = String.format(ResManager.loadKDString("查询结果不存在:%s", "HRBatchImportPlugin_1", "hrmp-hbp-formplugin", new Object[0]), fieldKey);
            if (dyobjs == null || dyobjs.length == 0) {
                importLogger.log(importRowData.getExcelLineIndex(), msg);
            }

            if (dyobjs != null && dyobjs.length > 1) {
                // 查询结果{%s}存在多个值:。
                String msgField = String.format(ResManager.loadKDString("查询结果存在多个值:%s", "HRBatchImportPlugin_2", "hrmp-hbp-formplugin", new Object[0]), fieldKey);
                importLogger.log(importRowData.getExcelLineIndex(), msgField);
            }

        }
        if (dyobjs != null) {
            if (dyobjs.length > 0) {
                dynamicObject.set(fieldKey, dyobjs[0]);
            }
        }
    }


    /**
     * 实体基础资料表单级动态对象关联属性赋值 单选
     *
     * @param fieldKey，excel获取索引字段
     * @param dp
     */
    private void parseBasedataPropData(String entityId, String fieldKey, IDataEntityProperty dp, EntityRowData importRowData) {
        List<Map<String, JSONObject>> baseList = basedataRefKeyValuesMap.get(entityId);
        // Registers a deferred lookup: the field's basedata entity id goes to basedataRefFkMap,
        // the row's JSON gets its Excel row under "row", and the row gains a BaseDataElement keyed
        // by field id + import property + value, which setRowData resolves from the cache.
        Map<String, String> entityBaseData = basedataRefFkMap.get(entityId);
        StringBuilder basedataKey = new StringBuilder();
        basedataKey.append(fieldKey);
        if (Objects.isNull(entityBaseData)) {
            entityBaseData = Maps.newHashMap();
            basedataRefFkMap.put(entityId, entityBaseData);
        }
        if (Objects.isNull(baseList)) {
            baseList = Lists.newArrayList();
            basedataRefKeyValuesMap.put(entityId, baseList);
        }
        String basedataEntityId = ((BasedataProp) dp).getBaseEntityId();
        if (!entityBaseData.containsKey(fieldKey)) {
            entityBaseData.put(fieldKey, basedataEntityId);
        }
        JSONObject basedata = (JSONObject) importRowData.getEntityJson().get(fieldKey);
        String val = basedata.getString(basedata.getString("importprop"));
        basedata.put("row", importRowData.getExcelLineIndex());
        basedataKey.append(basedata.getString("importprop"));
        basedataKey.append(val);

        Map<String, JSONObject> keyMap = Maps.newHashMap();
        keyMap.put(fieldKey, basedata);

        BaseDataElement element = new BaseDataElement();
        element.setFiledName(fieldKey);
        element.setEntityId(entityId);
        element.setMapKey(basedataKey.toString());
        element.setValue(val);
        element.setKey(basedata.getString("importprop"));
        importRowData.getBasedataList().add(element);
        checkRepetElement(baseList, fieldKey, val, keyMap);
    }

    private void checkRepetElement(List<Map<String, JSONObject>> baseList, String fieldKey, String val, Map<String, JSONObject> basedata) {
        // Counts earlier lookups for the same field with the same import-property value, and only
        // a first occurrence is added; e.g. ten rows all with dept D01 add one lookup, so
        // queryBaseDataRef runs one query for them.
        int size = (int) baseList.stream().filter(e -> e.containsKey(fieldKey)).filter(e -> {
            JSONObject jsonObject = e.get(fieldKey);
            String otherVal = jsonObject.getString(jsonObject.getString("importprop"));
            return val.equals(otherVal);
        }).count();
        if (size == 0) {
            baseList.add(basedata);
        }
    }

    protected void resolveExcel() {
        // Falls back to the inherited ctx when conf was not set, then runs init before resolve,
        // since reading needs the entitiesList that init builds.
        if (conf == null) {
            conf = ctx;
        }
        init();
        resolve();
    }

    protected void importData() throws Throwable {
        // Imports with conf, which resolveExcel must already have set.
        importData(this.conf);
    }
}
