package kd.hr.hbp.business.multimpt;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.xssf.streaming.SXSSFRow;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

import kd.bos.service.metadata.export.ExportWriterFormat;

/**
 * 多sheet引入模板写出：每个实体一个sheet，首行为表头编码（sheet名#实体#模板编码），第3行字段标识，第4行字段标题
 */
public class MultiSheetListDataExporter {

    private final SXSSFWorkbook workbook = new SXSSFWorkbook(1000);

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
        ExportWriterFormat format = formats.get(0);
        sheet.createRow(0).createCell(0).setCellValue(sheetName + "#" + format.name + "#" + tempCode);
        SXSSFRow keyRow = sheet.createRow(2);
        SXSSFRow titleRow = sheet.createRow(3);
        int col = 1;
        for (String field : format.fields) {
            Map<String, Object> property = format.properties.get(field);
            keyRow.createCell(col).setCellValue(field);
            titleRow.createCell(col).setCellValue(property == null ? field : String.valueOf(property.getOrDefault("name", field)));
            col++;
        }
    }

    public SXSSFSheet getSheet(String sheetName) {
        return sheets.get(sheetName);
    }
}
