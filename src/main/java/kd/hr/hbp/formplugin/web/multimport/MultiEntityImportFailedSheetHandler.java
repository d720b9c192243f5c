/*
 * Rebuilds a multi-sheet import workbook as a streamed failure report, shifting every copied cell
 * one column right so that column 0 can carry each row's error text. The parser calls handleRow
 * once per parsed row. The first row of each new sheet names an entity after a "#". getLogStr uses
 * that entity to find its ImportLogger and the logs keyed by the source row number. Header rows 0
 * to 3 are always copied; a later data row is copied only when it has logs or when full data is
 * distributed, while "DDM_" dropdown sheets are copied verbatim. When
 * MultiSheetHelper.handSheetNames returns true, endDocument writes the workbook, uploads it,
 * records its URL on the main logger and drops the workbook and context.
 */
package kd.hr.hbp.formplugin.web.multimport;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.entity.plugin.ImportLogger.ImportLog;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.form.plugin.impt.ImportContext;
import kd.bos.impt.SheetHandler;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.export.ExportSheetStyle;
import kd.bos.url.UrlService;
import kd.bos.util.FileNameUtils;
import kd.hr.hbp.formplugin.web.imp.HRSheetHandler;
import kd.hr.hbp.formplugin.web.imp.ImportHelper;
import kd.hr.hbp.formplugin.web.multisheet.helper.MultiSheetHelper;

import org.apache.commons.lang3.StringUtils;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.xssf.model.CommentsTable;
import org.apache.poi.xssf.streaming.SXSSFCell;
import org.apache.poi.xssf.streaming.SXSSFRow;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.xml.sax.SAXException;

public class MultiEntityImportFailedSheetHandler extends SheetHandler {
    private static final Log LOG;
    private static final String COLOR = "color";
    private final int ERR_ROW_COUNT = 5000;
    /**
     * Set when any sheet's row 0 lacks a "#"-marked name in column 0 and never reset, so it then
     * holds for every later sheet and is passed on to validation and comment handling.
     */
    private boolean hasErrorCol;
    private SXSSFWorkbook book;
    private Map<String, CellStyle> styles;
    private ImportLogger importLogger;
    private FileService service;
    private ImportContext ctx;
    /**
     * Row being handled; putSXSSFSheet, getLogStr and handleDropdownSheet read its data and styles
     * from here rather than from a parameter, so it must be assigned before they run.
     */
    private ParsedRow currentRow;
    private Map<String, SXSSFSheet> sheets;
    private boolean isDistributeFullData;
    private Map<String, ImportLogger> importLoggerMap;
    private Map<String, String> sheetToEntity = Maps.newHashMap();
    /**
     * Next output row in the current sheet; it falls behind the source row number once error-free
     * rows are skipped, so source numbers look up logs while this index places cells.
     */
    private int cursorRow;
    /**
     * Only set when a sheet is first seen, so it follows the most recently created sheet and
     * assumes each sheet's rows arrive together.
     */
    private boolean isDropdownItemsSheet = false;
    /**
     * Output title row per sheet name, handed to the comment handling.
     */
    private Map<String, SXSSFRow> nameRows;

    public MultiEntityImportFailedSheetHandler(ImportContext ctx, ImportLogger importLogger, FileService service, Map<String, ImportLogger> importLoggerMap, boolean isDistributeFullData) {
        this.styles = new HashMap();
        this.sheets = new HashMap();
        this.nameRows = new HashMap();
        this.setInterrupt(false);
        this.ctx = ctx;
        this.importLogger = importLogger;
        this.service = service;
        // Orders the deleted-row entries by their first element, ascending, before any row is
        // handled.
        importLogger.getDelRows().sort(Comparator.comparingInt((o) -> {
            return o[0];
        }));
        this.importLoggerMap = importLoggerMap;
        this.isDistributeFullData = isDistributeFullData;
    }

    public void handleRow(ParsedRow row) {
        SXSSFSheet sheet = (SXSSFSheet)this.sheets.get(row.getSheetName());
        if (sheet == null) {
            if (this.book == null) {
                // Keeps a window of 1000 rows in memory and flushes older rows to temp files,
                // which are compressed.
                this.book = new SXSSFWorkbook(1000);
                this.book.setCompressTempFiles(true);
            }

            sheet = this.book.createSheet(row.getSheetName());
            // Widens the error-reason column; POI counts width in 1/256 of a character, so this is
            // about 39 characters.
            sheet.setColumnWidth(0, 10000);
            this.isDropdownItemsSheet = row.getSheetName().startsWith("DDM_");
            if (!this.isDropdownItemsSheet) {
                Map<Integer, String> dataJson = row.getData();
                // The entity is the part after the first "#", read from column 1 when column 0 is
                // blank; for example "Staff#abc" maps the sheet to "abc".
                if (StringUtils.isBlank((CharSequence)dataJson.get(0))) {
                    this.sheetToEntity.put(row.getSheetName(), ((String)dataJson.get(1)).split("#")[1]);
                } else {
                    this.sheetToEntity.put(row.getSheetName(), ((String)dataJson.get(0)).split("#")[1]);
                }
            }

            this.sheets.put(row.getSheetName(), sheet);
            // Output rows restart at 0 for each new sheet.
            this.cursorRow = 0;
        }

        this.currentRow = row;
        int currRowNum = row.getRowNum();
        if (this.isDropdownItemsSheet) {
            this.handleDropdownSheet(sheet, currRowNum);
        } else {
            this.handleWorkSheet(row, sheet, currRowNum);
        }

    }

