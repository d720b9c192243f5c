/*
 * Streams the rows of one import sheet, groups consecutive rows into bills and hands each bill to
 * the import context's queue. handleRow dispatches by row number: row 0 names the target entity
 * and resets per-sheet state, row 2 gives the column names, row 3 builds the column mapping, and
 * every later row goes through buildImportBillData. Rows pile up in rowJson until a row that does
 * not continue the previous one arrives; that flushes the pending bill through constructBillData
 * and addBillData. endDocument flushes the last bill and reports the sheet as resolved. Sheets
 * whose name contains "DDM_" are skipped in both paths.
 */
package kd.hr.hbp.formplugin.web.imp;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.exception.KDBizException;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.form.plugin.impt.ImportContext;
import kd.bos.impt.ExcelReader;
import kd.bos.impt.SheetHandler;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.hr.hbp.common.util.HRMultiEntityImptUtil;
import kd.hr.hbp.formplugin.web.multisheet.helper.MultiSheetHelper;

import org.apache.commons.lang3.StringUtils;
import org.xml.sax.SAXException;

public class BatchImportSheetHandler extends SheetHandler {
    private static final Log LOG = LogFactory.getLog(ExcelReader.class);
    private static final String HRMP_HBP_FORMPLUGIN = "hrmp-hbp-formplugin";
    /**
     * End row index at the last progress report; 0 means none has been sent yet, so the first
     * queued bill always reports progress.
     */
    int lastStartRowNum = 0;
    /**
     * Key 0 holds main-entity fields, an entry id holds that entry's fields, and -1 holds the
     * entry entity type id. It collects the fields of every row of a bill and is emptied after each flush.
     */
    private Map<Long, Set<String>> setNullFields = new HashMap<Long, Set<String>>();

    private ImportContext importContext;
    private String url;
    private LinkedBlockingQueue<ImportBillData> dataQueue;
    private Map<Integer, String> nameRow;
    /**
     * Filled at row 3 of each sheet and read only through its first element; it is created or
     * cleared at row 0, so row 0 must be handled before row 3.
     */
    private List<ImportEntityMapping> importEntityMapping;
    private List<ImportEntity> importEntity;
    private ImportLogger importLogger;
    /**
     * Entity id of the sheet being read; preEntityId is the key the pending bill is wrapped under
     * when it is flushed.
     */
    private String currEntityId = "";
    private String preEntityId = "";
    /**
     * Template code read from cell 0 of row 0; isSetNullEffective looks the template up by it.
     */
    private String tempCode = "";
    /**
     * Set from the first row 0 this handler reads and kept for later sheets; it is written into
     * every bill as tempCode.
     */
    private String multiTempCode = "";
    private Map<String, ImportLogger> importLoggerMap = Maps.newHashMap();

    /**
     * Last row handled by buildImportBillData; the next row is compared with it to decide whether
     * it continues the same bill.
     */
    private ParsedRow currentRow;
    /**
     * Fields of the bill being built; a non-empty value means a bill is pending and still has to
     * be flushed.
     */
    private JSONObject rowJson = new JSONObject();
    private int startRowNum = 0;
    /**
     * Set to the bill's first row together with startRowNum; with a batch entry size of 100 and a
     * bill starting at row 4, entry row 104 is rejected because 104 - 4 = 100.
     */
    private int startEntryRowNum = 0;
    /**
     * Sequence number given to each bill, counted across every sheet this handler reads.
     */
    private int dataIndex = 0;
    private boolean isSetNullEffective = false;

    /**
     * Rows with no data seen so far in this sheet, header rows included; subtracted from row
     * numbers in progress reports and reset at endDocument.
     */
    private int completeEmptyRowNum = 0;

    public ParsedRow getCurrentRow() {
        return currentRow;
    }

    public void setCurrentRow(ParsedRow currentRow) {
        this.currentRow = currentRow;
    }

    /**
     * Uses the given queue directly and sets no logger, unlike the other constructors, which take
     * both queue and logger from the context by url.
     */
    public BatchImportSheetHandler(ImportContext importContext, String url, LinkedBlockingQueue<ImportBillData> dataQueue) {
        this.importContext = importContext;
        this.url = url;
        this.dataQueue = dataQueue;
    }

