/*
 * Helpers that finish an SXSSF (streaming POI) workbook used as an import template: they add list
 * dropdowns to ranges, copy header-row cell comments from a CommentsTable, and create cell styles.
 * Range strings such as "B3:D7" go through splitRange, then charsToNumber, then countIndex, which
 * turns the column letters into 0-based indexes. The row numbers stay 1-based until
 * handleDataValidation converts them. Every column index is shifted one to the right when
 * hasErrorCol is false. handleSheetComments empties its input map after copying, so the same
 * comments are not added again by a later call.
 */
package kd.hr.hbp.formplugin.web.imp;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.impt.SheetHandler;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Comment;
import org.apache.poi.ss.usermodel.DataValidation;
import org.apache.poi.ss.usermodel.DataValidationConstraint;
import org.apache.poi.ss.usermodel.DataValidationHelper;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.util.CellAddress;
import org.apache.poi.ss.util.CellRangeAddressList;
import org.apache.poi.xssf.model.CommentsTable;
import org.apache.poi.xssf.streaming.SXSSFCell;
import org.apache.poi.xssf.streaming.SXSSFDrawing;
import org.apache.poi.xssf.streaming.SXSSFRow;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFClientAnchor;
import org.apache.poi.xssf.usermodel.XSSFComment;
import org.apache.poi.xssf.usermodel.XSSFDataValidation;

public class HRSheetHandler {

    private static final Log LOG = LogFactory.getLog(HRSheetHandler.class);

    /***
     * 解析下拉框所在excel单元格范围，转为poi识别格式
     *  @param subRange "B3:D7"或"B4"
     * @param hasErrorCol true:无异常列, false:首列异常列
     * @return 依次为列号、行号
     */
    private static List<Integer> splitRange(String[] subRange, boolean hasErrorCol) {
        // Holds a column index followed by a 1-based row number for each endpoint, so "B4" yields
        // two entries and "B3:D7" yields four.
        List<Integer> range = new ArrayList<>();
        try {
            for (int n = 0; n < subRange.length; n++) {
                int begin = 0;
                // The first character is always counted as a column letter; charsToNumber then
                // rejects it with -1 if it is not a letter, e.g. "3B".
                int end = 1;
                // 字符串长度
                int len = subRange[n].length();
                // Stops at the first character outside A–Z, so "AB12" ends with end = 2 and the
                // row part is "12".
                for (; end < len; end++) {
                    char c = subRange[n].charAt(end);
                    // 遇到非大写字母时，前面为列字母，后面为行号
                    if (c < 'A' || c > 'Z') {
                        break;
                    }
                }
                range.add(HRSheetHandler.charsToNumber(subRange[n].substring(begin, end), hasErrorCol));
                // A block with no digits, such as "B", throws here on an empty string after its
                // column was added, leaving an odd-sized list.
                range.add(Integer.parseInt(subRange[n].substring(end)));
            }
        } catch (Exception e) {
            LOG.error(e);
        }
        return range;
    }

    /**
     * @param hasErrorCol true:无异常列, false:首列异常列
     * hasErrorCol 为 false 时 index + 1
     */
    private static int countIndex(int index, boolean hasErrorCol) {
        // True leaves the index unchanged; false shifts it one column right to make room for a
        // leading column.
        if (hasErrorCol) {
            return index;
        } else {
            index++;
            return index;
        }
    }

    /***
     * @Desc 转换excel列英文为数字:A:0~Z:25（hasErrorCol 为 false 时顺延一位）
     * @param hasErrorCol true:无异常列, false:首列异常列
     * @return 列号，不合法时为 -1
     */
    private static int charsToNumber(String leter, boolean hasErrorCol) {
        if (leter == null || leter.isEmpty()) {
            return -1;
        }
        // 转为大写字母
        String upperLetter = leter.toUpperCase(Locale.ROOT);
        // 检查大写字母组合的合法性
        if (!upperLetter.matches("[A-Z]+")) {
            return -1;
        }
        // Accumulated in a long so the check below can see values past Integer.MAX_VALUE before
        // the cast.
        long num = 0L;
        long base = 1L;
        // 从最后一个字母开始处理 A~Z => 0~25 AA~ZZ => 26~701 (base 依次为 1,26,676...)
        for (int i = upperLetter.length() - 1; i >= 0; i--) {
            char ch = upperLetter.charAt(i);
            // Bijective base-26 read from the right: "AB" gives B = 2, then A adds 1 × 26, so 28,
            // and the 0-based index is 27.
            num += (ch - 'A' + 1) * base;
            base *= 26;
            if (num > Integer.MAX_VALUE) {
                return -1;
            }
        }
        // Converts the 1-based column number to a 0-based index, then applies the column shift.
        return countIndex((int) num - 1, hasErrorCol);
    }