    private void handleWorkSheet(ParsedRow row, SXSSFSheet sheet, int currRowNum) {
        if (currRowNum == 0) {
            String entityName = (String)this.currentRow.get(0);
            if (StringUtils.isBlank(entityName) || !entityName.contains("#")) {
                this.hasErrorCol = true;
            }
        }

        // Source row 3 is the title row: its output row gets the error-reason header in column 0
        // and is remembered in nameRows.
        if (currRowNum == 3) {
            SXSSFRow nameRow = this.getRow(sheet, currRowNum);
            this.nameRows.put(row.getSheetName(), nameRow);
            nameRow.createCell(0).setCellValue(ResManager.loadKDString("错误原因", "MultiEntityImportFailedSheetHandler_0", "hrmp-hbp-formplugin", new Object[0]));
        } else if (currRowNum > 3 && !this.getLogStr(sheet, currRowNum, 3) && !this.isDistributeFullData) {
            // data rows without errors are only kept when all data is distributed
            return;
        }

        // By this point getLogStr has already written the joined log text into column 0 of the
        // cursor row; an error-free row is dropped unless full data is distributed, and the cursor
        // does not advance.
        Iterator iterator = this.currentRow.getData().entrySet().iterator();

        while(iterator.hasNext()) {
            Entry<Integer, String> entry = (Entry)iterator.next();
            // Passes cursorRow, so putSXSSFSheet applies title styling on output row 3, which
            // matches source row 3 only if rows 0 to 2 all arrived.
            this.putSXSSFSheet(sheet, this.cursorRow, 3, entry);
        }

        ++this.cursorRow;
    }

    private void putSXSSFSheet(SXSSFSheet sheet, int currRowNum, int titleRowIndex, Entry<Integer, String> entry) {
        // Each copied column is expected to have a style entry; on the title row this JSON object
        // is changed in place.
        JSONObject styleObj = (JSONObject)this.currentRow.getStyles().get(entry.getKey());
        int cellIndex = this.countIndex((Integer)entry.getKey());
        SXSSFCell sxssfCell = this.getRow(sheet, currRowNum).createCell(cellIndex);
        // Title cells get a grey background, red text when the header starts with "*", and a
        // column that widens but never shrinks.
        if (currRowNum == titleRowIndex) {
            styleObj.put("bg", Short.valueOf(IndexedColors.GREY_25_PERCENT.getIndex()));
            if (((String)entry.getValue()).startsWith("*")) {
                styleObj.put("color", Short.valueOf(IndexedColors.RED.getIndex()));
            }

            int cellWidth = ImportHelper.calcColumnWidth((String)entry.getValue(), 0);
            if (cellWidth > sheet.getColumnWidth(cellIndex)) {
                sheet.setColumnWidth(cellIndex, cellWidth);
            }
        }

        // Output row 1 gets a wrapping highlight style, and its width is reset from the text
        // before the first line separator, so extra lines of a description do not widen the
        // column.
        if (currRowNum == 1) {
            CellStyle textHighLightStyle = (new ExportSheetStyle(sheet.getWorkbook(), "")).getTextHighLightStyle();
            textHighLightStyle.setWrapText(true);
            sxssfCell.setCellStyle(textHighLightStyle);
            String cellValue = (String)entry.getValue();
            int lineSeparatorIndex = cellValue.indexOf(System.getProperty("line.separator"));
            cellValue = lineSeparatorIndex > 0 ? cellValue.substring(0, lineSeparatorIndex) : cellValue;
            sheet.setColumnWidth(cellIndex, ImportHelper.calcColumnWidth(cellValue, 0));
        } else {
            CellStyle customCellStyle = this.getCellStyle(styleObj);
            if (customCellStyle != null) {
                sxssfCell.setCellStyle(customCellStyle);
            }
        }

        // With a format set, "12.50" is stored as the number 12.5, while "abc" fails BigDecimal
        // parsing and stays text.
        String fmt = styleObj.getString("fmt");
        if (StringUtils.isNotBlank(fmt)) {
            try {
                sxssfCell.setCellValue((new BigDecimal((String)entry.getValue())).doubleValue());
            } catch (NumberFormatException e) {
                sxssfCell.setCellValue((String)entry.getValue());
            }
        } else {
            sxssfCell.setCellValue((String)entry.getValue());
        }

    }

