/* Stand-in of the host platform (low-code business platform API): the members this project calls, plain and in memory. */
package kd.bos.form.plugin.impt;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

import kd.bos.entity.plugin.ImportLogger;

/** The running import's context: its files, queues, loggers, log id and the list it was started from. */
public class ImportContext extends ImportConfig {
    private String logId = "1";
    private String appId = "hbp";
    private String listName;
    private int batchEntryRowSize = 10000;
    private boolean fromTask = true;

    /** The context an import page gives its task: the page shows the progress, the file is the one url. */
    public ImportContext(kd.bos.form.IFormView view, Object logId, String appId, String checkRightAppId, String listName, String billFormId,
            String opSaveKey, String url) {
        super(billFormId, url == null ? List.of() : List.of(url));
        this.logId = String.valueOf(logId);
        this.appId = appId;
        this.listName = listName;
        setView(view);
        if (view != null) {
            view.getPageCache().put("IMPORT_PROGRESS_ID", this.logId);
        }
    }

    public ImportContext addOption(String key, Object value) {
        getOption().put(key, value);
        return this;
    }

    public void setBatchEntryRowSize(int batchEntryRowSize) {
        this.batchEntryRowSize = batchEntryRowSize;
    }

    public void setFromTask(boolean fromTask) {
        this.fromTask = fromTask;
    }

    public ImportContext(String billFormId, List<String> urls) {
        super(billFormId, urls);
        this.listName = billFormId;
    }

    public List<String> getAllUrls() {
        return new ArrayList<>(getDataQueues().keySet());
    }

    public LinkedBlockingQueue<ImportBillData> getDataQueue(String url) {
        return getDataQueues().get(url);
    }

    public ImportLogger getLogger(String url) {
        return getUrlLoggers().get(url);
    }

    public void setResolveComplete(String url) {
        setComplete(url);
    }

    public String getLogId() {
        return logId;
    }

    public String getAppId() {
        return appId;
    }

    public String getListName() {
        return listName;
    }

    public int getBatchEntryRowSize() {
        return batchEntryRowSize;
    }
}