    public static void handleDataValidation(Set<SheetHandler.CellValidation> dataValidations, Map<String, SXSSFSheet> sheetMap,
                                    boolean hasErrorCol) {
        for (SheetHandler.CellValidation cellValidator : dataValidations) {
            SXSSFSheet sheet = sheetMap.get(cellValidator.getSheetName());
            DataValidationHelper helper = sheet.getDataValidationHelper();
            // Upper-casing lets lowercase letters parse; several ranges can be given, separated by
            // single spaces.
            String[] rangeStr = cellValidator.getRange().toUpperCase(Locale.ROOT).split(" ");
            if (rangeStr == null || rangeStr.length <= 0) {
                continue;
            }
            for (String rg : rangeStr) {
                List<Integer> range = splitRange(rg.split(":"), hasErrorCol);
                int rgCount = range.size();
                CellRangeAddressList addressList = null;
                // A -1 entry means a column could not be parsed, so no dropdown is added for this
                // block.
                if (range.contains(-1)) {
                    // 如果表格范围格式不对，则无法设置表格下拉框
                    if (LOG.isInfoEnabled()) {
                        LOG.info("handleDataValidation ranges can not find");
                    }
                } else {
                    if (rgCount == 2) {
                        // "B4" with hasErrorCol true gives [1, 4], i.e. row 3 to row 3 and column
                        // 1 to column 1 in 0-based POI terms.
                        addressList = new CellRangeAddressList(range.get(1) - 1, range.get(1) - 1, range.get(0), range.get(0));
                    } else if (rgCount == 4) {
                        // "B3:D7" gives [1, 3, 3, 7], i.e. rows 2–6 and columns 1–3; with
                        // hasErrorCol false the columns become 2–4.
                        addressList = new CellRangeAddressList(range.get(1) - 1, range.get(3) - 1, range.get(0), range.get(2));
                    }
                    if (addressList != null) {
                        // The validation text is used as a list formula, so the allowed values
                        // come from whatever that formula references.
                        DataValidationConstraint cons = helper.createFormulaListConstraint(cellValidator.getValidation());
                        // 使用上面配置，构造DataValidation 对象
                        DataValidation dataValidation = helper.createValidation(cons, addressList);
                        // For XSSF validations, POI gives this flag the opposite sense: true keeps
                        // the dropdown arrow visible.
                        if (dataValidation instanceof XSSFDataValidation) {
                            dataValidation.setSuppressDropDownArrow(true);
                            dataValidation.setShowErrorBox(true);
                        } else {
                            dataValidation.setSuppressDropDownArrow(false);
                        }
                        sheet.addValidationData(dataValidation);
                    }
                }
            }
        }
    }

    /***
     * @Desc excel备注header字段说明
     * @param hasErrorCol true:无异常列, false:首列异常列
     */
    public static void handleSheetComments(Map<String, CommentsTable> sheetNameComments, boolean hasHelp,
                                    SXSSFWorkbook wb, Map<String, SXSSFRow> sheetNameRowMap, boolean hasErrorCol) {
        // 0-based header row: 3 when a help row comes before it, otherwise 2; comments on any
        // other row are ignored.
        final int headRow = hasHelp ? 3 : 2;
        if (!sheetNameComments.isEmpty()) {
            for (Map.Entry<String, CommentsTable> sheetNameCommentsItem : sheetNameComments.entrySet()) {
                String sheetName = sheetNameCommentsItem.getKey();
                SXSSFSheet sheet = wb.getSheet(sheetName);
                SXSSFRow sxssfRow = sheetNameRowMap.get(sheetNameCommentsItem.getKey());
                // Sheets with no registered header row are skipped, and their comments are dropped
                // when the map is cleared.
                if (null == sxssfRow) {
                    continue;
                }
                // A single drawing patriarch per sheet holds every comment added to that sheet.
                SXSSFDrawing patr = sheet.createDrawingPatriarch();
                Iterator<CellAddress> cellAddresses = sheetNameCommentsItem.getValue().getCellAddresses();
                while (cellAddresses.hasNext()) {
                    CellAddress next = cellAddresses.next();
                    XSSFComment cellComment = sheetNameCommentsItem.getValue().findCellComment(next);
                    SXSSFCell cell = sxssfRow.getCell(countIndex(next.getColumn(), hasErrorCol));
                    if (cellComment.getRow() != headRow) {
                        continue;
                    }
                    // 起始列，起始行，结束列，结束行
                    Comment comment = patr.createCellComment(new XSSFClientAnchor(0, 0, 0, 0,
                        (short) countIndex(cellComment.getColumn(), hasErrorCol), headRow, (short) countIndex(cellComment.getColumn(), hasErrorCol) + 2, 5));
                    comment.setString(cellComment.getString());
                    ((Cell) cell).setCellComment(comment);
                }
            }
            // Empties the caller's map so that a repeated call does not attach the comments twice.
            sheetNameComments.clear();
        }
    }

    public static CellStyle getCellStyle(String format, Short bg, Short color, String cellconfig, Map<String, CellStyle> cellStyles,
                                  SXSSFWorkbook wb) {
        // Always creates a new style and stores it under cellconfig, replacing any earlier entry;
        // the map is not checked first.
        cellStyles.put(cellconfig, wb.createCellStyle());
        CellStyle style = cellStyles.get(cellconfig);
        style.setDataFormat(wb.createDataFormat().getFormat(format));
        if (bg != null) {
            style.setFillForegroundColor(bg);
            // The fill colour only shows when the pattern is solid foreground.
            style.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        }
        if (color != null) {
            // A new font is created on every call, even when the colour matches an earlier one.
            Font font = wb.createFont();
            font.setColor(color);
            style.setFont(font);
        }
        return style;
    }

}