    /**
     * Returns true and writes the message cell only when the entity's logger has logs for this
     * source row; a missing logger, cache or row yields an empty list and false.
     */
    private boolean getLogStr(SXSSFSheet sheet, int currRowNum, int titleRowIndex) {
        String entityName = (String)this.sheetToEntity.get(sheet.getSheetName());
        List<ImportLog> logs = (List)Optional.ofNullable(this.importLoggerMap.get(entityName)).map((importLoggers) -> {
            return importLoggers.getLogCache();
        }).map((importLogger) -> {
            return (List)importLogger.get(currRowNum);
        }).orElseGet(Lists::newArrayList);
        if (!logs.isEmpty()) {
            String mergeLogStr;
            // Data rows up to 5000 below the title get the full text: source row 5003 passes, and
            // 5004 gets the generic localized message.
            if (currRowNum - titleRowIndex <= 5000) {
                StringBuilder sb = new StringBuilder();
                Iterator iterator = logs.iterator();

                while(iterator.hasNext()) {
                    ImportLog importLog = (ImportLog)iterator.next();
                    // Each message ends with exactly one ";" and is followed by a line separator.
                    if (!importLog.toString().endsWith(";")) {
                        sb.append(importLog.toString()).append(";");
                    } else {
                        sb.append(importLog.toString());
                    }

                    sb.append(System.lineSeparator());
                    // cut the message to 4000 characters, ending with "..."
                    if (sb.length() > 4000) {
                        // For example, a builder of 4010 characters keeps its first 3997 plus
                        // "...", exactly 4000.
                        sb.replace(3997, 4000, "...").setLength(4000);
                        break;
                    }
                }

                mergeLogStr = sb.toString();
            } else {
                mergeLogStr = ResManager.loadKDString("导入失败，请检查行数据。", "MultiEntityImportFailedSheetHandler_1", "hrmp-hbp-formplugin", new Object[0]);
            }

            // Written at cursorRow, not the source row, so the message sits on the row that
            // handleWorkSheet is about to fill.
            SXSSFCell cell = this.getRow(sheet, this.cursorRow).createCell(0);
            JSONObject styleObj = new JSONObject();
            styleObj.put("color", Short.valueOf(IndexedColors.RED.getIndex()));
            cell.setCellStyle(this.getCellStyle(styleObj));
            cell.setCellValue(mergeLogStr);
            return Boolean.TRUE;
        } else {
            return Boolean.FALSE;
        }
    }

    /**
     * Dropdown cells keep their source row and column, with no shift for an error column, and are
     * forced to string type.
     */
    private void handleDropdownSheet(SXSSFSheet sheet, int currRowNum) {
        Iterator iterator = this.currentRow.getData().entrySet().iterator();

        while(iterator.hasNext()) {
            Entry<Integer, String> entry = (Entry)iterator.next();
            SXSSFCell cell = this.getRow(sheet, currRowNum).createCell((Integer)entry.getKey());
            cell.setCellType(CellType.STRING);
            cell.setCellValue((String)entry.getValue());
        }

    }

    // shifts data one column right, column 0 holds the error reason
    private int countIndex(int index) {
        return ++index;
    }

    private CellStyle getCellStyle(JSONObject style) {
        // Styles are cached by format (text "@" by default), background, colour and alignment; a
        // plain cell with no other settings gives the key "@_-_null_-_null_-_null".
        String defaultFmt = (String)style.getOrDefault("fmt", "@");
        String align = style.getString("align");
        Short backGround = style.getShort("bg");
        Short titleColor = style.getShort("color");
        String styleStr = String.format(Locale.ROOT, "%s_-_%d_-_%d_-_%s", defaultFmt, backGround, titleColor, align);
        CellStyle customCellStyle = (CellStyle)this.styles.get(styleStr);
        if (customCellStyle == null) {
            // On a cache miss the shared helper is given the format, colours, key, cache map and
            // this workbook.
            customCellStyle = HRSheetHandler.getCellStyle(defaultFmt, backGround, titleColor, styleStr, this.styles, this.book);
        }

        return customCellStyle;
    }

    /**
     * Returns the existing row or creates it, so several writers can add cells to one output row.
     */
    public SXSSFRow getRow(SXSSFSheet sheet, int intdexRow) {
        SXSSFRow row = sheet.getRow(intdexRow);
        if (row == null) {
            row = sheet.createRow(intdexRow);
        }

        return row;
    }