    public BatchImportSheetHandler(List<ImportEntity> importEntity, ImportContext importContext, String url) {
        this.importContext = importContext;
        this.url = url;
        this.importEntity = importEntity;
        this.dataQueue = this.importContext.getDataQueue(this.url);
        this.importLogger = this.importContext.getLogger(this.url);
    }

    public BatchImportSheetHandler(ImportContext importContext, String url, Map<String, ImportLogger> importLoggerMap) {
        this.importContext = importContext;
        this.url = url;
        this.dataQueue = this.importContext.getDataQueue(this.url);
        this.importLogger = this.importContext.getLogger(this.url);
        this.importLoggerMap = importLoggerMap;
    }

    public BatchImportSheetHandler(ImportContext importContext, String url) {
        this.importContext = importContext;
        this.url = url;
        this.dataQueue = this.importContext.getDataQueue(this.url);
        this.importLogger = this.importContext.getLogger(this.url);
    }

    public void handleRow(ParsedRow row) {
        if (row.getSheetName().contains("DDM_")) {
            return;
        }
        final int currRowNum = row.getRowNum();
        if (row.getData().isEmpty()) {
            this.completeEmptyRowNum++;
        }
        // Rows above 3 are data; row 3 becomes the column mapping using the name row kept from row
        // 2, so rows 0, 2 and 3 must arrive before any data row. Row 1 is ignored.
        if (currRowNum > 3) {
            this.buildImportBillData(row);
        } else if (currRowNum == 3) {
            MainEntityType entityType = MetadataServiceHelper.getDataEntityType(importEntity.get(0).getEntityName());
            importEntityMapping.add(ImportEntityMapping.create(entityType, nameRow, row.getData()));

        } else if (currRowNum == 2) {
            nameRow = row.getData();
        } else if (currRowNum == 0) {
            LOG.info("BatchImportSheetHandler--begin to handleRow,sheetName:{},currRowNum:{},completeEmptyRowNum:{}",
                    row.getSheetName(), currRowNum, completeEmptyRowNum);
            // The sheet logger gets its indexes before initMultiImportParams runs; the per-entity
            // logger gets the same values inside it.
            importLogger.setRowIndex(currRowNum - completeEmptyRowNum);
            importLogger.setLastRowIndex(getRowCount() - completeEmptyRowNum);
            initMultiImportParams(row, (int) currRowNum);
            if (row.isEmpty()) {
                LOG.error("row...number...0...data is null...continue,logId: {}", importContext.getLogId());
                return;
            }
        }


    }

    /**
     * 构建导入对象
     *
     * @param row
     */
    private void buildImportBillData(ParsedRow row) {
        try {
            final int currRowNum = (int) row.getRowNum();
            final ImportEntityMapping importEntityMappingTemp = importEntityMapping.get(0);
            // A row that does not continue currentRow starts a new bill and flushes the pending
            // one; continuation rows are checked against the entry limit, and a rejected row is
            // logged but still becomes currentRow through the finally block.
            if (!importEntityMappingTemp.isEntryRow(currentRow, row)) {
                addNewBillData(row);
            } else if (row.getRowNum() - startEntryRowNum >= importContext.getBatchEntryRowSize()) {
                String overSizeErr = String.format(ResManager.loadKDString("分录行数超过最大限制：%s。", "BatchImportSheetHandler_3", HRMP_HBP_FORMPLUGIN, new Object[0]),
                        importContext.getBatchEntryRowSize());
                this.importLogger.log(currRowNum, overSizeErr);
                this.importLoggerMap.get(currEntityId).log(currRowNum, overSizeErr);
                return;
            }
            // Must run before push: it replaces "NULL" cells in the same map with null, so push
            // reads them as empty.
            this.fillBlankValues(importEntityMappingTemp, row.getData());
            // push writes the row into rowJson and returns messages for cells it could not take;
            // they go to the sheet logger and to the logger of the current entity.
            List<String> errMsg = importEntityMappingTemp.push(row.getData(), this.rowJson);
            if (!errMsg.isEmpty()) {
                String errMsgTemp = String.join("; ", errMsg);
                this.importLogger.log(currRowNum, errMsgTemp);
                this.importLoggerMap.get(currEntityId).log(currRowNum, errMsgTemp);
            }
        } finally {
            // Set even when the row is rejected or push throws, so the next row is always compared
            // with the last one seen.
            this.currentRow = row;
        }
    }

