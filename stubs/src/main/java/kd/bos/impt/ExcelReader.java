/* Stand-in of the host platform (low-code business platform API): the members this project calls, plain and in memory. */
package kd.bos.impt;

import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSONObject;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.model.CommentsTable;
import org.apache.poi.xssf.usermodel.XSSFDataValidation;
import org.apache.poi.xssf.usermodel.XSSFSheet;

/**
 * Reads a workbook with POI and hands each row to the handler (handleRow), then the sheet's drop-down lists and
 * comments, then endDocument, per sheet.
 */
public class ExcelReader {
    public void read(InputStream in, SheetHandler handler) throws Exception {
        DataFormatter formatter = new DataFormatter();
        try (Workbook book = WorkbookFactory.create(in)) {
            Set<String> sheetNames = new LinkedHashSet<>();
            book.forEach(sheet -> sheetNames.add(sheet.getSheetName()));
            for (Sheet sheet : book) {
                handler.startSheet(sheet.getSheetName(), sheetNames, sheet.getLastRowNum() + 1);
                for (Row row : sheet) {
                    Map<Integer, String> data = new LinkedHashMap<>();
                    Map<Integer, JSONObject> styles = new LinkedHashMap<>();
                    for (Cell cell : row) {
                        String text = formatter.formatCellValue(cell);
                        if (!text.isEmpty()) {
                            data.put(cell.getColumnIndex(), text);
                            JSONObject style = new JSONObject();
                            if (cell.getCellType() == CellType.NUMERIC) {
                                style.put("fmt", cell.getCellStyle().getDataFormatString());
                            }
                            styles.put(cell.getColumnIndex(), style);
                        }
                    }
                    handler.handleRow(new SheetHandler.ParsedRow(sheet.getSheetName(), row.getRowNum(), data, styles));
                }
                if (sheet instanceof XSSFSheet) {
                    passValidationsAndComments((XSSFSheet) sheet, handler);
                }
                handler.endDocument();
                if (handler.isInterrupt()) {
                    break;
                }
            }
        }
    }

    /** The sheet's drop-down lists ("A5:A9" ranges and their list formula) and its cell comments. */
    private static void passValidationsAndComments(XSSFSheet sheet, SheetHandler handler) {
        Set<SheetHandler.CellValidation> validations = new LinkedHashSet<>();
        for (XSSFDataValidation validation : sheet.getDataValidations()) {
            String formula = validation.getValidationConstraint().getFormula1();
            String ranges = Arrays.stream(validation.getRegions().getCellRangeAddresses()).map(CellRangeAddress::formatAsString)
                    .collect(Collectors.joining(" "));
            if (formula != null) {
                validations.add(new SheetHandler.CellValidation(sheet.getSheetName(), ranges, formula));
            }
        }
        if (!validations.isEmpty()) {
            handler.handleDataValidation(validations);
        }
        sheet.getRelations().stream().filter(CommentsTable.class::isInstance).findFirst()
                .ifPresent(comments -> handler.handleSheetComments(new HashMap<>(Map.of(sheet.getSheetName(), (CommentsTable) comments))));
    }
}
