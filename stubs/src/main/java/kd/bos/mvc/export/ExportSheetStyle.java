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
}
