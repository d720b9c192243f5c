/*
 * Runs as a background task that exports list data into one multi-sheet Excel workbook built from
 * a template, with one sheet for the main entity and one for each associated entity. execute
 * restores the request context and opens an export log record, then calls export. export fills
 * each sheet through exportSheetData, flushes the workbook to a file and stores a one-time
 * download URL in the log. The rows each sheet gets are worked out once per run by
 * constructConditionMap, which chains every associated entity to values read from the entity it
 * relates to, starting from the main entity's ids. Writing uses shared cursor fields for the
 * current row, column and row index, so sheets are written strictly one after another.
 */
package kd.hr.hbp.formplugin.web.multiexpt;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.attachment.DisposableUrlParam;
import kd.bos.coderule.api.ICodeRuleService;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.entity.list.option.ListUserOption;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.events.ExportFileEvent;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.export.ExcelWriter;
import kd.bos.mvc.export.ExportProgress;
import kd.bos.mvc.export.ExportProgressImpl;
import kd.bos.mvc.export.ExportSheetStyle;
import kd.bos.mvc.export.ListExporter;
import kd.bos.mvc.form.IFormController;
import kd.bos.mvc.list.AbstractListView;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.service.ServiceFactory;
import kd.bos.service.metadata.export.ExportWriterFormat;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.util.StringUtils;
import kd.hr.hbp.business.export.MultiEntityService;
import kd.hr.hbp.business.multimpt.MultiSheetListDataExporter;
import kd.hr.hbp.formplugin.web.multisheet.helper.MultiSheetHelper;

import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.xssf.streaming.SXSSFCell;
import org.apache.poi.xssf.streaming.SXSSFRow;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.springframework.util.LinkedMultiValueMap;

/**
 * MultiSheetExportDataTask.java
 * 类说明：多Sheet列表的导出后台任务
 **/
public class MultiSheetExportDataTask extends AbstractTask {
    /** log */
    private static final Log LOGGER = LogFactory.getLog(MultiSheetExportDataTask.class);
    private static final String HR_HBP_FORMPLUGIN = "hrmp-hbp-formplugin";
    /**
     * Query key passed to QueryServiceHelper.queryDataSet when reading relation values in
     * constructConditionValueMap.
     */
    private static final String ALGO_KEY = "MultiSheetExportDataTask.query";
    /**
     * Words that count as a boolean "true" option when a dropdown field's options carry no
     * "#"-separated value; createRowCell keys such options as "true" when their label is in this
     * set and as "false" otherwise.
     */
    private Set<String> TRUE = Sets.newHashSet(
            ResManager.loadKDString("是", "MultiSheetExportDataTask_0", HR_HBP_FORMPLUGIN, new Object[0]),
            ResManager.loadKDString("真", "MultiSheetExportDataTask_1", HR_HBP_FORMPLUGIN, new Object[0]),
            ResManager.loadKDString("勾选", "MultiSheetExportDataTask_2", HR_HBP_FORMPLUGIN, new Object[0]),
            ResManager.loadKDString("对", "MultiSheetExportDataTask_3", HR_HBP_FORMPLUGIN, new Object[0]),
            "true", "yes", "ok");

    /**
     * Copy of the task parameters, read later by getParentView, getExptType, isImpt and the
     * template loaders; ConcurrentHashMap rejects null keys and values, so the incoming map must
     * hold none.
     */
    private ConcurrentHashMap<String, Object> params = new ConcurrentHashMap<>();

    /**
     * Export log record created before the export starts and saved in execute's finally block, so
     * it is written whether the export succeeds or fails.
     */
    private DynamicObject exportLogObj;
    private ExportProgress exportProgress;
    private IFormView parentView;

