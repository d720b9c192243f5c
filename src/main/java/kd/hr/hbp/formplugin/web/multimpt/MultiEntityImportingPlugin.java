/*
 * Drives the in-progress page of a multi-entity data import. When the page's data is created, it
 * loads the import plugin class named in the show parameters and builds an ImportContext from the
 * other parameters. It then submits that same plugin object twice to a shared six-thread pool and
 * starts the progress bar. Each progress tick reads the JSON status stored under
 * Cached_Import_Logger in the page cache, refreshes the row counters and, once progress reaches
 * 100, switches to a success or failure panel. Buttons let the user suspend by flagging the app
 * cache, download per-entity error files from the import log, or reopen the start form.
 */
package kd.hr.hbp.formplugin.web.multimpt;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.data.ImportLogHelper;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportContext;
import kd.bos.form.plugin.impt.ImportDataTask;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;

/**
 * 业务数据导入进行中插件
 */
public class MultiEntityImportingPlugin extends HRDynamicFormBasePlugin implements ProgresssListener {

    private static final Log LOGGER = LogFactory.getLog(MultiEntityImportingPlugin.class);

    private static final int THREAD_COUNT = 6;

    /**
     * Static, so the six threads are shared by every import page in the process, and each page
     * submits two tasks to it.
     */
    private static ThreadPool threadPool = ThreadPools.newFixedThreadPool("MultiEntityImportThreadPool", THREAD_COUNT);

    @Override
    public void initialize() {
        // These three keys are the only ones click handles; registering the bar listener here is
        // what routes its ticks to onProgress once progress.start() runs.
        this.addClickListeners(new String[]{"btnok", "btndetails", "btnsuspend"});
        ProgressBar progressbar = (ProgressBar) this.getControl("progressbarap");
        progressbar.addProgressListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject eventObject) {
        // The result panels and the OK and close buttons start hidden; importProgressDone reveals
        // the failure or success set when progress reaches 100.
        this.getView().setVisible(Boolean.FALSE, new String[]{"failpanel", "successpanel", "btnclose", "btnok", "buttonap"});
        FormShowParameter params = this.getView().getFormShowParameter();
        String appid = (String) params.getCustomParam("ServiceAppId");
        String checkRightAppId = (String) params.getCustomParam("CheckRightAppId");
        String billFormId = (String) params.getCustomParam("BillFormId");
        String listName = (String) params.getCustomParam("ListName");
        String url = (String) params.getCustomParam("Url");
        String opSaveKey = (String) params.getCustomParam("OpSave");
        String importType = (String) params.getCustomParam("Type");
        String keyfields = (String) params.getCustomParam("KeyFields");
        Label title = (Label) this.getView().getControl("title");
        title.setText(listName);
        ProgressBar progress = (ProgressBar) this.getControl("progressbarap");
        // The log is keyed by bill form plus this page's id; detailClick queries bos_importlog
        // with the same getCacheKey arguments, so both places must keep them identical.
        Object logId = ImportLogHelper.create(ImportDataTask.getCacheKey(billFormId, this.getView().getPageId()), listName);
        try {
            String oppluginPath = (String) this.getView().getFormShowParameter().getCustomParam("oppluginPath");
            // The class named by oppluginPath must be a BatchImportPlugin that is also Runnable,
            // since it is cast to both.
            BatchImportPlugin importPlugin = (BatchImportPlugin) Class.forName(oppluginPath).newInstance();
            // Import type, key fields and the caller's customParams travel as options rather than
            // constructor arguments.
            ImportContext ctx = (new ImportContext(this.getView(), logId, appid, checkRightAppId, listName, billFormId, opSaveKey, url)).addOption("importtype", importType).addOption("KeyFields", keyfields).addOption("customParams", this.getView().getFormShowParameter().getCustomParam("customParams"));
            ctx.setFromTask(false);
            // The current request context is handed over explicitly because the plugin runs on a
            // pool thread. The task is given the actions "resolveExcel" and then "importData", and is
            // submitted once per action: one run reads the files into the data queue while the other
            // imports from it until resolving is complete.
            importPlugin.setContext(RequestContext.get(), ctx, Arrays.asList("resolveExcel", "importData"));
            // Both submissions pass the same instance, so two pool threads share one plugin
            // object.
            threadPool.submit((Runnable) importPlugin);
            threadPool.submit((Runnable) importPlugin);
            progress.start();
        } catch (KDBizException | ClassNotFoundException exp) {
            // All three catch blocks react alike: pin the bar at 100 with an aborted caption, log
            // the exception by its type and show a generic failure notice.
            progress.setPercent(100, ResManager.loadKDString("异常中断", "MultiEntityImportingPlugin_0", "hrmp-hbp-formplugin", new Object[0]));
            LOGGER.error("MultiEntityImportingPlugin======================afterCreateNewData==KDBizException", exp);
            this.getView().showErrorNotification(ResManager.loadKDString("导入过程中失败，请查日志分析。", "MultiEntityImportingPlugin_1", "hrmp-hbp-formplugin", new Object[0]));
        } catch (IllegalAccessException exception) {
            progress.setPercent(100, ResManager.loadKDString("异常中断", "MultiEntityImportingPlugin_0", "hrmp-hbp-formplugin", new Object[0]));
            LOGGER.error("MultiEntityImportingPlugin======================afterCreateNewData==IllegalAccessException", exception);
            this.getView().showErrorNotification(ResManager.loadKDString("导入过程中失败，请查日志分析。", "MultiEntityImportingPlugin_1", "hrmp-hbp-formplugin", new Object[0]));
        } catch (InstantiationException exception) {
            progress.setPercent(100, ResManager.loadKDString("异常中断", "MultiEntityImportingPlugin_0", "hrmp-hbp-formplugin", new Object[0]));
            LOGGER.error("MultiEntityImportingPlugin======================afterCreateNewData==InstantiationException", exception);
            this.getView().showErrorNotification(ResManager.loadKDString("导入过程中失败，请查日志分析。", "MultiEntityImportingPlugin_1", "hrmp-hbp-formplugin", new Object[0]));
        }

    }