    /**
     * 处理值为"NULL"的置空单元格
     *
     * @param mapping
     * @param rowData
     */
    private void fillBlankValues(ImportEntityMapping mapping, Map<Integer, String> rowData) {
        if (Objects.isNull(rowData) || rowData.size() == 0) {
            return;
        }
        // Runs only when the template lookup in isSetNullEffective turned set-null on.
        if (!isSetNullEffective) {
            return;
        }
        Set<String> mainSetNullField;
        Set<String> entrySetNullField;
        // Maps each column index, including each extra index of a multi-language column, to its
        // main field key.
        Map<Integer, String> mainFieldIndex = new HashMap<>(16);
        mapping.getCols().entrySet().forEach(col -> {
            mainFieldIndex.put(col.getValue().getIndex(), col.getKey());
            handMultiLangField(mainFieldIndex, col);
        });
        Map<Integer, String> entryFieldIndex = new HashMap<>(16);
        Long entryId = 0L;
        int entryIdIndex = -1;
        if (mapping.getEntries().size() > 0) {
            // Only the first entry mapping is used; its columns are mapped only if it has an
            // "<entity type id>.id" column, whose index locates the row's entry id.
            Optional<ImportEntityMapping> entryMapping = mapping.getEntries().entrySet().stream()
                    .map(Map.Entry::getValue).findFirst();
            if (entryMapping.isPresent() && entryMapping.get().getCols() != null) {
                ImportEntityMapping importEntityMapping = entryMapping.get();
                final ImportEntityMapping.ColInfo entryIdColInfo = importEntityMapping.getCols()
                        .get(importEntityMapping.getEntityTypeId() + "." + "id");
                if (entryIdColInfo != null) {
                    entryIdIndex = entryIdColInfo.getIndex();
                    importEntityMapping.getCols().entrySet().forEach(col -> {
                        entryFieldIndex.put(col.getValue().getIndex(), col.getKey());
                        handMultiLangField(entryFieldIndex, col);
                    });
                }
                // Records the entry entity type under key -1, replacing any earlier set.
                setNullFields.put(-1L, new HashSet<String>() {
                    private static final long serialVersionUID = -6069433966951898960L;

                    {
                        add(importEntityMapping.getEntityTypeId());
                    }
                });
            }
        }
        mainSetNullField = new HashSet<String>();
        entrySetNullField = new HashSet<String>();
        // Example: with main column 5 = name, entry id column 7 and row {5:"NULL", 7:"123"}, name
        // is added under key 0 and cell 5 becomes null; an entry "NULL" cell would go under key
        // 123. A column index found in both maps counts as main.
        for (Map.Entry<Integer, String> map : rowData.entrySet()) {
            //当前单元格值为"NULL"，此列属于主实体需要清空列
            if ("NULL".equals(map.getValue()) && mainFieldIndex.containsKey(map.getKey())) {
                mainSetNullField.add(mainFieldIndex.get(map.getKey()));
                map.setValue(null);
            } else if ("NULL".equals(map.getValue()) && entryFieldIndex.containsKey(map.getKey())) {
                entrySetNullField.add(entryFieldIndex.get(map.getKey()));
                map.setValue(null);
            } else if (map.getKey() == entryIdIndex) {
                // Parsed from the raw cell text with Long.valueOf, so a non-numeric id throws
                // NumberFormatException.
                entryId = Long.valueOf(map.getValue());
            }
        }
        if (mainSetNullField.size() > 0) {
            setNullFields.computeIfAbsent(0L, k -> new HashSet<>()).addAll(mainSetNullField);
        }
        if (entrySetNullField.size() > 0) {
            // When the row has no id cell, entryId stays 0 and these fields share the key used for
            // main fields.
            setNullFields.computeIfAbsent(entryId, k -> new HashSet<>()).addAll(entrySetNullField);
        }
    }

    /**
     * 多语字段单独处理
     *
     * @param mainFieldIndex
     * @param col
     */
    private void handMultiLangField(Map<Integer, String> mainFieldIndex, Map.Entry<String, ImportEntityMapping.ColInfo> col) {
        // Each flex column index of a multi-language field points to the same field key as its
        // main column.
        col.getValue().getFlexColIndex().keySet().forEach(colIndex -> {
            String s = mainFieldIndex.put(colIndex, col.getKey());
        });
    }

