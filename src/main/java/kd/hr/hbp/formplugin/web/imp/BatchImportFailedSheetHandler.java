/*
 * Rebuilds an uploaded import workbook as an error file that keeps only the rows that failed, with
 * each row's merged error messages in a leading column. Rows arrive one by one through handleRow.
 * The first sheet goes through handleWorkSheet, which works out the header layout, skips rows
 * covered by the logger's delete ranges and packs the remaining rows together using cursorRowNum.
 * Later sheets and the dropdown sheet are copied cell by cell, and cell styles are cached by a
 * composite key. When endDocument runs for the last sheet, the workbook is written and uploaded,
 * its URL is stored on the ImportLogger, and the handler's state is released.
 */
package kd.hr.hbp.formplugin.web.imp;

import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.form.plugin.impt.ImportContext;
import kd.bos.impt.SheetHandler;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.url.UrlService;
import kd.bos.util.FileNameUtils;
import kd.hr.hbp.common.util.HRStringUtils;

import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.xssf.model.CommentsTable;
import org.apache.poi.xssf.streaming.SXSSFCell;
import org.apache.poi.xssf.streaming.SXSSFRow;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.xml.sax.SAXException;

public class BatchImportFailedSheetHandler extends SheetHandler {

	private final static Log LOG = LogFactory.getLog(BatchImportFailedSheetHandler.class);

	// 颜色
	private final static String COLOR = "color";
	private final static String HRMP_HBP_FORMPLUGIN = "hrmp-hbp-formplugin";

	private SXSSFWorkbook book;
	private Map<String, CellStyle> styles = new HashMap<>();

	/**
	 * 导入错误日志对象
	 */
	private ImportLogger importLogger;

	/**
	 * 文件服务类
	 */
	private FileService service;

	/**
	 * 导入错误字符串最长长度
	 */
	private static final int INT_4000 = 4000;
	private ImportContext ctx;
	/**
	 * Next output row on the first sheet. It advances only for rows actually written, so failed
	 * rows are packed together with no gaps where skipped rows were.
	 */
	private int cursorRowNum;
	private ParsedRow currentRow;
	private Map<String, SXSSFSheet> sheets = new HashMap<>();
	/**
	 * True when column 0 of the source already holds error reasons. It decides whether source
	 * columns keep their index or are shifted right by one.
	 */
	private boolean hasErrorCol;
	// 超过5000条时只写入通用错误信息
	private final int ERR_ROW_COUNT = 5000;
	/**
	 * Set from row 2: the new layout has one more header row, so its title row is 3 instead of 2.
	 */
	private boolean isNewFormat = true;

	public ParsedRow getCurrentRow() {
		return currentRow;
	}

	public void setCurrentRow(ParsedRow currentRow) {
		this.currentRow = currentRow;
	}

	public BatchImportFailedSheetHandler(ImportContext ctx, ImportLogger importLogger, FileService service) {
		this.setInterrupt(false);
		this.ctx = ctx;
		this.importLogger = importLogger;
		this.service = service;
		// Sorting the ranges by their start lets isRowSucceed stop at the first range that has not
		// ended before the row being checked.
		importLogger.getDelRows().sort((o1, o2) -> {
			int b1 = o1[0];
			int b2 = o2[0];
			return b1 - b2;
		});
	}

	private boolean isDropdownItemsSheet = false;

	/**
	 * 提取字段名称与表头的对应，用于添加校验
	 */
	private Map<String, SXSSFRow> nameRows = new HashMap<>();

	@Override
	public void handleRow(ParsedRow row) {
		SXSSFSheet sheet = sheets.get(row.getSheetName());
		if (sheet == null) {
			if (book == null) {
				// SXSSF keeps only the latest 1000 rows in memory and flushes older ones to
				// compressed temp files, so rows are written in ascending order.
				book = new SXSSFWorkbook(1000);
				book.setCompressTempFiles(true);
			}
			sheet = (SXSSFSheet)book.createSheet(row.getSheetName());
			// 第一个sheet页，也就是工作数据内容表格，作为错误原因的父列，设置单元格宽度
			if (sheets.size() == 0) {
				sheet.setColumnWidth(0, 10000);
			}
			// The flag is refreshed only when a sheet first appears, so it stays right for that
			// sheet's later rows as long as sheets arrive one after another.
			isDropdownItemsSheet = "dropdown_items_sheet".equals(row.getSheetName());
			sheets.put(row.getSheetName(), sheet);
		}
		currentRow = row;
		int currRowNum = row.getRowNum();
		if (isDropdownItemsSheet) {
			// 下拉选项sheet页直接按字符串写入
			handleDropdownSheet(sheet, currRowNum);
			return;
		}
		// While the first sheet's rows are handled, it is the only sheet in the map; any sheet
		// seen later is copied unchanged.
		if (sheets.size() > 1) {
			handleSheet(sheet, currRowNum);
		} else {
			handleWorkSheet(row, sheet, currRowNum);
		}
	}