    @Override
    public void onProgress(ProgressEvent evt) {
        // Stays 0 while no status is cached, so the bar reports 0 until one appears.
        int importProgress = 0;
        String cacheLogStr = this.getPageCache().get("Cached_Import_Logger");
        if (LOGGER.isInfoEnabled()) {
            LOGGER.info("Cached_Import_Logger<----" + cacheLogStr);
        }
        // fastjson returns null for null text, and getIntValue yields 0 for absent keys, so a
        // partial status reads missing counters as 0.
        JSONObject info = JSON.parseObject(cacheLogStr);
        if (info != null) {
            importProgress = info.getIntValue("progress");
            // A negative progress is the error signal: the message is shown, the bar stopped, and
            // evt is left without a progress value.
            if (importProgress < 0) {
                this.importProgressError(info);
                return;
            }
            IFormView view = this.getView();
            // The suspend button becomes visible only once a status exists.
            view.setVisible(Boolean.TRUE, new String[]{"btnsuspend"});
            Label currRow = (Label) this.getControl("currentrow");
            Label rowCount = (Label) this.getControl("rowcount");
            Label handleCount = (Label) this.getControl("handlecount");

            int row = info.getIntValue("curRowNum");
            int lastRow = info.getIntValue("totalRowNum");
            int total = info.getIntValue("total");
            int succeed = info.getIntValue("succeed");
            // A negative current row leaves both row labels as they were, while the handled count
            // below is refreshed on every tick.
            if (row >= 0) {
                currRow.setText("" + row);
                rowCount.setText("" + lastRow);
            }

            handleCount.setText("" + total);
            // At 100 or more the suspend button is hidden again and results are shown; there is no
            // return, so evt still receives the value, e.g. 100.
            if (importProgress >= 100) {
                view.setVisible(Boolean.FALSE, new String[]{"btnsuspend"});
                this.importProgressDone(info, succeed);
            }

            // Runs on every tick with a positive row total, the finishing tick included.
            if (lastRow > 0) {
                this.importProcessing();
            }
        }

        evt.setProgress(importProgress);
    }

    /**
     * Pushes itime 3000 into the progress bar's control metadata; onProgress calls it whenever the
     * total row count is positive.
     */
    private void importProcessing() {
        HashMap<String, Object> meta = Maps.newHashMap();
        meta.put("itime", 3000);
        this.getView().updateControlMetadata("progressbarap", meta);
    }

