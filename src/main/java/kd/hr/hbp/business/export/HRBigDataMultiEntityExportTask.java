/*
 * Runs as a scheduled task that exports a query entity's rows, chosen by the primary keys passed
 * in params, to one xlsx sheet. execute loads the template's column format and builds headers
 * through loadHeaders. The plugin named in params can then adjust the headers, the query fields
 * and each batch of rows before cellText writes the cells. Progress is reported after every batch,
 * and a cancel flag in the app cache is checked before each one. The finished workbook is saved as
 * a temporary-file URL placed under exportUrl in the final progress data.
 */
package kd.hr.hbp.business.export;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Lists;

import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.QueryEntityType;
import kd.bos.entity.cache.AppCache;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.service.metadata.export.ExportWriterFormat;
import kd.hr.hbp.business.application.impl.common.HRLongValueParseService;
import kd.hr.hbp.business.servicehelper.HRQueryEntityHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;

/**
 * 查询实体列表按模板的大数据导出任务：按主键分批查询，经列表插件的 MultiEntityExportEvent 编辑后写出 xlsx，
 * 进度数据给出 total、complete，完成后给出 exportUrl
 */
public class HRBigDataMultiEntityExportTask extends AbstractTask {

    private static final Log LOGGER = LogFactory.getLog(HRBigDataMultiEntityExportTask.class);