    /**
     * Reads cell 0 of row 0; getEntityId parts 1, 2 and 3 give currEntityId, tempCode and
     * multiTempCode, and part 0 is matched against the workbook's sheet names.
     */
    private void initMultiImportParams(ParsedRow row, int currRowNum) {
        if (StringUtils.isNotBlank(currEntityId)) {
            preEntityId = currEntityId;
        }
        final String entityName = row.get(0);
        try {
            ImportHelper.multiSheetInitLog(importLoggerMap, entityName);
            currEntityId = HRMultiEntityImptUtil.getEntityId(entityName, 1);
            tempCode = HRMultiEntityImptUtil.getEntityId(entityName, 2);
            if (StringUtils.isEmpty(multiTempCode)) {
                multiTempCode = HRMultiEntityImptUtil.getEntityId(entityName, 3);
            }
            if (importEntity == null) {
                importEntity = Lists.newArrayListWithExpectedSize(16);
            }
            if (importEntityMapping == null) {
                importEntityMapping = Lists.newArrayListWithExpectedSize(16);
            }
            importEntity.clear();
            importEntityMapping.clear();
            // Called after tempCode is set, since the template lookup uses it.
            isSetNullEffective = isSetNullEffective();
            final Set<String> sheetNames = this.getSheetNames();
            // Adds one main ImportEntity, named by part 1, for each sheet name contained in part
            // 0; handleRow reads only the first.
            sheetNames.forEach(name -> {
                String sheetName = HRMultiEntityImptUtil.getEntityId(entityName, 0);
                if (sheetName.contains(name)) {
                    ImportEntity importEntityTemp = new ImportEntity();
                    importEntityTemp.setEntityName(HRMultiEntityImptUtil.getEntityId(entityName, 1));
                    importEntityTemp.setMainEntity(true);
                    importEntity.add(importEntityTemp);
                }
            });
        } catch (RuntimeException e) {
            throw new KDBizException(String.format(ResManager.loadKDString("导入失败，数据模板与单据不匹配，数据：%s。", "BatchImportSheetHandler_0", HRMP_HBP_FORMPLUGIN, new Object[0]),
                    StringUtils.isBlank(entityName) ? row.getSheetName() : entityName));
        }

        // Reads the logger for currEntityId from importLoggerMap, so an entry for that id must
        // exist by now.
        importLoggerMap.get(currEntityId).setRowIndex(currRowNum - completeEmptyRowNum);
        importLoggerMap.get(currEntityId).setLastRowIndex(getRowCount() - completeEmptyRowNum);
    }


    /**
     * 把数据拼接成BillData
     *
     * @return
     */
    private boolean addNewBillData(final ParsedRow row) {
        int currRowNum = (int) row.getRowNum();
        // Nothing is flushed while rowJson is still empty; otherwise the pending bill ends on the
        // row before this one, and its set-null fields are cleared after queuing.
        if (rowJson.size() != 0) {
            preEntityId = currEntityId;
            ImportBillData billData = constructBillData(currRowNum);
            addBillData(billData, false);
            setNullFields.clear();
        }
        rowJson = new JSONObject();
        startRowNum = currRowNum;
        startEntryRowNum = currRowNum;
        // Always returns true.
        return true;
    }

    /**
     * 构建BillData对象
     *
     * @param currRowNum
     * @return
     */
    private ImportBillData constructBillData(int currRowNum) {
        dataIndex++;
        // currentRow is still the previous row here, so the bill keeps the sheet name of its own
        // rows, falling back to getSheetName when blank.
        String preSheetName = currentRow.getSheetName();
        JSONObject rowEntity = new JSONObject();
        rowEntity.put(preEntityId, rowJson);
        JSONObject rowObj = new JSONObject();
        rowObj.put("data", rowEntity);
        rowObj.put("rownum", startRowNum);
        rowObj.put("sheetName", StringUtils.isNotBlank(preSheetName) ? preSheetName : getSheetName());
        rowObj.put("tempCode", multiTempCode);
        // Entries keyed 0, an entry id or -1, as gathered by fillBlankValues.
        rowObj.put("setNullFields", JSONObject.toJSON(this.setNullFields));
        // The bill spans startRowNum to currRowNum - 1: a bill starting at row 4 and flushed when
        // row 7 arrives covers rows 4 to 6.
        ImportBillData billData =
                new ImportBillData(rowObj, startRowNum, currRowNum - 1, new kd.bos.form.plugin.impt.ImportEntityMapping());
        billData.setDataIndex(dataIndex);
        billData.setStartRowIndex(startRowNum);
        return billData;
    }

