/* Stand-in of the host platform: the import page's part for the example start (workbooks, running an import, showing its log). */
package host;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.ValueMapItem;
import com.alibaba.fastjson.JSONObject;

import kd.bos.data.ImportLogHelper;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.CreateDateProp;
import kd.bos.entity.property.CreaterProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.BillStatusProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MultiLangTextProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.TextProp;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportContext;
import kd.hr.hbp.business.multimpt.MultiSheetListDataExporter;
import kd.hr.hbp.formplugin.web.multisheet.helper.MultiSheetHelper;

public class ImportRun {
    private static final Map<String, XSSFWorkbook> BOOKS = new LinkedHashMap<>();

    /** A field of the given kind ("name:kind=arg"). */
    static IDataEntityProperty property(Store store, String field) {
        String[] parts = field.split(":", 2);
        String[] kind = parts[1].split("=", 2);
        switch (kind[0]) {
            case "decimal":
                return new DecimalProp(parts[0]);
            case "integer":
                return new IntegerProp(parts[0]);
            case "long":
                return new LongProp(parts[0]);
            case "date":
                return new DateProp(parts[0]);
            case "boolean":
                return new BooleanProp(parts[0]);
            case "datetime":
                kd.bos.entity.property.DateTimeProp dateTime = new kd.bos.entity.property.DateTimeProp(parts[0]);
                dateTime.setTimeZoneTransType(kind.length > 1 ? Integer.parseInt(kind[1]) : 0);
                return dateTime;
            case "createdate":
                return new CreateDateProp(parts[0]);
            case "creator":
                return new CreaterProp(parts[0], kind[1]);
            case "combo":
                ComboProp combo = new ComboProp(parts[0]);
                for (String item : kind[1].split(",")) {
                    combo.getComboItems().add(new ValueMapItem(item.split("/")[0], item.split("/")[1]));
                }
                return combo;
            case "billstatus":
                return new BillStatusProp(parts[0]);
            case "locale":
                return new MultiLangTextProp(parts[0]);
            case "parent":
                return new kd.bos.entity.property.ParentBasedataProp(parts[0], kind[1]);
            case "group":
                return new kd.bos.entity.property.GroupProp(parts[0], kind[1]);
            case "entry":
                // As on the platform, an entry's row type is named by the entry's key; it keeps the declared entity's caption.
                EntryType entryType = new EntryType(parts[0]);
                entryType.setDisplayName(((kd.bos.entity.EntityType) store.type(kind[1].split("/")[0])).getDisplayName());
                store.type(kind[1].split("/")[0]).getProperties().forEach(entryType::addProperty);
                EntryProp entry = new EntryProp(parts[0], entryType);
                entry.setDefaultRows(kind[1].contains("/") ? Integer.parseInt(kind[1].split("/")[1]) : 0);
                return entry;
            default:
                return new TextProp(parts[0]);
        }
    }

    static void cells(String file, String sheetName, int rowNum, String cells) {
        // Workbooks are kept in memory by file name until save writes them out, so a later cells
        // call for the same file adds to the same workbook.
        XSSFWorkbook book = BOOKS.computeIfAbsent(file, name -> new XSSFWorkbook());
        Sheet sheet = book.getSheet(sheetName) == null ? book.createSheet(sheetName) : book.getSheet(sheetName);
        // POI's createRow replaces any row already at that index, so writing a row number twice
        // keeps only the second write's cells.
        Row row = sheet.createRow(rowNum);
        // The -1 limit keeps trailing empty cells: "a||b" gives three values, and only columns 0
        // and 2 get cells.
        String[] values = cells.split("\\|", -1);
        for (int col = 0; col < values.length; col++) {
            if (!values[col].isEmpty()) {
                row.createCell(col).setCellValue(values[col]);
            }
        }
    }

