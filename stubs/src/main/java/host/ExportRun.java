/* Stand-in of the host platform: the script commands of exports (the progress bar's ticks, the written workbook). */
package host;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.StringJoiner;
import java.util.stream.Stream;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;

final class ExportRun {
    private ExportRun() {
    }

    /** The client's timer ticks the progress bar: the bar's percent and the form's labels. */
    static void tick(FormView view, String key, PrintStream out) {
        ProgressBar bar = view.getControl(key);
        bar.tick();
        StringJoiner labels = new StringJoiner("  ");
        for (Control control : view.getControls().values()) {
            if (control instanceof Label && ((Label) control).getText() != null) {
                labels.add(control.getKey() + " = " + ((Label) control).getText());
            }
        }
        out.println("  " + key + " " + bar.getPercent() + "%" + (bar.isStarted() ? "" : " [stopped]") + "  " + labels);
    }

    /** The workbook written last in the file service's folder: each sheet's rows, hidden ones marked, cells by column. */
    static void workbook(PrintStream out) {
        try (Stream<Path> files = Files.walk(FileServiceFactory.root())) {
            Path last = files.filter(file -> file.toString().endsWith(".xlsx"))
                    .max(Comparator.comparingLong(file -> file.toFile().lastModified())).orElseThrow();
            out.println("  workbook " + last.getFileName());
            try (InputStream in = Files.newInputStream(last); Workbook workbook = WorkbookFactory.create(in)) {
                DataFormatter formatter = new DataFormatter();
                for (Sheet sheet : workbook) {
                    out.println("    sheet " + sheet.getSheetName());
                    for (Row row : sheet) {
                        StringJoiner cells = new StringJoiner(" | ");
                        for (Cell cell : row) {
                            cells.add(cell.getAddress().formatAsString() + " " + formatter.formatCellValue(cell));
                        }
                        out.println("      " + (row.getZeroHeight() ? "[hidden] " : "") + cells);
                    }
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
