/*
 * Parses an import spreadsheet row by row and turns data rows into JSON bills placed on a blocking
 * queue. A non-empty row 0 must hold the entity name as 'text # entityName' and is checked against
 * the configured entity type. Row 2 holds field names, from which one ImportEntityMapping per
 * entry of entitiesList is built. Rows after 2 are mapped through those mappings and enqueued, and
 * row 1 is ignored. The config's logger for this url records row indexes, errors and failure
 * counts. Progress is reported about every 500 rows, and endDocument marks the url complete.
 */
package kd.hr.hbp.formplugin.web.imp;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.QueryEntityType;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.exception.KDBizException;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.form.plugin.impt.ImportConfig;
import kd.bos.impt.ExcelReader;
import kd.bos.impt.SheetHandler;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.MetadataServiceHelper;

import org.xml.sax.SAXException;

/**
 * 引入模板解析类
 */
public class ImportSheetHandler extends SheetHandler {
    private static final Log LOG = LogFactory.getLog(ExcelReader.class);
    private static final String HRMP_HBP_FORMPLUGIN = "hrmp-hbp-formplugin";
    private ImportConfig conf;
    private String url;
    /**
     * Receives every ImportBillData this handler produces; addBillData waits up to 30 minutes for
     * space.
     */
    private LinkedBlockingQueue<ImportBillData> dataQueue;
    /**
     * Column index to field name, read from row 2 and handed to each ImportEntityMapping.
     */
    private Map<Integer, String> nameRow;
    // 终端系统字段映射
    private List<ImportEntityMapping> entityMappings = Lists.newArrayList();
    private List<ImportEntity> entitiesList;
    /**
     * Used as the start index of enqueued bills; set to the current row at the end of each mapping
     * pass in setEntityMappings.
     */
    private int startRowNum = 0;
    /**
     * End index of the bill at the last progress report; 0 means no report yet, which forces the
     * next one.
     */
    int lastStartRowNum = 0;
    /**
     * Set when a mapping reports errors for the row; cleared once that entity is counted as failed
     * or stored, or when an empty entity ends the pass.
     */
    private boolean errorData = false;
    /**
     * Nothing is ever put into this object here, so the bill enqueued before a template mismatch
     * carries an empty JSON object.
     */
    private JSONObject data = new JSONObject();

    private ParsedRow currentRow;

    public ParsedRow getCurrentRow() {
        return this.currentRow;
    }

    public void setCurrentRow(ParsedRow currentRow) {
        this.currentRow = currentRow;
    }

    public ImportSheetHandler(final ImportConfig conf, final String path,
                              LinkedBlockingQueue<ImportBillData> linkedBlockingQueue) {
        this.conf = conf;
        this.url = path;
        this.dataQueue = linkedBlockingQueue;
    }

    /**
     * Needs the entity list for row 2 and takes its queue from the config by this path, so the
     * config must already hold a queue for it.
     */
    public ImportSheetHandler(List<ImportEntity> entities, final ImportConfig conf,
                              final String path) {
        this.conf = conf;
        this.url = path;
        this.entitiesList = entities;
        this.dataQueue = this.conf.getDataQueues().get(url);
    }

