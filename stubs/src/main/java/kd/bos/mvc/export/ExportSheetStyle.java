/* Stand-in of the host platform (low-code business platform API): the members this project calls, plain and in memory. */
package kd.bos.mvc.export;

import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Workbook;

/** The cell styles of an exported sheet. */
public class ExportSheetStyle {
    private final Workbook workbook;

    public ExportSheetStyle(Workbook workbook, String fontName) {
        this.workbook = workbook;
    }

    /** Red text, for a highlighted cell. */
    public CellStyle getTextHighLightStyle() {
        CellStyle style = workbook.createCellStyle();
        Font font = workbook.createFont();
        font.setColor(IndexedColors.RED.getIndex());
        style.setFont(font);
        return style;
    }

    public CellStyle getTextStyle() {
        return format("@");
    }

    public CellStyle getDateStyle() {
        return format("yyyy-mm-dd");
    }

    public CellStyle getDatetimeStyle() {
        return format("yyyy-mm-dd hh:mm:ss");
    }

    /** Decimals with the field's "scale" digits (2 where none is given). */
    public CellStyle getDecimalStyle(Workbook book, java.util.Map<String, Object> decimalFormat) {
        Object scale = decimalFormat == null ? null : decimalFormat.get("scale");
        int digits = scale == null ? 2 : Integer.parseInt(String.valueOf(scale));
        return format(digits == 0 ? "0" : "0." + "0".repeat(digits));
    }

    private CellStyle format(String pattern) {
        CellStyle style = workbook.createCellStyle();
        style.setDataFormat(workbook.createDataFormat().getFormat(pattern));
        return style;
    }
}