	private void handleWorkSheet(ParsedRow row, SXSSFSheet sheet, int currRowNum) {
		if (currRowNum == 0) {
			String entityName = currentRow.get(0);
			// 判断是否存在错误原因列
			if (StringUtils.isBlank(entityName) || !entityName.contains("#")) {
				// A blank first cell, or one without the header code's "#", means the file already
				// has an error-reason column at index 0. Its old values are then dropped and the
				// other columns keep their index.
				this.hasErrorCol = true;
			}
		}
		if (currRowNum == 2) {
			// When an error column exists, column 1 is read so that the old reason text in column
			// 0 is not tested.
			isNewFormat = !((String)row.getData().get(hasErrorCol ? 1 : 0)).contains(" # ");
		}
		int titleRowIndex = isNewFormat ? 3 : 2;
		// 表头行写入错误原因列标题
		if (currRowNum == titleRowIndex) {
			// The title goes to cursorRowNum, which equals the source index when every header row
			// has arrived. The row is kept in nameRows for the comment handling.
			SXSSFRow nameRow = getRow(sheet, cursorRowNum);
			nameRows.put(row.getSheetName(), nameRow);
			SXSSFCell cell = nameRow.createCell(0);
			// 错误原因
			cell.setCellValue(ResManager.loadKDString("错误原因", "BatchImportFailedSheetHandler_0",
					HRMP_HBP_FORMPLUGIN, new Object[0]));
		}
		// 表头之后的数据行拼装错误日志
		else if (currRowNum > titleRowIndex) {
			// 添加错误日志
			if (isRowSucceed(importLogger.getDelRows(), currRowNum)) {
				// Rows inside a delete range produce no output and do not advance cursorRowNum.
				return;
			}
			getLogStr(sheet, currRowNum, titleRowIndex);
		}
		for (Map.Entry<Integer, String> entry : currentRow.getData().entrySet()) {
			putSXSSFSheet(sheet, currRowNum, titleRowIndex, entry);
		}
		cursorRowNum++;
	}

	private void putSXSSFSheet(SXSSFSheet sheet, int currRowNum, int titleRowIndex, Map.Entry<Integer, String> entry) {
		// The old reason in column 0 is dropped, because getLogStr writes the new one there.
		if (hasErrorCol && entry.getKey() == 0) {
			return;
		}
		JSONObject styleObj = (JSONObject)currentRow.getStyles().get(entry.getKey());
		int cellIndex = countIndex(entry.getKey());
		SXSSFCell cell = getRow(sheet, cursorRowNum).createCell(cellIndex);
		if (currRowNum == titleRowIndex) {
			// Header cells get a grey background, and titles starting with "*" get red text.
			styleObj.put("bg", IndexedColors.GREY_25_PERCENT.getIndex());
			if (entry.getValue().startsWith("*")) {
				styleObj.put("color", IndexedColors.RED.getIndex());
			}
			sheet.setColumnWidth(cellIndex, ImportHelper.calcColumnWidth(entry.getValue(), 0));
		}

		CellStyle cellStyle = getCellStyle(styleObj);
		if (cellStyle != null) {
			cell.setCellStyle(cellStyle);
		}
		this.initCellStyle(cell, entry, styleObj);
	}

	private void getLogStr(SXSSFSheet sheet, int currRowNum, int titleRowIndex) {
		List<ImportLogger.ImportLog> logs = importLogger.getLogCache().get(currRowNum);
		if (logs != null && !logs.isEmpty()) {
			String mergeLogStr;
			// cursorRowNum minus titleRowIndex counts the failed data rows written so far,
			// including this one, so the first is 1. After 5000 such rows only the generic message
			// is written.
			if ((cursorRowNum - titleRowIndex) <= ERR_ROW_COUNT) {
				StringBuilder logStringBuilder = new StringBuilder();
				for (ImportLogger.ImportLog importLog : logs) {
					logStringBuilder.append(importLog.toString()).append(System.lineSeparator());
					if (logStringBuilder.length() > INT_4000) {
						// INT_4000三个点占位，INT_4000的下标为3999，之后是4000
						logStringBuilder.replace(INT_4000 - 3, INT_4000, "...").setLength(INT_4000);
						break;
					}
				}
				mergeLogStr = logStringBuilder.toString();
			} else {
				mergeLogStr = ResManager.loadKDString("导入失败，请检查行数据。", "BatchImportFailedSheetHandler_1",
						HRMP_HBP_FORMPLUGIN, new Object[0]);
			}
			// cursorRowNum行第一列进行拼装日志信息
			SXSSFCell cell = getRow(sheet, cursorRowNum).createCell(0);
			JSONObject styleObj = new JSONObject();
			styleObj.put(COLOR, IndexedColors.RED.getIndex());
			cell.setCellStyle(getCellStyle(styleObj));
			cell.setCellValue(mergeLogStr);
		}

	}