    public void endDocument() throws SAXException {
        super.endDocument();
        // The helper's result both sets the interrupt flag and decides whether the report is
        // written.
        boolean flag = MultiSheetHelper.handSheetNames(this.getSheetNames(), this.getSheetName());
        this.setInterrupt(flag);
        if (flag) {
            try {
                ByteArrayOutputStream os = new ByteArrayOutputStream();
                Throwable primaryException = null;

                try {
                    // hide the dropdown item sheets
                    Set<Integer> ddlSheetIndex = new HashSet();
                    // Indexes are gathered first and hidden in a second pass; here any name
                    // containing "DDM_" counts, while handleRow tests only the prefix.
                    this.book.forEach((sheet) -> {
                        if (sheet.getSheetName().contains("DDM_") && this.book.getSheetIndex(sheet.getSheetName()) >= 0) {
                            ddlSheetIndex.add(this.book.getSheetIndex(sheet.getSheetName()));
                        }

                    });
                    ddlSheetIndex.forEach((index) -> {
                        this.book.setSheetHidden(index, true);
                    });
                    this.book.write(os);
                    byte[] data = os.toByteArray();
                    TempFileCache tempFile = CacheFactory.getCommonCacheFactory().getTempFileCache();
                    LocalDate now = LocalDate.now();
                    // Month and day, zero-padded: 7 March gives "0307".
                    String dateStr = String.format(Locale.ROOT, "%02d%02d", now.getMonthValue(), now.getDayOfMonth());
                    String tempFileName = String.format(ResManager.loadKDString("导入失败_%1$s_%2$s.xlsx。", "MultiEntityImportFailedSheetHandler_2", "hrmp-hbp-formplugin", new Object[0]), this.ctx.getListName(), dateStr);
                    // Removes ASCII and full-width punctuation and spaces; the ASCII dot is not in
                    // the class, so ".xlsx" survives.
                    String fileName = tempFileName.replaceAll("[\n`~!@#$%^&*()+=|{}':;',\\[\\]<>/?~\uff01@#\uffe5%\u2026\u2026&*\uff08\uff09\u2014\u2014+|{}\u3010\u3011\u2018\uff1b\uff1a\u201d\u201c\u2019\u3002\uff0c \u3001\uff1f]", "");
                    // The bytes go to the temp cache first and are read back from that URL as the
                    // stream for the permanent upload.
                    String url = tempFile.saveAsUrl(fileName, data, data.length);
                    RequestContext rc = RequestContext.getOrCreate();
                    // A random UUID after the bill form id gives each export its own storage path.
                    String path = FileNameUtils.getExportFileName(rc.getTenantId(), rc.getAccountId(), this.ctx.getAppId(), this.ctx.getBillFormId() + UUID.randomUUID().toString(), fileName);
                    url = this.service.upload(new FileItem(fileName, path, tempFile.getInputStream(url)));
                    this.importLogger.setErrFile(UrlService.getAttachmentFullUrl(url));
                } catch (Throwable e1) {
                    primaryException = e1;
                    throw e1;
                } finally {
                    if (os != null) {
                        if (primaryException != null) {
                            try {
                                os.close();
                            } catch (Throwable closeException) {
                                primaryException.addSuppressed(closeException);
                            }
                        } else {
                            os.close();
                        }
                    }

                }
            } catch (Exception exp) {
                // A KDBizException keeps its message; any other exception is wrapped with a
                // generic localized message.
                throw new KDBizException(exp, new ErrorCode("", exp instanceof KDBizException ? exp.getMessage() : ResManager.loadKDString("数据文件生成失败，请查看日志分析。", "MultiEntityImportFailedSheetHandler_3", "hrmp-hbp-formplugin", new Object[0])), new Object[0]);
            } finally {
                // Runs whether or not writing succeeded; a failed close is only logged, and the
                // cleared references leave later calls with no workbook, context or logger.
                try {
                    if (this.book != null) {
                        this.book.close();
                    }
                } catch (IOException e) {
                    LOG.error(e);
                }

                this.ctx = null;
                this.sheets.clear();
                this.book = null;
                this.importLogger = null;
            }

        }
    }

    public void handleDataValidation(Set<CellValidation> cellValidations) {
        // Validation rules are applied to the copied sheets, taking into account whether an error
        // column was detected.
        HRSheetHandler.handleDataValidation(cellValidations, this.sheets, this.hasErrorCol);
    }

    public void handleSheetComments(Map<String, CommentsTable> comments) {
        // Comments are placed using the remembered title rows, with the full-data flag inverted.
        HRSheetHandler.handleSheetComments(comments, !this.isDistributeFullData, this.book, this.nameRows, this.hasErrorCol);
    }

    static {
        LOG = LogFactory.getLog(MultiEntityImportFailedSheetHandler.class);
    }
}
