/* Stand-in of the host platform (low-code business platform API): the members this project calls, plain and in memory. */
package kd.bos.form.plugin.impt;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;

import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.servicehelper.MetadataServiceHelper;

/** What an import works on: the bill, the files (urls) with their data queues and loggers, the options. */
public class ImportConfig {
    private final String billFormId;
    private final Map<String, LinkedBlockingQueue<ImportBillData>> dataQueues = new LinkedHashMap<>();
    private final Map<String, ImportLogger> urlLoggers = new LinkedHashMap<>();
    private final Set<String> complete = new HashSet<>();
    private final Map<String, Object> option = new HashMap<>();
    private final List<Integer> progress = new ArrayList<>();
    private String pageId = "import";
    private kd.bos.form.IFormView view;

    public ImportConfig(String billFormId, List<String> urls) {
        this.billFormId = billFormId;
        for (String url : urls) {
            dataQueues.put(url, new LinkedBlockingQueue<>());
            urlLoggers.put(url, new ImportLogger(url));
        }
    }

    public String getBillFormId() {
        return billFormId;
    }

    public MainEntityType getEntityType() {
        return MetadataServiceHelper.getDataEntityType(billFormId);
    }

    public Map<String, LinkedBlockingQueue<ImportBillData>> getDataQueues() {
        return dataQueues;
    }

    public Map<String, ImportLogger> getUrlLoggers() {
        return urlLoggers;
    }

    public Map<String, Object> getOption() {
        return option;
    }

    public String getPageId() {
        return pageId;
    }

    /** The file has been read to its end. */
    public void setComplete(String url) {
        complete.add(url);
    }

    public boolean isResolveComplete(String url) {
        return complete.contains(url);
    }

    /** Records the progress shown to the user (percent). */
    public void feedbackProgress(int percent, ImportLogger logger, Object data) {
        int total = urlLoggers.values().stream().mapToInt(ImportLogger::getTotal).sum();
        feedbackProgress(percent, total, urlLoggers.values().stream().mapToInt(ImportLogger::getFailed).sum());
    }

    /** The same with the counts so far; the page of the import reads it from its cache (Cached_Import_Logger). */
    public void feedbackProgress(int percent, int total, int failed) {
        progress.add(percent);
        if (view != null) {
            ImportLogger logger = urlLoggers.values().iterator().next();
            Map<String, Object> info = Map.of("progress", percent, "curRowNum", logger.getRowIndex(), "totalRowNum", logger.getLastRowIndex(),
                    "total", total, "succeed", total - failed, "failed", failed);
            view.getPageCache().put("Cached_Import_Logger", com.alibaba.fastjson.JSON.toJSONString(info));
        }
    }

    protected void setView(kd.bos.form.IFormView view) {
        this.view = view;
    }

    public List<Integer> getProgress() {
        return progress;
    }
}