    @Override
    public void handleRow(ParsedRow row) {
        // Kept so endDocument can tell whether any row was read and which row came last.
        this.currentRow = row;
        int currRowNum = row.getRowNum();
        // Every row, header rows included, updates the logger's current row index so logged errors
        // and progress refer to it.
        conf.getUrlLoggers().get(this.url).setRowIndex(currRowNum);
        // 这里不处理具体每一行内的业务，只会把业务分发到下级流程。
        if (currRowNum > 2) {
            JSONObject rowEntity = new JSONObject();
            setEntityMappings(row, currRowNum, rowEntity);
            // A row whose mappings produced nothing, such as an empty row or one whose only entity
            // failed, enqueues no bill.
            if (rowEntity.size() > 0) {
                JSONObject rowObj = new JSONObject();
                rowObj.put("data", rowEntity);
                // The bill wraps the entities as {"data": {entityTypeId: fields}}, with the row
                // number minus one as its end index.
                addBillData(new ImportBillData(rowObj, startRowNum, currRowNum - 1));
            }
        } else if(currRowNum == 2){
            // 解析字段名
            nameRow = row.getData();
            // One mapping per entity, in list order; setEntityMappings walks them in this same
            // order.
            entitiesList.stream().forEach(importEntity -> {
                MainEntityType entityType1 = MetadataServiceHelper.getDataEntityType(importEntity.getEntityName());
                this.entityMappings.add(ImportEntityMapping.create(entityType1, nameRow));
            });
        }
        else if(currRowNum == 0) {
            // The sheet's row count becomes the logger's last row index, the divisor
            // MultiImportHelper uses for progress percentages.
            conf.getUrlLoggers().get(this.url).setLastRowIndex(getRowCount());
            if (row.isEmpty()) {
                LOG.error(conf.getPageId() + "...data is null...Continue");
                return;
            }
            String entityName = row.get(0);
            MainEntityType entityType = conf.getEntityType();
            validateRntityType(currRowNum, entityName, entityType);
        }
    }

    /**
     * Splits the name on ' # ' and compares the second part, ignoring case, with the main entity
     * name for a query entity type or with the configured type's name otherwise; for 'Staff #
     * abc', 'abc' is compared. On a mismatch, or a name without ' # ', it enqueues a bill with the
     * empty data object, marks the url complete and throws out of handleRow.
     */
    private void validateRntityType(int currRowNum, String entityName, MainEntityType entityType) {
        String msg =
                String.format(ResManager.loadKDString("导入失败，数据模板与单据不匹配，数据：%s。", "ImportSheetHandler_0",
                        HRMP_HBP_FORMPLUGIN, new Object[0]), entityName);
        if (entityType instanceof QueryEntityType) {// 如果实体有子实体

            // checkValiditeName is tested first, so split(...)[1] runs only when ' # ' is present
            // and index 1 exists.
            QueryEntityType queryEntityType = (QueryEntityType) entityType;
            // 如果导入读取到的第一列内容为空或者不包括# 或者主实体名称与读取到的实体名称不相同时，则给出提示
            if (checkValiditeName(entityName)
                    || !queryEntityType.getMainEntityType().getName()
                    .equalsIgnoreCase(entityName.split(" # ", -1)[1])) {
                addBillData(new ImportBillData(data, startRowNum, currRowNum));
                conf.setComplete(url);
                throw new KDBizException(msg);
            }
        } else {
            if (checkValiditeName(entityName) || !conf.getEntityType().getName()
                    .equalsIgnoreCase(entityName.split(" # ", -1)[1])) {
                addBillData(new ImportBillData(data, startRowNum, currRowNum));
                conf.setComplete(url);
                throw new KDBizException(msg);
            }
        }
    }

    /**
     * For each mapping, copies the row's values into a fresh JSON object and logs any mapping
     * errors on this row. It then either counts the entity as failed, or fills blank columns, tags
     * it with rownum and stores it in rowEntity under the mapping's entity type id. The first
     * mapping whose entity is empty in this row ends the pass, so later mappings are skipped for
     * that row.
     */
    private void setEntityMappings(ParsedRow row, int currRowNum, JSONObject rowEntity) {
        for (ImportEntityMapping importEntityMapping : entityMappings) {
            JSONObject entityData = new JSONObject();
            List<String> errMsg = importEntityMapping.push(row.getData(), entityData);// 映射值
            if (!errMsg.isEmpty()) {
                if (errorData) {
                    errorData = true;
                }
                errorData = true;
                // 记录错误信息
                conf.getUrlLoggers().get(this.url).log(currRowNum, String.join("; ", errMsg));
            }
            // 实体数据为空时停止处理
            if (importEntityMapping.isEntityEmpty(row.getData())) {
                errorData = false;
                break;
            }
            if (entityData != null) {
                // While errors are flagged the entity is not stored, and one fail tick is counted
                // per failing mapping.
                if (errorData) {
                    //导入的失败的条数
                    conf.getUrlLoggers().get(this.url).fail().tick();
                } else {
                    initBlankValues(importEntityMapping, entityData);
                    entityData.put("rownum", currRowNum);
                    rowEntity.put(importEntityMapping.getEntityTypeId(), entityData);
                }
                //重置状态
                errorData = false;
            }
            if (LOG.isInfoEnabled()) {
                LOG.info(conf.getPageId() + "...Analysis Import Excel First Data：" + JSON
                        .toJSONString(row.getData()));
            }
            // Not reached after a break, so startRowNum keeps its earlier value when the first
            // mapping finds an empty entity.
            startRowNum = currRowNum;
        }
    }

