/*
 * Builds a multi-sheet xlsx in memory with POI's streaming workbook and saves it as a temporary
 * file. addSheet writes one entity's header block, and getSheet returns a tracked sheet or adds
 * one, such as a dropdown data sheet. createDropdownList ties a data column to a range on such a
 * sheet, and flush writes the workbook once and returns the download URL. Sheets are tracked by
 * name in creation order. All sheet work must happen before flush, because flush disposes the
 * workbook.
 */
package kd.hr.hbp.business.multimpt;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.DataValidation;
import org.apache.poi.ss.usermodel.DataValidationHelper;
import org.apache.poi.ss.util.CellRangeAddressList;
import org.apache.poi.ss.util.CellReference;
import org.apache.poi.xssf.streaming.SXSSFRow;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

import kd.bos.cache.CacheFactory;
import kd.bos.exception.KDBizException;
import kd.bos.form.events.ExportFileEvent;
import kd.bos.service.metadata.export.ExportWriterFormat;

/**
 * 多sheet引入模板写出：每个实体一个sheet，首行为表头编码（sheet名#实体#模板编码），第3行字段标识，第4行字段标题（必录的以“*”开头），
 * 均从A列起
 */
public class MultiSheetListDataExporter {

    /** 导出文件的有效期（秒） */
    private static final int EXPORT_FILE_TIMEOUT = 7200;

    /**
     * Keeps up to 1000 rows per sheet in memory; older rows go to temporary files and can no
     * longer be edited.
     */
    private final SXSSFWorkbook workbook = new SXSSFWorkbook(1000);

    /**
     * Lets getSheet return a sheet that addSheet made instead of creating a second sheet with that
     * name.
     */
    private final Map<String, SXSSFSheet> sheets = new LinkedHashMap<>();

    /**
     * 增加一个sheet
     *
     * @param sheetName sheet名
     * @param formats   列格式，首个为该实体
     * @param exportData 是否引出数据（模板不引出）
     * @param mainSheet 是否主实体sheet
     * @param tempCode  模板编码
     */
    public void addSheet(String sheetName, List<ExportWriterFormat> formats, Boolean exportData, Boolean mainSheet, String tempCode) {
        SXSSFSheet sheet = workbook.createSheet(sheetName);
        sheets.put(sheetName, sheet);
        // Only the first format is used, and its name is the entity written into the header code.
        // For example, sheet "Staff" for entity e1 with template T01 puts "Staff#e1#T01" in A1.
        ExportWriterFormat format = formats.get(0);
        sheet.createRow(0).createCell(0).setCellValue(sheetName + "#" + format.name + "#" + tempCode);
        // 第2行留空，引出数据时与表头编码、字段标识一同隐藏
        sheet.createRow(1);
        // Row indexes 2 and 3 hold the keys and titles, and data starts at index 4, where
        // createDropdownList begins its range.
        SXSSFRow keyRow = sheet.createRow(2);
        SXSSFRow titleRow = sheet.createRow(3);
        int col = 0;
        for (String field : format.fields) {
            Map<String, Object> property = format.properties.get(field);
            // A field with no property entry uses its key as its title.
            String title = property == null ? field : String.valueOf(property.getOrDefault("name", field));
            // 必录字段标题前加“*”；基础资料等拆分列的字段每列一个标识（如 dept.number、dept.name），与引入、引出时的列一致
            String mustInputMark = property != null && Boolean.TRUE.equals(property.get("MustInput")) ? "*" : "";
            // A field with no flex columns gets one column keyed by the field itself. The title
            // suffix is the key's text after the field name. For example, field dept titled
            // Department with key dept.number gives Department.number, or *Department.number when
            // the field is must-input.
            for (String key : format.flexColumn.getOrDefault(field, List.of(field))) {
                keyRow.createCell(col).setCellValue(key);
                titleRow.createCell(col).setCellValue(mustInputMark + title + key.substring(field.length()));
                // col keeps counting across all fields, so the columns run on from A with no gaps.
                col++;
            }
        }
    }

    /**
     * 取sheet，不存在时新建（如下拉数据sheet）
     */
    public SXSSFSheet getSheet(String sheetName) {
        return sheets.computeIfAbsent(sheetName, workbook::createSheet);
    }

    /**
     * 实体的下拉数据sheet名，导入时跳过含“DDM_”的sheet
     */
    public static String getDropDownSheetName(String entityNumber) {
        return "DDM_" + entityNumber;
    }

    /**
     * 为数据sheet的一列（第5行起）设置下拉列表，选项取自下拉数据sheet同列的前n行
     *
     * @param sheet 数据sheet
     * @param col 列号
     * @param options 下拉选项
     * @param dropDownSheetName 下拉数据sheet名
     */
    public static void createDropdownList(SXSSFSheet sheet, Integer col, List<String> options, String dropDownSheetName) {
        // Only the number of options is used, so their values must already sit in the dropdown
        // sheet's column from row 1. For example, col 2 with three options on sheet DDM_x gives
        // the source 'DDM_x'!$C$1:$C$3, which applies from row 5 to the last row the spreadsheet
        // version allows.
        String column = CellReference.convertNumToColString(col);
        DataValidationHelper helper = sheet.getDataValidationHelper();
        DataValidation validation = helper.createValidation(
                helper.createFormulaListConstraint("'" + dropDownSheetName + "'!$" + column + "$1:$" + column + "$" + options.size()),
                new CellRangeAddressList(4, sheet.getWorkbook().getSpreadsheetVersion().getLastRowIndex(), col, col));
        sheet.addValidationData(validation);
    }

    /**
     * 写出工作簿到临时文件
     *
     * @param fileName 文件名（不含扩展名）
     * @param timeout 临时文件有效期（秒）
     * @return 下载地址
     */
    public String flush(String fileName, int timeout) {
        // The whole file is built as a byte array before it is saved. dispose removes the
        // streaming temp files after the write, so the workbook cannot be written again.
        try (ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            workbook.write(out);
            workbook.dispose();
            byte[] data = out.toByteArray();
            // The download URL comes from the platform's temp file cache, under the file name plus
            // ".xlsx".
            return CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(fileName + ".xlsx", data, data.length);
        } catch (IOException e) {
            throw new KDBizException(e.getMessage());
        }
    }

    /**
     * 导出数据后写出工作簿到临时文件
     *
     * @param exportPlugin 导出插件（无则为null）
     * @param event 导出文件事件，给出文件名
     * @return 下载地址
     */
    public String flush(Object exportPlugin, ExportFileEvent event) {
        // Delegates to the other flush with the event's file name.
        return flush(event.getFileName(), EXPORT_FILE_TIMEOUT);
    }
}