	private void handleSheet(SXSSFSheet sheet, int currRowNum) {
		// The flag is forced on here, so later calls to the validation and comment helpers treat
		// columns as unshifted.
		this.hasErrorCol = true;
		// 其它sheet页直接写入内容
		for (Map.Entry<Integer, String> entry : currentRow.getData().entrySet()) {
			// 判断是字符串还是数字类型
			JSONObject styleObj = (JSONObject)currentRow.getStyles().get(entry.getKey());
			// These sheets use the source row number and column index, so they keep their original
			// layout.
			SXSSFCell cell = getRow(sheet, currRowNum).createCell(entry.getKey());
			CellStyle style = getCellStyle(styleObj);
			if (Objects.nonNull(style)) {
				cell.setCellStyle(style);
			}
			this.initCellStyle(cell, entry, styleObj);
		}
	}

	private void initCellStyle(SXSSFCell cell, Map.Entry<Integer, String> entry, JSONObject styleObj) {
		// A non-empty format marks a numeric cell. A value that does not parse as a decimal falls
		// back to text instead of failing.
		String fmt = styleObj.getString("fmt");
		if (HRStringUtils.isNotEmpty(fmt)) {
			try {
				cell.setCellValue(new BigDecimal(entry.getValue()).doubleValue());
			} catch (NumberFormatException e) {
				cell.setCellValue(entry.getValue());
			}
		} else {
			cell.setCellValue(entry.getValue());
		}
	}

	private void handleDropdownSheet(SXSSFSheet sheet, int currRowNum) {
		for (Map.Entry<Integer, String> entry : currentRow.getData().entrySet()) {
			SXSSFCell cell = getRow(sheet, currRowNum).createCell(entry.getKey());
			// Cells are forced to string type so the option values are never read as numbers.
			cell.setCellType(CellType.STRING);
			cell.setCellValue(entry.getValue());
		}
	}

	private CellStyle getCellStyle(JSONObject style) {
		String fmt = (String)style.getOrDefault("fmt", "@");
		String align = style.getString("align");
		Short bg = style.getShort("bg");
		Short color = style.getShort(COLOR);

		// Example key: fmt "@" with bg 22 and no color or align gives "@_-_22_-_null_-_null",
		// since %d and %s print null as "null".
		String styleStr = String.format(Locale.ROOT, "%s_-_%d_-_%d_-_%s", fmt, bg, color, align);
		CellStyle cellStyle = styles.get(styleStr);
		if (cellStyle == null) {
			cellStyle = HRSheetHandler.getCellStyle(fmt, bg, color, styleStr, styles, book);
			// Alignment is set only on a cache miss, on the style that was just built.
			cellStyle.setAlignment(getAlignment(align));
		}
		return cellStyle;
	}

	private HorizontalAlignment getAlignment(String align) {
		if (align == null) {
			return HorizontalAlignment.GENERAL;
		}
		try {
			// The text is upper-cased with Locale.ROOT before matching, so "center" maps to
			// CENTER; an unknown name gives GENERAL.
			return HorizontalAlignment.valueOf(align.toUpperCase(Locale.ROOT));
		} catch (IllegalArgumentException iae) {
			return HorizontalAlignment.GENERAL;
		}
	}

	private boolean isRowSucceed(List<int[]> delRows, int currRowNum) {
		for (int[] rs : delRows) {
			// An end below its start is treated as open-ended, so every row from the start onward
			// counts.
			if (rs[1] < rs[0]) {
				return currRowNum >= rs[0];
			} else {
				if (currRowNum > rs[1]) {
					continue;
				}
				// Example: with ranges [5,8] and [12,3], row 7 matches [5,8] and returns true. Row
				// 10 skips [5,8], then fails the open range starting at 12 and returns false.
				return currRowNum >= rs[0];
			}
		}
		return false;
	}