    /** Writes the workbook into the file service; its url. */
    static String save(String file) {
        try (OutputStream os = Files.newOutputStream(Files.createDirectories(FileServiceFactory.root()).resolve(file))) {
            BOOKS.get(file).write(os);
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
        // Returns the file name as given, since the file is saved under the file service root by
        // that name.
        return file;
    }

    /** Writes the workbook into the file service, runs the plug-in on it and prints the log and the failed rows. */
    static void run(PrintStream out, String pluginClass, String entity, String importType, String file) throws ReflectiveOperationException {
        save(file);
        ImportContext ctx = new ImportContext(entity, List.of(file));
        if (!"-".equals(importType)) {
            ctx.getOption().put("importtype", importType);
        }
        BatchImportPlugin plugin = (BatchImportPlugin) Class.forName(pluginClass).getConstructor().newInstance();
        plugin.setContext(ctx);
        plugin.run();
        JSONObject log = ImportLogHelper.get(ctx.getLogId());
        out.println("  log: total " + log.get("total") + ", failed " + log.get("failed") + ", progress " + ctx.getProgress().get(ctx.getProgress().size() - 1) + "%");
        ctx.getLogger(file).getLogCache().forEach((row, logs) -> out.println("  row " + row + ": " + logs));
        String errFile = log.getJSONObject("info").getJSONObject(file).getString("errFile");
        if (errFile != null) {
            out.println("  failed rows file: " + Path.of(errFile).getFileName());
            printWorkbook(out, Path.of(errFile));
        }
    }

    static void printWorkbook(PrintStream out, Path file) {
        DataFormatter formatter = new DataFormatter();
        try (InputStream in = Files.newInputStream(file); Workbook book = WorkbookFactory.create(in)) {
            for (Sheet sheet : book) {
                for (Row row : sheet) {
                    StringJoiner cells = new StringJoiner(" | ");
                    // getLastCellNum is one past the last cell's index, and a missing cell in
                    // between prints as an empty column.
                    for (int col = 0; col < row.getLastCellNum(); col++) {
                        Cell cell = row.getCell(col);
                        cells.add(cell == null ? "" : formatter.formatCellValue(cell).trim());
                    }
                    out.println("    " + sheet.getSheetName() + " " + row.getRowNum() + ": " + cells);
                }
                sheet.getDataValidations().forEach(list -> out.println("    " + sheet.getSheetName() + " drop-down "
                        + list.getRegions().getCellRangeAddress(0).formatAsString() + ": " + list.getValidationConstraint().getFormula1()));
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The multi-sheet template of the record: its file name, then each sheet's rows 0, 2 and 3. */
    static void template(PrintStream out, DynamicObject template) {
        MultiSheetListDataExporter exporter = MultiSheetHelper.getMultiSheetTemplate(template);
        out.println("  file: " + MultiSheetHelper.getExportFileName(java.time.LocalDate.now(), template));
        List<DynamicObject> templates = new java.util.ArrayList<>(List.of(template.getDynamicObject("mainentitytmpl")));
        template.getDynamicObjectCollection("assocentitytmplentry").forEach(row -> templates.add(row.getDynamicObject("assocentitytmpl")));
        for (DynamicObject sheetTemplate : templates) {
            String sheetName = EntityMetadataCache.getDataEntityType(sheetTemplate.getString("bizobject.number")).getDisplayName().getLocaleValue();
            for (int rowNum : new int[]{0, 2, 3}) {
                StringJoiner cells = new StringJoiner(" | ");
                exporter.getSheet(sheetName).getRow(rowNum).forEach(cell -> cells.add(cell.getStringCellValue()));
                out.println("    " + sheetName + " " + rowNum + ": " + cells);
            }
        }
    }

    /** A record's fields: base data by number, entries as their rows. */
    static String text(DynamicObject row) {
        StringJoiner fields = new StringJoiner(", ", "{", "}");
        for (IDataEntityProperty property : row.getDynamicObjectType().getProperties()) {
            Object value = row.get(property.getName());
            if (value instanceof DynamicObject) {
                value = ((DynamicObject) value).get("number");
            } else if (value instanceof List) {
                StringJoiner rows = new StringJoiner(", ", "[", "]");
                ((List<?>) value).forEach(item -> rows.add(text((DynamicObject) item)));
                value = rows;
            } else if (value instanceof Date) {
                value = new SimpleDateFormat("yyyy-MM-dd").format((Date) value);
            }
            if (value != null) {
                fields.add(property.getName() + "=" + value);
            }
        }
        return fields.toString();
    }
}