    /**
     * 把BillData 添加到队列里
     *
     * @param billData
     * @param isSheetEnd
     */
    private void addBillData(final ImportBillData billData, boolean isSheetEnd) {
        try {
            // 最多等待30分钟
            if (!dataQueue.offer(billData, 30, TimeUnit.MINUTES)) {
                // A queue that stays full for the whole wait counts as a failure.
                throw new KDBizException(ResManager.loadKDString("导入数据的缓存池异常。", "BatchImportSheetHandler_1", HRMP_HBP_FORMPLUGIN,
                        new Object[0]));
            }
        } catch (KDBizException | InterruptedException e) {
            LOG.error("Analysis Thread Exception.", e);
            throw new KDBizException(ResManager.loadKDString("解析线程异常。", "BatchImportSheetHandler_2", HRMP_HBP_FORMPLUGIN,
                    new Object[0]));
        } finally {
            // The total counts the bill even when queuing failed.
            ImportLogger logger = importContext.getLogger(url);
            logger.setTotal(logger.getTotal() + 1);
        }

        // Progress goes out for the first bill, then once the end row has moved 500 or more past
        // the last report (last at 10, next when a bill ends at 510 or later), and always at sheet
        // end.
        if (lastStartRowNum == 0 || billData.getEndIndex() - lastStartRowNum >= 500 || isSheetEnd) {
            ImportLogger logger = importContext.getLogger(url);
            logger.setRowIndex(billData.getEndIndex() - completeEmptyRowNum);
            logger.setLastRowIndex(billData.getEndIndex() + 1 - completeEmptyRowNum);
            importContext.feedbackProgress(0, logger, null);
            lastStartRowNum = billData.getEndIndex();
        }
    }

    /**
     * 判断是否启用置空
     *
     * @return
     */
    private boolean isSetNullEffective() {
        // Set-null applies only when the importtype option is not "new" and a template numbered
        // tempCode exists with enablesetnull set; in every other case the result is false.
        if (!"new".equals(importContext.getOption().get("importtype"))) {
            QFilter qFilter = new QFilter("number", "=", tempCode);
            DynamicObject dynamicObject = QueryServiceHelper.queryOne("bos_importtemplate",
                    "enablesetnull", new QFilter[]{qFilter});
            if (Objects.nonNull(dynamicObject)) {
                return dynamicObject.getBoolean("enablesetnull");
            }
        }
        return false;
    }

    @Override
    public void endDocument() throws SAXException {
        LOG.info("BatchImportSheetHandler--endDocument row size:{},currEntityNumber:{}", rowJson.size(), currEntityId);
        // Flushes the pending bill; passing currRowNum + 1 makes its end index the last row read.
        if (Objects.nonNull(currentRow) && rowJson.size() != 0) {
            preEntityId = currEntityId;
            //return last bill
            int currRowNum = (int) currentRow.getRowNum();
            ImportBillData lastBillData = constructBillData(currRowNum + 1);
            addBillData(lastBillData, true);
            setNullFields.clear();
            // Cleared so the next sheet starts with no pending bill.
            rowJson = new JSONObject();
        }
        // handSheetNames decides from all sheet names and this one whether reading stops after
        // this sheet.
        boolean isEndFlag = MultiSheetHelper.handSheetNames(getSheetNames(), getSheetName());
        this.setInterrupt(isEndFlag);
        // No completion is reported for DDM_ sheets or when no data row has been handled yet.
        if (Objects.isNull(currentRow) || Objects.isNull(getSheetName()) || getSheetName().contains("DDM_")) {
            return;
        }
        //导入模板末尾，给出已经解析完的提示
        int currRowNum = (int) currentRow.getRowNum();
        importContext.setResolveComplete(this.url);
        ImportLogger logger = importContext.getLogger(url);
        logger.setRowIndex(currRowNum - completeEmptyRowNum);
        logger.setLastRowIndex(currRowNum + 1 - completeEmptyRowNum);
        importContext.feedbackProgress(0, logger, null);
        LOG.info("BatchImportSheetHandler-endDocument() LogId:{},currRowNum:{},sheetName:{},completeEmptyRowNum:{}",
                importContext.getLogId(), currRowNum, getSheetName(), completeEmptyRowNum);
        // Reset so the next sheet counts its own empty rows.
        completeEmptyRowNum = 0;
    }
}
