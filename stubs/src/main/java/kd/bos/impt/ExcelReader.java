/* Stand-in of the host platform (low-code business platform API): the members this project calls, plain and in memory. */
package kd.bos.impt;

import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSONObject;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

/** Reads a workbook with POI and hands each row to the handler (handleRow), then endDocument per sheet. */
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
                handler.endDocument();
                if (handler.isInterrupt()) {
                    break;
                }
            }
        }
    }
}