    /**
     * True means the name is invalid: null, or without the ' # ' separator.
     */
    private boolean checkValiditeName(String entityName) {
        return entityName == null || !entityName.contains((" # "));
    }

    private void initBlankValues(ImportEntityMapping mapping, JSONObject data) {
        // 过滤掉空行
        if (data != null && !data.isEmpty()) {
            fillBlankValues(mapping, data);
        }
    }

    /**
     * Waits up to 30 minutes for queue space. A timeout throws the first KDBizException inside the
     * try, so it reaches the catch just as an interrupt does, and both surface as the second
     * exception after logging.
     */
    private void addBillData(ImportBillData billData) {
        try {
            if (!dataQueue.offer(billData, 30, TimeUnit.MINUTES)) {
                throw new KDBizException(ResManager.
                        loadKDString("导入数据的缓存池异常。",
                        "ImportSheetHandler_1", HRMP_HBP_FORMPLUGIN,
                                new Object[0]));
            }
        } catch (Exception e) {
            LOG.error("Analysis Thread Exception.", e);
            throw new KDBizException(ResManager.
                    loadKDString("解析线程异常。",
                    "ImportSheetHandler_2", HRMP_HBP_FORMPLUGIN,
                    new Object[0]));
        }
        // Reports for the first bill, then whenever the end index is 500 or more past the last
        // report; after a report at 3, the next comes at end index 503 or later.
        if (lastStartRowNum == 0 || billData.getEndIndex() - lastStartRowNum >= 500) {
            conf.feedbackProgress(0, conf.getUrlLoggers().get(this.url), null);
            lastStartRowNum = billData.getEndIndex();
        }

    }

    /**
     * Adds a null entry for each mapped column missing from the object, so every configured key is
     * present, then descends into sub-entry arrays.
     */
    private void fillBlankValues(ImportEntityMapping mapping, JSONObject data) {
        if (data != null) {
            for (String key : mapping.getCols().keySet()) {
                if (!data.containsKey(key)) {
                    data.put(key, null);
                }
            }
            // 递归、所有的对应关系填充
            filterhandle(mapping, data);
        }
    }

    /**
     * For each sub-mapping, the same-named key in data must hold a JSON array of row objects; each
     * object is filled with the sub-mapping's columns, recursing through fillBlankValues to any
     * depth.
     */
    private void filterhandle(ImportEntityMapping importEntityMapping, JSONObject data) {
        for (Map.Entry<String, ImportEntityMapping> subMapping : importEntityMapping.getEntries()
                .entrySet()) {
            JSONArray rows = data.getJSONArray(subMapping.getKey());
            if (rows != null && !rows.isEmpty()) {
                for (int i = 0, size = rows.size(); i < size; i++) {
                    fillBlankValues(subMapping.getValue(), rows.getJSONObject(i));
                }
            }
        }
    }

    /**
     * setInterrupt gets whether any row was read. When one was, this marks the url complete and
     * sends a final progress report unless the last report was fewer than 500 rows earlier.
     */
    @Override
    public void endDocument() throws SAXException {
        setInterrupt(this.currentRow != null);
        if (currentRow != null) {
            int currentRowNumber = currentRow.getRowNum();
            conf.setComplete(this.url);
            if (lastStartRowNum == 0 || currentRowNumber - lastStartRowNum >= 500) {
                conf.feedbackProgress(0, conf.getUrlLoggers().get(this.url), null);
            }
            if (LOG.isInfoEnabled()) {
                LOG.info(conf.getPageId() + "...doAfterAllAnalysed..." + errorData + "..."
                        + currentRowNumber);
            }
        }
    }
}