	/**
	 * Returns the existing row or creates it, so the reason cell and the data cells of one output
	 * row share one row object.
	 */
	public SXSSFRow getRow(SXSSFSheet sheet, int intdexRow) {
		SXSSFRow row = sheet.getRow(intdexRow);
		if (row == null) {
			row = sheet.createRow(intdexRow);
		}
		return row;
	}

	/**
	 * Without an existing error column, every source column moves right by one to free column 0
	 * for the reasons.
	 */
	private int countIndex(int index) {
		if (hasErrorCol) {
			return index;
		}
		return ++index;
	}

	@Override
	public void endDocument() throws SAXException {
		this.setInterrupt(false);
		super.endDocument();
		// getSheetNames holds the sheets not yet finished; once only the current one is left, this
		// is the last sheet and the file is produced.
		Set<String> sheetNames = this.getSheetNames();
		sheetNames.remove(this.getSheetName());
		if (sheetNames.isEmpty()) {
			try (ByteArrayOutputStream os = new ByteArrayOutputStream()) {
				// 隐藏sheet页
				int dropdownItemsSheetIndex = book.getSheetIndex("dropdown_items_sheet");
				if (dropdownItemsSheetIndex >= 0) {
					// The dropdown sheet stays in the file for validation lists but is hidden from
					// the user.
					book.setSheetHidden(dropdownItemsSheetIndex, true);
				}
				book.write(os);
				byte[] data = os.toByteArray();
				TempFileCache tempFile = CacheFactory.getCommonCacheFactory().getTempFileCache();
				LocalDate now = LocalDate.now();
				// Month and day are written with two digits each; for example, 7 March gives
				// "0307".
				String dataStr = String.format(Locale.ROOT, "%02d%02d", now.getMonthValue(), now.getDayOfMonth());
				// 导入失败_%1$s_%2$s.xlsx。
				String tempFileName = String.format(ResManager.loadKDString("导入失败_%1$s_%2$s.xlsx。",
						"BatchImportFailedSheetHandler_2", HRMP_HBP_FORMPLUGIN, new Object[0]), this.ctx.getListName(), dataStr);
				// Strips punctuation, full-width marks and spaces, including the template's
				// trailing "。". The "." character is not in the set, so the ".xlsx" extension
				// survives.
				String fileName = tempFileName.replaceAll(
						"[\n`~!@#$%^&*()+=|{}':;',\\[\\]<>/?~！@#￥%……&*（）——+|{}【】‘；：”“’。， 、？]", "");
				String fileUrl = tempFile.saveAsUrl(fileName, data, data.length);
				RequestContext requestContext = RequestContext.getOrCreate();
				String path =
						FileNameUtils.getExportFileName(requestContext.getTenantId(), requestContext.getAccountId(), this.ctx.getAppId(),
								ctx.getBillFormId() + UUID.randomUUID().toString(), fileName);
				// The bytes are re-read from the temp cache and uploaded, and the returned URL
				// replaces the temporary one.
				fileUrl = this.service.upload(new FileItem(fileName, path, tempFile.getInputStream(fileUrl)));
				importLogger.setErrFile(UrlService.getAttachmentFullUrl(fileUrl));
			} catch (Exception exp) {
				// A KDBizException keeps its own message; any other failure is reported with a
				// generic message, with the cause attached.
				throw new KDBizException(exp, new ErrorCode("",
						!(exp instanceof KDBizException) ? ResManager.loadKDString("数据文件生成失败，请查看日志分析。",
								"BatchImportFailedSheetHandler_3", HRMP_HBP_FORMPLUGIN, new Object[0]) : exp.getMessage()));
			} finally {
				// This runs even on failure. Nulling ctx and importLogger means the handler cannot
				// be used for another import.
				closeResource(this.book);
				this.sheets.clear();
				this.importLogger = null;
				this.ctx = null;
			}
		}
	}

	private void closeResource(SXSSFWorkbook book) {
		try {
			if (book != null) {
				book.close();
			}
		} catch (IOException e) {
			LOG.error(e);
		}
	}

	@Override
	public void handleDataValidation(Set<CellValidation> cellValidations) {
		// Passes the collected sheets and hasErrorCol so the helper can apply validations to the
		// right sheets and columns.
		HRSheetHandler.handleDataValidation(cellValidations, sheets, hasErrorCol);
	}


	public void handleSheetComments(Map<String, CommentsTable> comments) {
		// The helper gets isNewFormat and the saved title rows so comments can be placed against
		// the rebuilt header.
		HRSheetHandler.handleSheetComments(comments, isNewFormat, book, nameRows, hasErrorCol);
	}

}