    /**
     * Zero-based index of the next sheet row to write, shared across the recursive calls of
     * exportSheetDataDes; reset to 4 for each sheet.
     */
    private int currDataIndex = 0;
    /**
     * Zero-based column of the next cell; createCell writes there and each caller advances it, so
     * cells land in the order the format lists its fields.
     */
    private int curDataColIndex = 0;
    private SXSSFRow curRow;
    /**
     * Rebuilt for each sheet from that sheet's workbook and entity number.
     */
    private ExportSheetStyle exportSheetStyle;
    /**
     * Entity number mapped to the values its left relation field must match; it is filled once per
     * run, and the main entity's list holds the exported ids.
     */
    private LinkedMultiValueMap<String, Object> conditionValueMap = new LinkedMultiValueMap<>();
    /**
     * Entity number mapped to the field that is filtered against its entry in conditionValueMap
     * ("id" for the main entity).
     */
    private HashMap<String, String> leftConditionFieldMap = new HashMap<>();
    /**
     * Cache of main entity ids found by the list filter when nothing is selected; cleared at the
     * end of export so a later run queries again.
     */
    private List<Object> mainIds = Lists.newArrayListWithCapacity(10);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) throws KDBizException {
        LOGGER.info(
                "kd.hr.hbp.formplugin.web.multiexpt.MultiSheetExportDataTask execute start ---------");
        // Parameters are optional; without them the current request context stays as it is.
        if (params != null) {
            this.params.putAll(params);
            // The context may arrive as an object or as its JSON text, and it is set before
            // anything reads RequestContext.get(), such as buildExportLogObj.
            Object custCtx = params.get("requestcontext");
            if (custCtx instanceof RequestContext) {
                RequestContext.set((RequestContext) custCtx);
            } else if (custCtx != null) {
                RequestContext reqctx = JSONObject.parseObject(custCtx.toString(), RequestContext.class);
                RequestContext.set(reqctx);
            }
        }
        // Only a still-open list page can supply the selected rows and filter, so anything else
        // fails the progress without creating a log.
        if (getParentView() instanceof IListView) {
            this.exportLogObj = this.buildExportLogObj();
            try {
                LOGGER.info(
                        "kd.hr.hbp.formplugin.web.multiexpt.MultiSheetExportDataTask export start ---------");
                this.export(params);
                LOGGER.info(
                        "kd.hr.hbp.formplugin.web.multiexpt.MultiSheetExportDataTask export end ---------");

            } catch (Throwable throwable) {
                // A business exception keeps its own message, and other errors show a formatted
                // stack trace only when the system parameter allows it; if neither gives text, a
                // generic localized message is used.
                String errMsg = null;
                if (throwable instanceof KDBizException) {
                    errMsg = throwable.getMessage();
                } else if (SystemParamServiceHelper.isShowStackTrace()) {
                    errMsg = ListExporter.formatException(throwable);
                }
                if (StringUtils.isBlank(errMsg)) {
                    errMsg = ResManager.loadKDString("导出失败，请查日志分析。", "MultiSheetExportDataTask_4", HR_HBP_FORMPLUGIN, new Object[0]);
                }
                LOGGER.error(throwable);
                this.exportLogObj.set("logs", errMsg);
                // Marks the log with no completed rows before the failure is rethrown.
                this.exportLogObj.set("complete", 0);

                throw new KDBizException(throwable, new ErrorCode("exportdataerror", (String) ResManager.loadKDString("导出数据异常", "MultiSheetExportDataTask_5", HR_HBP_FORMPLUGIN, new Object[0])), new Object[0]);
            } finally {
                // Runs on success and on failure: the log is saved first so its primary key and
                // download URL (null after a failure) can be reported to the progress before it
                // completes.
                this.saveExportLog();
                Object pkValue = this.exportLogObj.getPkValue();
                this.getExportProgress().feedbackLogId(pkValue);
                this.getExportProgress().feedbackFileUrl(this.exportLogObj.getString("downloadurl"));
                this.getExportProgress().complete();
            }

        } else {
            this.getExportProgress().fail(ResManager.loadKDString("父列表已经关闭，无法获取需要导出的单据。", "MultiSheetExportDataTask_6", HR_HBP_FORMPLUGIN, new Object[0]));
        }
    }

    private void export(Map<String, Object> params) throws ParseException {
        // The template is loaded by the "templateId" parameter; its main entity template decides
        // the first sheet, and its "assocentitytmplentry" rows decide the rest.
        DynamicObject templateData = BusinessDataServiceHelper.loadSingle(params.get("templateId"), "hrcs_multientityimptmpl");
        MultiSheetListDataExporter multiSheetTemplate = MultiSheetHelper.getMultiSheetTemplate(templateData);
        DynamicObject mainEntityTmplDyo = templateData.getDynamicObject("mainentitytmpl");
        String mainBizObjNum = mainEntityTmplDyo.getString("bizobject.number");

        MainEntityType mainEntity = EntityMetadataCache.getDataEntityType(mainBizObjNum);
        List<ExportWriterFormat> formats = MultiEntityService.loadExportFormat(mainBizObjNum, (Long) mainEntityTmplDyo.getPkValue());
        // Sheets are looked up by the entity's localized display name, so the template workbook
        // must name its sheets that way.
        SXSSFSheet sheet = multiSheetTemplate.getSheet(mainEntity.getDisplayName().getLocaleValue());
        // The main sheet must go first: getSheetSelectedData caches main ids and builds the
        // condition map on this call, and the associated sheets depend on both.
        exportSheetData(mainBizObjNum, formats, sheet);

        DynamicObjectCollection assocEntityTmplDyoColl = templateData.getDynamicObjectCollection("assocentitytmplentry");
        for (DynamicObject dynamicObject : assocEntityTmplDyoColl) {
            DynamicObject assocEntityTmplDyo = dynamicObject.getDynamicObject("assocentitytmpl");
            String assocBizObjNum = assocEntityTmplDyo.getString("bizobject.number");
            MainEntityType assocEntityType = EntityMetadataCache.getDataEntityType(assocBizObjNum);
            List<ExportWriterFormat> entryFormat = MultiEntityService.loadExportFormat(assocBizObjNum, (Long) assocEntityTmplDyo.getPkValue());
            SXSSFSheet entrySheet = multiSheetTemplate.getSheet(assocEntityType.getDisplayName().getLocaleValue());
            exportSheetData(assocBizObjNum,entryFormat,entrySheet);
        }


        LocalDate now = LocalDate.now();
        String exportFileName = MultiSheetHelper.getExportFileName(now, templateData);
        // Writes the filled workbook out and returns the stored file's URL, which getDownloadUrl
        // turns into a one-time attachment link.
        String excelUrl = multiSheetTemplate.flush(null, new ExportFileEvent(this.getParentView(), (BillEntityType) mainEntity,exportFileName));
        String downloadUrl = this.getDownloadUrl(excelUrl, mainEntity.getName(), "4730fc9f000004ae");
        exportLogObj.set("downloadurl", downloadUrl);
        // Clears the cached main ids once the file is written.
        mainIds.clear();

    }

    /**
     * Builds a one-time attachment URL for the stored file, tied to the given entity number and
     * permission item, with a primary key of 0.
     */
    private String getDownloadUrl(String surl, String entityId, String permId) {
        DisposableUrlParam param = new DisposableUrlParam();
        param.setEntityNum(entityId);
        param.setPath(surl);
        param.setPermItem(permId);
        param.setPkId(0L);
        return AttachmentServiceHelper.genCustomAttachUrl(param);
    }

    private void exportSheetData(String bizObjNum, List<ExportWriterFormat> formats, SXSSFSheet sheet) throws ParseException {

        // Styles are created per sheet because they belong to the sheet's workbook and entity.
        this.exportSheetStyle = new ExportSheetStyle(sheet.getWorkbook(), bizObjNum);
        DynamicObject[] dynamicObjects = getSheetSelectedData(bizObjNum);
        LOGGER.info("exportSheetData--entityNumber:{},selected data size:{}", bizObjNum, dynamicObjects.length);
        // For an import-type export the first three template rows are hidden.
        if (isImpt()) {
            sheet.getRow(0).setHidden(Boolean.TRUE);
            sheet.getRow(1).setHidden(Boolean.TRUE);
            sheet.getRow(2).setHidden(Boolean.TRUE);
        }
        // Data rows start at index 4, the fifth row, leaving the rows above to the template's
        // header.
        currDataIndex = 4;
        // Only the first format is passed; it holds the top-level fields and links to its child
        // entry formats through next.
        exportSheetDataDes(sheet, formats.get(0), dynamicObjects, 0);

        // Adds this sheet's top-level record count to the running total, so after all sheets total
        // is the sum over sheets; complete is set to the same figure.
        int total = dynamicObjects.length + this.exportLogObj.getInt("total");
        this.exportLogObj.set("total", total);
        this.exportLogObj.set("complete", total);
    }

    /**
     * 导出父子子子的数据
     */
    private void exportSheetDataDes(SXSSFSheet sheet, ExportWriterFormat exportWriterFormat, DynamicObject[] billObjs, int colDataStartIndex) throws ParseException {

        // Recursive writer for a record and its nested entries. The first child row shares its
        // parent's row, and the child's columns start right after the parent's cells. Only a row
        // with no deeper level moves currDataIndex down. Example: a bill with two entries puts the
        // bill cells and entry 1 on row 4, then entry 2 on row 5 with the bill columns left empty.
        for (DynamicObject dynamicObject : billObjs) {
            curDataColIndex = colDataStartIndex;
            curRow = ExcelWriter.getRow(sheet, currDataIndex);
            createRowCell(sheet, exportWriterFormat, dynamicObject);
            // Only the first child format is followed; the child rows are read from the collection
            // property named by that format.
            if (exportWriterFormat.next.size() > 0) {
                ExportWriterFormat entryExportWriterFormat = exportWriterFormat.next.get(0);
                DynamicObjectCollection dynamicObjectCollection = dynamicObject.getDynamicObjectCollection(entryExportWriterFormat.name);
                DynamicObject[] objects = dynamicObjectCollection.toArray(new DynamicObject[0]);
                exportSheetDataDes(sheet, entryExportWriterFormat, objects, curDataColIndex);
            } else {
                currDataIndex++;
            }

        }

        // An empty entry collection still uses up one row, so the parent cells written on the
        // current row are not overwritten by the next record; a bill with no entries takes row 4
        // and the next bill starts at row 5.
        if (billObjs.length == 0) {
            currDataIndex++;
        }
    }

    /**
     * 给Excel创建一行的所有列数据
     */
    private void createRowCell(SXSSFSheet sheet, ExportWriterFormat exportWriterFormat, DynamicObject dynamicObject) throws ParseException {

        // Fresh formatter instances per call, because SimpleDateFormat keeps mutable state.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");
        SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        // Each field writes one or more cells and moves curDataColIndex by that many, so fields
        // must come in the template's column order.
        for (int i = 0; i < exportWriterFormat.fields.size(); i++) {

            String fieldName = exportWriterFormat.fields.get(i);
            Map<String, Object> stringObjectMap = exportWriterFormat.properties.get(fieldName);
            Object inputType = stringObjectMap.get("InputType");

            // These input types span several columns, one per sub-column listed in flexColumn for
            // the field.
            boolean splitColFlag = "basedata".equals(inputType)
                    || "flex".equals(inputType)
                    || "multilang".equals(inputType)
                    || "largetext".equals(inputType);


            // Entry fields are listed with their entry name as a prefix, which is stripped before
            // reading the row object; under format "entry", "entry.qty" becomes "qty".
            String replaceKey = exportWriterFormat.name + ".";
            fieldName = fieldName.startsWith(replaceKey) ? fieldName.replaceFirst(replaceKey, "") : fieldName;

            if (curRow == null) break;

            // When the value is null, every expected column is still written (multi-column types
            // write one cell per sub-column) so later fields keep their column positions.
            if (dynamicObject.get(fieldName) == null) {

                if (splitColFlag) {
                    List<String> splitCols = exportWriterFormat.flexColumn.get(fieldName);
                    for (String splitCol : splitCols) {
                        createCell(exportSheetStyle.getTextStyle(), dynamicObject.getString(splitCol));
                        curDataColIndex++;
                    }
                } else {
                    createCell(exportSheetStyle.getTextStyle(), dynamicObject.getString(fieldName));
                    curDataColIndex++;
                }

            } else if (inputType instanceof JSONArray) {
                HashMap<String, String> dropdownSheet = Maps.newHashMapWithExpectedSize(16);
                ((JSONArray) inputType).forEach(obj -> {
                    String objStr = obj.toString();
                    if (objStr.contains("#")) {
                        String[] split = objStr.split("#", -1);
                        dropdownSheet.put(split[1].trim(), split[0].trim());
                    } else {
                        dropdownSheet.put(TRUE.contains(obj.toString()) ? "true" : "false", obj.toString());
                    }
                });
                createCell(exportSheetStyle.getTextStyle(), dropdownSheet.get(dynamicObject.getString(fieldName)));
                curDataColIndex++;
            } else if ("date".equals(inputType)) {
                // Dates are read as strings, parsed and written back as yyyy-MM-dd text; a string
                // that does not parse throws ParseException, which fails the whole export.
                Date date = dateFormat.parse(dynamicObject.getString(fieldName));
                createCell(exportSheetStyle.getDateStyle(), dateFormat.format(date));
                curDataColIndex++;
            } else if ("time".equals(inputType)) {
                // The time is stored as an integer number of seconds. -1 writes an empty cell;
                // other values are turned into milliseconds, shifted by the fixed offset and
                // formatted as HH:mm:ss.
                createCell(exportSheetStyle.getDatetimeStyle(), dynamicObject.getInt(fieldName) == -1 ? "" : timeFormat.format(dynamicObject.getInt(fieldName) * 1000 - 28800000));
                curDataColIndex++;
            } else if ("datetime".equals(inputType)) {
                Date date = dateTimeFormat.parse(dynamicObject.getString(fieldName));
                createCell(exportSheetStyle.getDatetimeStyle(), dateTimeFormat.format(date));
                curDataColIndex++;
            } else if ("decimal".equals(inputType)) {
                // The number format comes from the field's "DecimalFormat" map. Zero is written as
                // an empty cell, and other values are written as plain text without an exponent,
                // so 1E+3 becomes "1000".
                createCell(exportSheetStyle.getDecimalStyle(sheet.getWorkbook(), ((JSONObject) stringObjectMap.get("DecimalFormat")).getInnerMap()), dynamicObject.getBigDecimal(fieldName).compareTo(new BigDecimal(0)) == 0 ? "" : dynamicObject.getBigDecimal(fieldName).toPlainString());
                curDataColIndex++;
            } else if (splitColFlag) {
                List<String> splitCols = exportWriterFormat.flexColumn.get(fieldName);
                // A collection value is a multi-select field. For each sub-column the part after
                // its first dot is read from every element's "fbasedataid" object and the results
                // are joined with commas; "dept.name" over elements A and B gives "A,B".
                if (dynamicObject.get(fieldName) instanceof DynamicObjectCollection) {
                    DynamicObjectCollection multiDyColl = (DynamicObjectCollection) dynamicObject.get(fieldName);
                    splitCols.forEach((splitCol) -> {
                        String[] subFieldNameArr = splitCol.split("\\.", 2);
                        String subFieldName = "fbasedataid." + subFieldNameArr[subFieldNameArr.length - 1];
                        StringBuilder fieldValueBuilder = new StringBuilder();
                        multiDyColl.forEach((dy) -> fieldValueBuilder.append(dy.getString(subFieldName)).append(","));
                        String fieldValue = "";
                        // Drops the trailing comma; an empty collection leaves the builder empty
                        // and writes "".
                        if (fieldValueBuilder.length() > 1) {
                            fieldValue = fieldValueBuilder.substring(0, fieldValueBuilder.length() - 1);
                        }
                        createCell(exportSheetStyle.getTextStyle(), fieldValue);
                        curDataColIndex++;
                    });
                } else {
                    // A single reference value writes one text cell per sub-column path, read
                    // directly from the row object.
                    for (String splitCol : splitCols) {
                        createCell(exportSheetStyle.getTextStyle(), dynamicObject.getString(splitCol));
                        curDataColIndex++;
                    }
                }
            } else {
                createCell(exportSheetStyle.getTextStyle(), dynamicObject.getString(fieldName));
                curDataColIndex++;
            }
        }

    }

    /**
     * 列单元格创建
     */
    private void createCell(CellStyle cellStyle, String cellValue) {
        // The value is always written as a string, even for dates and decimals; only the style
        // differs by type.
        SXSSFCell cell = curRow.createCell(curDataColIndex);
        cell.setCellStyle(cellStyle);
        cell.setCellValue(cellValue);
    }

    /**
     * Reads the list's user option, so an empty selection means the whole filtered list is
     * exported; a missing option object falls back to a new ListUserOption's default.
     */
    public boolean isDefaultExportListAll() {
        ListShowParameter showParameter = (ListShowParameter) this.getParentView().getFormShowParameter();
        if (!(showParameter instanceof ListShowParameter)) {
            return false;
        } else {
            ListUserOption listOption = ((ListShowParameter) showParameter).getListUserOption();
            if (listOption == null) {
                listOption = new ListUserOption();
            }

            return listOption.isDefaultExportListAll();
        }
    }

    /**
     * 得到当前sheet选中的数据
     */
    private DynamicObject[] getSheetSelectedData(String entityNumber) {

        // Selection, filter and sort order all come from the parent list's "billlistap" control.
        BillList billList = this.getBillList();
        ListSelectedRowCollection listSelectedRows = billList.getSelectedRows();
        Object[] primaryKeyValues = listSelectedRows.getPrimaryKeyValues();
        boolean isNoSelect = primaryKeyValues == null || primaryKeyValues.length == 0;

        boolean defaultExportAll = isDefaultExportListAll();

        // With nothing selected and export-all on, the main entity's ids are queried once with the
        // list's filters and order and reused for every sheet; the first call comes from the main
        // sheet, so entityNumber is the main entity there.
        if (isNoSelect && defaultExportAll) {
            if (CollectionUtils.isEmpty(mainIds)) {
                FilterParameter filterParameter = billList.generalFilterParameter();
                String orderBy = StringUtils.isBlank(filterParameter.getOrderBy()) ? "" : filterParameter.getOrderBy();
                mainIds = QueryServiceHelper.queryPrimaryKeys(entityNumber, filterParameter.getQFilters().toArray(new QFilter[0]), orderBy, -1);
            }
            primaryKeyValues = mainIds.toArray();
        }

        // 1048576 为 Excel 单个 sheet 的最大行数
        if (listSelectedRows.size() >= 1048576 || (primaryKeyValues != null && primaryKeyValues.length >= 1048576)) {
            throw new KDBizException(String.format(ResManager.loadKDString("本次需要导出的总数据行数超出Excel文件最大行数%s行，请合理设置过滤条件，分批导出。", "ExportDataTask_3", "bos-export", new Object[0]), 1048576));
        } else {
            // The condition map is built on the first call only; later calls for associated sheets
            // reuse it whatever ids they pass.
            constructConditionMap(primaryKeyValues);
            List<Object> conditionValue = conditionValueMap.get(entityNumber);
            String leftConditionField = leftConditionFieldMap.get(entityNumber);
            LOGGER.info("getSheetSelectedData--entityNumber:{}--leftConditionField:{}", entityNumber, leftConditionField);
            // An entity with no collected values or no relation field gets no rows; the reason
            // goes into the export log, overwriting any earlier message, and the sheet is left
            // empty.
            if (conditionValue == null || StringUtils.isBlank(leftConditionField)) {
                String errMsg = String.format(Locale.ROOT,
                        "can't not find conditionValue or leftConditionField,entityNumber:%s,leftConditionField:%s",
                        entityNumber,
                        leftConditionField);
                exportLogObj.set("logs", errMsg);
                return new DynamicObject[0];
            }

            // Every record whose relation field matches a collected value is loaded in full, so
            // entry collections are available to exportSheetDataDes.
            QFilter qFilter = new QFilter(leftConditionField, "in", conditionValue);
            List<Object> ids = QueryServiceHelper.queryPrimaryKeys(entityNumber, new QFilter[]{qFilter}, "", -1);
            return BusinessDataServiceHelper.load(ids.toArray(), EntityMetadataCache.getDataEntityType(entityNumber));

        }
    }

    /**
     * Builds conditionValueMap and leftConditionFieldMap. Step one reads the relations from the
     * template, step two seeds the main entity with the given ids, and step three walks the
     * associated entities in template order. Each step depends on the maps filled by the step
     * before it.
     */
    private void constructConditionMap(Object[] ids) {

        // Returns early once built; after step two the map always holds the main entity's entry,
        // so it counts as built.
        if (conditionValueMap.size() > 0) {
            return;
        }
        DynamicObject templateData = BusinessDataServiceHelper.loadSingle(params.get("templateId"), "hrcs_multientityimptmpl");
        DynamicObjectCollection assocentitytmplentry = templateData.getDynamicObjectCollection("assocentitytmplentry");

        HashMap<String, String> rightConditionFieldsMap = Maps.newHashMapWithExpectedSize(assocentitytmplentry.size());
        HashMap<String, String> selectFieldsMap = Maps.newHashMapWithExpectedSize(assocentitytmplentry.size());

        constructConditionStepOne(assocentitytmplentry, rightConditionFieldsMap, selectFieldsMap);
        constructConditionStepTwo(ids, templateData, rightConditionFieldsMap, selectFieldsMap);
        constructConditionStepThree(assocentitytmplentry, rightConditionFieldsMap, selectFieldsMap);

    }

    /**
     * 第一步构建条件
     */
    private void constructConditionStepOne(DynamicObjectCollection assocEntityTmplEntry,
                                           HashMap<String, String> rightConditionFieldsMap,
                                           HashMap<String, String> selectFieldsMap) {
        // For each associated entity, its left field is stored without its own "entity." prefix.
        // Its right-side "entity.field" is split at the first dot into an entity and a field.
        for (DynamicObject dynamicObject : assocEntityTmplEntry) {
            String assocEntityNumber = dynamicObject.getDynamicObject("assocentitytmpl").getString("bizobject.number");
            String relationLeftProp = dynamicObject.getString("relationleftprop");
            if (!StringUtils.isBlank(relationLeftProp)) {
                leftConditionFieldMap.put(assocEntityNumber, relationLeftProp.replaceFirst(assocEntityNumber + ".", ""));
            }
            String relationRightProp = dynamicObject.getString("relationrightprop");

            if (StringUtils.isBlank(relationRightProp)) {
                continue;
            }
            int dotIndex = relationRightProp.indexOf('.');
            String entityNumber = relationRightProp.substring(0, dotIndex);
            String field = relationRightProp.substring(dotIndex + 1);

            // Collects the distinct fields to read from each right-side entity as a comma list;
            // computeIfPresent returns null for a new entity, so the put below adds the first
            // field.
            String selectFieldCompute = selectFieldsMap.computeIfPresent(entityNumber, (key, value) -> {
                if (!Arrays.asList(value.split(",")).contains(field)) {
                    value += "," + field;
                }
                return value;
            });

            if (StringUtils.isEmpty(selectFieldCompute)) {
                selectFieldsMap.put(entityNumber, field);
            }


            // Maps each right-side "entity.field" to the comma list of associated entities that
            // match against it. Example: B and C both relating to "A.number" give selectFields {A:
            // "number"} and this map {"A.number": "B,C"}.
            String rightConditionCompute = rightConditionFieldsMap.computeIfPresent(relationRightProp, (key, value) -> value + "," + assocEntityNumber);

            if (StringUtils.isEmpty(rightConditionCompute)) {
                rightConditionFieldsMap.put(relationRightProp, assocEntityNumber);
            }
        }
    }

    private void constructConditionStepTwo(Object[] ids,
                                           DynamicObject templateData,
                                           HashMap<String, String> rightConditionFieldsMap,
                                           HashMap<String, String> selectFieldsMap) {
        DynamicObject mainEntityTmplDyo = templateData.getDynamicObject("mainentitytmpl");
        String mainBizObjNum = mainEntityTmplDyo.getString("bizobject.number");

        // The main entity is matched on "id" against the exported ids; a mutable list is used
        // because constructConditionValueMap appends to these lists.
        conditionValueMap.put(mainBizObjNum, new LinkedList<>(Arrays.asList(ids)));
        leftConditionFieldMap.put(mainBizObjNum, "id");

        // As in step three, only an entity whose fields some entry reads is queried: a template of
        // the main entity alone passes nothing on.
        if (StringUtils.isNotEmpty(selectFieldsMap.get(mainBizObjNum))) {
            constructConditionValueMap(rightConditionFieldsMap, selectFieldsMap, mainBizObjNum, "id");
        }
    }

    /**
     * Entries run in template order, so an entity's values must already be collected, by step two
     * or by an earlier entry, when its own query runs.
     */
    private void constructConditionStepThree(DynamicObjectCollection assocEntityTmplEntry,
                                             HashMap<String, String> conditionFieldsMap,
                                             HashMap<String, String> selectFieldsMap) {
        for (DynamicObject dynamicObject : assocEntityTmplEntry) {
            String assocEntityNum = dynamicObject.getDynamicObject("assocentitytmpl").getString("bizobject.number");
            if (StringUtils.isNotEmpty(selectFieldsMap.get(assocEntityNum))) {
                String relationLeftProp = dynamicObject.getString("relationleftprop");
                constructConditionValueMap(conditionFieldsMap, selectFieldsMap, assocEntityNum, relationLeftProp);
            }
        }
    }

    /**
     * Queries entityNum for the records whose relation field is in its collected values and reads
     * the fields other entities relate to. Each value read is appended to every entity listed for
     * "entityNum.field". Example: main ids [1, 2] whose "number" values are N1 and N2 give B and C
     * the condition values [N1, N2].
     */
    private void constructConditionValueMap(HashMap<String, String> conditionFieldsMap,
                                            HashMap<String, String> selectFieldsMap,
                                            String entityNum,
                                            String relationLeftProp) {

        // The left field is stripped of its "entityNum." prefix, matching the form kept in
        // leftConditionFieldMap.
        QFilter qFilter = new QFilter(relationLeftProp.replaceFirst(entityNum + ".", ""), "in", conditionValueMap.get(entityNum));
        String selectFields = selectFieldsMap.get(entityNum);
        DataSet rows = QueryServiceHelper.queryDataSet(
                ALGO_KEY,
                entityNum,
                selectFields,
                new QFilter[]{qFilter},
                ""
        );
        try {
            while (rows.hasNext()) {
                Row row = rows.next();
                String[] split = selectFields.split(",");
                for (String key : split) {
                    Object object = row.get(key);
                    // Every selected field was added in step one together with a "entity.field"
                    // key, so this lookup finds the entities that relate to it; one value is added
                    // per row, so repeated values stay in the lists.
                    String entityNumbers = conditionFieldsMap.get(entityNum + "." + key);
                    Arrays.stream(entityNumbers.split(","))
                            .forEach(entityNumber -> conditionValueMap.add(entityNumber, object));
                }
            }
        } finally {
            // The DataSet is closed even when reading fails.
            rows.close();
        }
    }

    /**
     * Resolves the list page from the "parentpageid" parameter through the current session and
     * caches it; a blank id returns null, which makes execute fail the progress.
     */
    public IFormView getParentView() {
        if (this.parentView == null) {
            String parentPageId = (String) this.params.get("parentpageid");
            if (StringUtils.isBlank(parentPageId)) {
                return null;
            }

            this.parentView = SessionManager.getCurrent().getView(parentPageId);
            ((AbstractListView) this.parentView).getEntityTypeId();
            IFormController srv = (IFormController) this.parentView.getService(IFormController.class);
            // Registers the page controller's listener once, when the view is first resolved.
            srv.registerListener();
        }

        return this.parentView;
    }

    private ExportProgress getExportProgress() {
        if (this.exportProgress == null) {
            // Progress is tracked under this task's id and created on first use, so every call
            // reports to the same object.
            this.exportProgress = new ExportProgressImpl(taskId);
        }

        return this.exportProgress;
    }


    private BillList getBillList() {
        return (BillList) this.getParentView().getControl("billlistap");
    }

    /**
     * An explicit "expttype" parameter wins; otherwise it is "3" for an import-type export and "2"
     * for any other.
     */
    private String getExptType() {
        if (this.params.containsKey("expttype")) {
            return (String) this.params.get("expttype");
        } else {
            return this.isImpt() ? "3" : "2";
        }
    }

    /**
     * Import-type means the "EXPORT_LIST_TYPE" parameter equals "EXPT" in any letter case; a
     * missing or blank value counts as not import-type.
     */
    private boolean isImpt() {
        String type = (String) this.params.get("EXPORT_LIST_TYPE");
        if (StringUtils.isBlank(type)) {
            return false;
        } else {
            return type.equalsIgnoreCase("EXPT");
        }
    }


    /**
     * Creates an unsaved export log record for the exported entity with status "0" and the current
     * user as creator. Its number comes from the code rule service and its id from a fresh global
     * id; the record is saved only by saveExportLog.
     */
    private DynamicObject buildExportLogObj() {
        DynamicObjectType objType = EntityMetadataCache.getDataEntityType("bos_exportlog");
        DynamicObject obj = (DynamicObject) objType.createInstance();
        obj.set("bizobject", this.params.get("entityname"));
        obj.set("billstatus", "C");
        obj.set("exportstatus", "0");
        obj.set("createtime", TimeServiceHelper.now());
        obj.set("creator", RequestContext.get().getCurrUserId());
        obj.set("expttype", this.getExptType());
        ICodeRuleService coderule = (ICodeRuleService) ServiceFactory.getService(ICodeRuleService.class);
        String billno = coderule.getNumber("bos_exportlog", obj, (String) null);
        obj.set("billno", billno);
        obj.set("id", DBServiceHelper.genGlobalLongId());
        return obj;
    }

    private void saveExportLog() {
        // Status "1" and the finish time are set on every save, after success or after failure.
        this.exportLogObj.set("exportstatus", "1");
        this.exportLogObj.set("finishtime", TimeServiceHelper.now());
        SaveServiceHelper.save(this.exportLogObj.getDataEntityType(), new DynamicObject[]{this.exportLogObj});
    }


}