    /**
     * Any failed row selects the failure panel, which shows both counts and the OK button that
     * restarts the import; otherwise only the success count and buttonap appear. Example: succeed
     * 8 and failed 2 put 8 and 2 into failpanel. The shown panel also gets gr set to 1 in its
     * metadata.
     */
    private void importProgressDone(JSONObject info, int succeed) {
        this.getView().setVisible(Boolean.FALSE, new String[]{"importpanel", "btncancel"});
        int failed = info.getIntValue("failed");
        if (failed > 0) {
            Label successLabel = (Label) this.getControl("success");
            Label failLabel = (Label) this.getControl("failed");
            successLabel.setText("" + succeed);
            failLabel.setText("" + failed);
            this.getView().setVisible(Boolean.TRUE, new String[]{"failpanel", "btnok"});
            Map<String, Object> notHidden = Maps.newHashMap();
            notHidden.put("gr", 1);
            this.getView().updateControlMetadata("failpanel", notHidden);
        } else {
            Label successLabel = (Label) this.getControl("successall");
            successLabel.setText("" + succeed);
            this.getView().setVisible(Boolean.TRUE, new String[]{"successpanel"});
            this.getView().setVisible(Boolean.TRUE, new String[]{"buttonap"});
            Map<String, Object> notHidden = Maps.newHashMap();
            notHidden.put("gr", 1);
            this.getView().updateControlMetadata("successpanel", notHidden);
        }
    }

    private void importProgressError(JSONObject info) {
        // Uses the err text from the status when that key is present, otherwise a generic
        // unknown-error string.
        String err = info.containsKey("err") ? (String) info.get("err") : ResManager.loadKDString("导入过程遇到未知错误。", "MultiEntityImportingPlugin_2", "hrmp-hbp-formplugin", new Object[0]);
        this.getView().showErrorNotification(err);
        ProgressBar progressbar = (ProgressBar) this.getControl("progressbarap");
        progressbar.stop();
    }

    @Override
    public void click(EventObject evt) {
        String controlKey = ((Control) evt.getSource()).getKey();
        IFormView view;
        switch (controlKey) {
            case "btnsuspend":
                view = this.getView();
                // The parent is notified and sent the form action only when this page has a parent
                // view.
                IFormView parentView = this.getView().getParentView();
                if (parentView != null) {
                    parentView.showSuccessNotification(ResManager.loadKDString("导入数据已被终止。", "MultiEntityImportingPlugin_6", "hrmp-hbp-formplugin", new Object[0]));
                    this.getView().sendFormAction(parentView);
                }

                // Key and value are both the suspend key, stored in the cache of the app owning
                // the bill entity; e.g. BillFormId abc with IMPORT_PROGRESS_ID 12 gives
                // IMPT_SUSPEND_abc_12. The page closes right after, so nothing here waits for the
                // import to stop.
                this.getAppCache(view).put(this.getSuspendKey(view), this.getSuspendKey(view));
                this.getView().close();
                break;
            case "btndetails":
                this.detailClick();
                break;
            case "btnok":
                view = this.getView();
                // Reopens hrcs_multientityimptstart inside this same form, carrying over the
                // parameters for a new import plus the close callback and parent page id, so
                // results still reach the original caller.
                FormShowParameter importShowParameter = new FormShowParameter();
                importShowParameter.setFormId("hrcs_multientityimptstart");
                importShowParameter.getOpenStyle().setShowType(ShowType.InCurrentForm);
                // App ids here come from the show parameter's own getters, not from the
                // ServiceAppId and CheckRightAppId custom params read in afterCreateNewData.
                importShowParameter.setCustomParam("ServiceAppId", view.getFormShowParameter().getServiceAppId());
                importShowParameter.setCustomParam("CheckRightAppId", view.getFormShowParameter().getCheckRightAppId());
                importShowParameter.setCustomParam("BillFormId", view.getFormShowParameter().getCustomParam("BillFormId"));
                importShowParameter.setCustomParam("OperateKey", view.getFormShowParameter().getCustomParam("OperateKey"));
                importShowParameter.setCustomParam("templateCode", view.getFormShowParameter().getCustomParam("templateCode"));
                importShowParameter.setCustomParam("entityid", view.getFormShowParameter().getCustomParam("entityid"));
                importShowParameter.setCustomParam("BillFormId", view.getFormShowParameter().getCustomParam("BillFormId"));
                importShowParameter.setCustomParam("oppluginPath", view.getFormShowParameter().getCustomParam("oppluginPath"));
                importShowParameter.setCloseCallBack(view.getFormShowParameter().getCloseCallBack());
                importShowParameter.setParentPageId(view.getFormShowParameter().getParentPageId());
                importShowParameter.setCustomParam("KeyFields", view.getFormShowParameter().getCustomParam("KeyFields"));
                importShowParameter.setCustomParam("radiofield", view.getFormShowParameter().getCustomParam("radiofield"));
                importShowParameter.setCustomParam("radiofield1", view.getFormShowParameter().getCustomParam("radiofield1"));
                importShowParameter.setCustomParam("radiofield2", view.getFormShowParameter().getCustomParam("radiofield2"));
                importShowParameter.setCustomParam("ListName", view.getFormShowParameter().getCustomParam("ListName"));
                importShowParameter.setCustomParam("customParams", view.getFormShowParameter().getCustomParam("customParams"));
                view.showForm(importShowParameter);
                break;
        }

    }

