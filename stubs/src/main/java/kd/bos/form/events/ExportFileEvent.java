/* Stand-in of the host platform (low-code business platform API): the members this project calls, plain and in memory. */
package kd.bos.form.events;

import kd.bos.entity.BillEntityType;
import kd.bos.form.IFormView;

/** An export's file is to be written: the view exporting, the entity and the file name. */
public class ExportFileEvent {
    private final IFormView view;
    private final BillEntityType entityType;
    private String fileName;

    public ExportFileEvent(IFormView view, BillEntityType entityType, String fileName) {
        this.view = view;
        this.entityType = entityType;
        this.fileName = fileName;
    }

    public IFormView getView() {
        return view;
    }

    public BillEntityType getEntityType() {
        return entityType;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }
}