    /** 导出文件的有效期（秒） */
    private static final int EXPORT_FILE_TIMEOUT = 7200;

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) {
        String entityNumber = (String) params.get("entitynumber");
        QueryEntityType queryEntityType = (QueryEntityType) EntityMetadataCache.getDataEntityType(entityNumber);
        MultiEntityExportEvent event = createEvent((String) params.get("plugin"));
        // The raw allPKIds list is converted to Long values, and its size sets the progress total.
        List<Long> pkIds = HRLongValueParseService.getInstance().parseLongForList((List<Object>) params.get("allPKIds"));
        Object tplId = params.get("tplId");
        // Only the first sheet format from the template is used; a missing tplId passes null as
        // the template id.
        ExportWriterFormat format = MultiEntityService.loadExportFormat(entityNumber, tplId == null ? null : Long.valueOf(tplId.toString())).get(0);
        // Headers are expanded from the template first, then handed to the plugin, whose returned
        // list is what gets exported.
        List<Header> headers = event.multiEditHeader(loadHeaders(format));
        List<String> qFilterStr = (List<String>) params.get("qFilterStr");
        // Built from the edited headers, so any column the plugin adds is also queried.
        String selectFields = getSelectFields(headers, event.multiCusQueryAttrs());
        LOGGER.info("HRBigDataMultiEntityExportTask#execute, entityNumber:{}, pkIds.size():{}", entityNumber, pkIds.size());

        Map<String, Object> progressData = new HashMap<>();
        progressData.put("total", pkIds.size());
        progressData.put("complete", 0);
        feedbackProgress(0, null, progressData);

        // SXSSFWorkbook keeps only 1000 rows in memory and flushes older rows to temporary
        // storage, so a large export does not hold every row at once.
        SXSSFWorkbook workbook = new SXSSFWorkbook(1000);
        try {
        SXSSFSheet sheet = workbook.createSheet(queryEntityType.getDisplayName().getLocaleValue());
        Row titleRow = sheet.createRow(0);
        for (int col = 0; col < headers.size(); col++) {
            titleRow.createCell(col).setCellValue(headers.get(col).getName());
        }
        int rowIndex = 1;
        int complete = 0;
        // The plugin's batch size is clamped to at least 1, because Lists.partition rejects 0.
        // Example: 2500 ids with size 1000 give batches of 1000, 1000 and 500.
        for (List<Long> batch : Lists.partition(pkIds, Math.max(event.multiEditBatchSize(), 1))) {
            // Cancellation is checked only between batches; a suspended export stops querying but
            // still writes and publishes the rows already added.
            if (isSuspended(queryEntityType)) {
                LOGGER.info("HRBigDataMultiEntityExportTask#execute suspended, taskId:{}", taskId);
                break;
            }
            DynamicObjectCollection data = HRQueryEntityHelper.getInstance()
                    .getQueryDyoColl(queryEntityType, selectFields, new QFilter[] {new QFilter("id", "in", batch)}, null);
            // The three plugin hooks run in this fixed order on every batch, each receiving the
            // previous result; the first gets an empty language table.
            data = event.multiEditData(data, headers, HashBasedTable.create());
            data = event.multiEditData(data, qFilterStr);
            data = event.multiEditData(data);
            for (DynamicObject dataRow : data) {
                Row row = sheet.createRow(rowIndex++);
                for (int col = 0; col < headers.size(); col++) {
                    // A header key that is not a property of the row's type is treated as null, so
                    // the cell is written as an empty string.
                    Object value = dataRow.getDynamicObjectType().getProperty(headers.get(col).getKey()) == null ? null
                            : dataRow.get(headers.get(col).getKey());
                    // When the template has no property for the key, cellText falls back to the
                    // value's plain text.
                    row.createCell(col).setCellValue(cellText(value, format.properties.get(headers.get(col).getKey())));
                }
            }
            complete += batch.size();
            progressData.put("complete", complete);
            // Percent uses integer division on completed ids, e.g. 1000 of 2500 gives 40.
            feedbackProgress(pkIds.isEmpty() ? 100 : complete * 100 / pkIds.size(), null, progressData);
        }
        // The file name passes through the plugin before writing.
        progressData.put("exportUrl", writeFile(workbook, event, event.multiEditFileName((String) params.get("fileName"))));
        } finally {
            // Runs whether the loop and write succeed or throw, removing the streaming workbook's
            // temporary files.
            workbook.dispose();
        }
        // The final report carries exportUrl with total and complete; after a suspension it still
        // reports 100 with the partial count.
        feedbackProgress(100, null, progressData);
    }

    /** 导出的列抬头：模板的字段及其名称，基础资料等拆分列的字段每列一个（如 dept.number、dept.name） */
    private List<Header> loadHeaders(ExportWriterFormat format) {
        List<Header> headers = new ArrayList<>();
        for (String field : format.fields) {
            Map<String, Object> property = format.properties.get(field);
            // The column name falls back to the field key when the template has no property, or no
            // name, for it.
            String name = property == null ? field : String.valueOf(property.getOrDefault("name", field));
            // A split field gives one header per sub-key, named by appending the key's suffix:
            // field dept named Department with keys dept.number and dept.name yields
            // Department.number and Department.name. A field without split keys gives one header.
            format.flexColumn.getOrDefault(field, List.of(field)).forEach(key -> headers.add(new Header(key, name + key.substring(field.length()))));
        }
        return headers;
    }

    /** 单元格文本，按列的录入类型：下拉项（“名称#值”）取名称，小数为0时为空，日期按日期格式，其余取其文本 */
    private String cellText(Object value, Map<String, Object> property) {
        // InputType is consulted only when both the property and the value are present; otherwise
        // the value falls through to the Date or plain-text branches.
        Object inputType = property == null || value == null ? null : property.get("InputType");
        if (inputType instanceof List) {
            // Each list entry is "name#value"; the first entry whose trimmed value equals the
            // value's text gives its trimmed name, and no match gives an empty string. Example:
            // "Male#1" and "Female#2" with value 2 give Female.
            return ((List<?>) inputType).stream().map(item -> String.valueOf(item).split("#", -1))
                    .filter(nameValue -> nameValue.length > 1 && nameValue[1].trim().equals(String.valueOf(value)))
                    .map(nameValue -> nameValue[0].trim()).findFirst().orElse("");
        } else if ("decimal".equals(inputType)) {
            // Parsing from text accepts any numeric type; non-numeric text throws
            // NumberFormatException. Zero at any scale, such as 0.00, prints as empty, and
            // toPlainString turns 1E+3 into 1000.
            BigDecimal decimal = new BigDecimal(String.valueOf(value));
            return decimal.compareTo(BigDecimal.ZERO) == 0 ? "" : decimal.toPlainString();
        } else if (value instanceof Date) {
            // Only a datetime input type keeps the time; any other Date, including one with no
            // property, is formatted as a date only.
            return "datetime".equals(inputType) ? HRDateTimeUtils.format((Date) value, "yyyy-MM-dd HH:mm:ss") : HRDateTimeUtils.formatDate((Date) value);
        }
        return value == null ? "" : String.valueOf(value);
    }

    /** 查询字段：列抬头的字段与插件追加的字段，含主键 */
    private String getSelectFields(List<Header> headers, List<String> cusQueryAttrs) {
        // id is always selected first, and repeated header or plugin keys are queried only once.
        List<String> fields = Lists.newArrayList("id");
        headers.stream().map(Header::getKey).filter(key -> !fields.contains(key)).forEach(fields::add);
        if (cusQueryAttrs != null) {
            cusQueryAttrs.stream().filter(key -> !fields.contains(key)).forEach(fields::add);
        }
        return String.join(",", fields);
    }

    /** 进度界面取消导出时在应用缓存中设置的终止标识 */
    private boolean isSuspended(QueryEntityType queryEntityType) {
        // The key combines the entity name and this task's id, so only a cancel for this run stops
        // it; the lookup uses the entity's app cache.
        String suspendKey = "EXPT_SUSPEND_" + queryEntityType.getName() + "_" + taskId;
        return AppCache.get(queryEntityType.getAppId()).get(suspendKey, String.class) != null;
    }

    /** 写出文件，交插件后处理，再存为临时文件 */
    private String writeFile(SXSSFWorkbook workbook, MultiEntityExportEvent event, String fileName) {
        try {
            // The temp file only carries the workbook to the plugin; its random name never reaches
            // the download.
            File file = Files.createTempFile(fileName, ".xlsx").toFile();
            try (java.io.OutputStream out = Files.newOutputStream(file.toPath())) {
                workbook.write(out);
            } finally {
                workbook.dispose();
            }
            // The plugin can change the file on disk; its bytes are read back only after this hook
            // returns.
            event.multiAfterExportFile(file);
            byte[] data = Files.readAllBytes(file.toPath());
            // The temp file is removed once its bytes are in memory; the cached copy named
            // fileName.xlsx is what the URL serves.
            Files.deleteIfExists(file.toPath());
            return CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(fileName + ".xlsx", data, data.length);
        } catch (IOException e) {
            throw new KDBizException(e.getMessage());
        }
    }

    private MultiEntityExportEvent createEvent(String pluginClassName) {
        try {
            // The plugin class needs a public no-argument constructor; a missing class or
            // constructor becomes a KDBizException.
            return (MultiEntityExportEvent) Class.forName(pluginClassName).getConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new KDBizException(e.getMessage());
        }
    }
}