    /**
     * Resolves the app id from the bill entity's metadata, so the suspend flag lands in the cache
     * of the app that owns the imported entity.
     */
    private IAppCache getAppCache(IFormView view) {
        String billFormId = (String) view.getFormShowParameter().getCustomParam("BillFormId");
        String appId = EntityMetadataCache.getDataEntityType(billFormId).getAppId();
        return AppCache.get(appId);
    }

    /**
     * A missing IMPORT_PROGRESS_ID makes the key end in the text null, as string concatenation
     * renders a null that way.
     */
    private String getSuspendKey(IFormView view) {
        String logId = this.getPageCache().get("IMPORT_PROGRESS_ID");
        String billFormId = (String) view.getFormShowParameter().getCustomParam("BillFormId");
        return "IMPT_SUSPEND_" + billFormId + "_" + logId;
    }

    private void detailClick() {
        String billFormId = (String) this.getView().getFormShowParameter().getCustomParam("BillFormId");
        // Reads only the data column of the log row created in afterCreateNewData, matched on
        // billno.
        DynamicObject taskData = QueryServiceHelper.queryOne("bos_importlog", "data",
                new QFilter[]{new QFilter("billno", "=", ImportDataTask.getCacheKey(billFormId, this.getView().getPageId()))});
        String jsonData;
        // A missing row and blank data both end in the log-not-found notice.
        if (taskData != null && !StringUtils.isBlank(jsonData = taskData.getString("data"))) {
            JSONObject data = JSON.parseObject(jsonData);

            try {
                // Each value under info is one logger object and yields one download or message; a
                // missing info key or a non-object entry throws, and any exception becomes the
                // manual-extraction hint.
                JSONObject info = data.getJSONObject("info");
                Iterator<Object> iterator = info.values().iterator();

                while (iterator.hasNext()) {
                    Object obj = iterator.next();
                    this.downloadDetail(obj);
                }
            } catch (Exception e) {
                this.getView().showMessage(ResManager.loadKDString("从日志中提取下载地址失败，可能日志格式化太旧，请尝试从日志中手动提取到地址栏下载。", "MultiEntityImportingPlugin_3", "hrmp-hbp-formplugin", new Object[0]));
            }
        } else {
            this.getView().showErrorNotification(ResManager.loadKDString("日志数据不存在。", "MultiEntityImportingPlugin_4", "hrmp-hbp-formplugin", new Object[0]));
        }

    }

    private void downloadDetail(Object obj) {
        // Round-trips the entry through a JSON string to bind it to ImportLogger.
        ImportLogger logger = (ImportLogger) JSONObject.parseObject(((JSONObject) obj).toJSONString(), ImportLogger.class);
        IClientViewProxy proxy = (IClientViewProxy) this.getView().getService(IClientViewProxy.class);
        if (StringUtils.isNotBlank(logger.getErrFile())) {
            // The error file reference gets &a=t appended and is sent to the client as a download
            // action.
            proxy.addAction("download", logger.getErrFile() + "&a=t");
        } else {
            this.detailClickErrorShow(logger);
        }

    }

    private void detailClickErrorShow(ImportLogger logger) {
        // Failures without an error file get a retry-later notice; otherwise the logger's own text
        // is shown, unless it trims to empty.
        if (logger.getFailed() > 0) {
            this.getView().showErrorNotification(ResManager.loadKDString("请稍后再试", "MultiEntityImportingPlugin_5", "hrmp-hbp-formplugin", new Object[0]));
        } else {
            String msg = logger.toString().trim();
            if (!msg.isEmpty()) {
                this.getView().showErrorNotification(msg);
            }
        }

    }
}
