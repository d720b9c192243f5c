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
