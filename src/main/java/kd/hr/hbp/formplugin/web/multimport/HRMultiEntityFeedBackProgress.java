/*
 * Merges the row logs of the per-entity import loggers into the logger of each import file and
 * reports one progress figure to the import context. feedbackProgressError first logs a
 * template-check error for each bill that parsed without an "errCode", then calls
 * feedbackProgressDealWith to merge the logs and report.
 */
package kd.hr.hbp.formplugin.web.multimport;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.form.plugin.impt.ImportContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 多实体捕获反馈进度信息
 *
 */
public class HRMultiEntityFeedBackProgress {

    private static final Log LOG = LogFactory.getLog(HRMultiEntityFeedBackProgress.class);

    /**
     * 异常时反馈进度
     *
     * @param conf 导入上下文
     * @param importLoggerMap  导入Logger子表日志
     * @param rowdatas rowdata数据
     */
    public static void feedbackProgressError(ImportContext conf, Map<String, ImportLogger> importLoggerMap,
        List<ImportBillData> rowdatas) {
        for (ImportBillData bill : rowdatas) {
            // Bills with "errCode" are queued by HRMultiEntityFileParse after a parse failure that
            // was already logged, so only the rest get this message.
            if (!bill.getData().containsKey("errCode")) {
                //解析时未产生错误的数据
                String entityName =
                    ((JSONObject) bill.getData().get("data")).keySet().iterator().next();
                ImportLogger importLogger = importLoggerMap.get(entityName);
                Integer rownum = bill.getStartRowIndex();
                importLogger.log(rownum, ResManager.loadKDString("模板数据校验异常", "HRBatchImportPlugin_6",
                    "hrmp-hbp-formplugin", new Object[0]));
            }
        }
        feedbackProgressDealWith(conf, importLoggerMap);
    }

    /**
     * 产生小于，不包含maximumValue的随机数
     *
     * @param maximumValue 上限
     * @return 随机数
     */
    private static int generateRandom(int maximumValue) {
        SecureRandom ranGen = new SecureRandom();
        // nextInt needs a positive bound and returns 0 to maximumValue - 1.
        return ranGen.nextInt(maximumValue);
    }

    public static void feedbackProgressDealWith(ImportContext conf, Map<String, ImportLogger> importLoggerMap) {
        int failNum = 0;
        int total = 0;
        Map<Integer, List<ImportLogger.ImportLog>> logCache = Maps.newHashMapWithExpectedSize(16);
        for (Map.Entry<String, ImportLogger> entry : importLoggerMap.entrySet()) {
            ImportLogger logger = entry.getValue();
            // failNum counts logged row numbers, not messages; each logger's sheet has its own rows.
            // In the merged map, the logs of the same row number from several loggers are combined
            // into one entry.
            failNum += logger.getLogCache().size();
            for (Map.Entry<Integer, List<ImportLogger.ImportLog>> rowLogs : logger.getLogCache().entrySet()) {
                logCache.computeIfAbsent(rowLogs.getKey(), k -> new ArrayList<>()).addAll(rowLogs.getValue());
            }
            //日志写入
            if (LOG.isInfoEnabled()) {
                LOG.info(String.format(Locale.ROOT, "----import %s --batch", logger.getSrcFile()));
            }
        }
        for (String url : conf.getAllUrls()) {
            ImportLogger logger = conf.getLogger(url);
            // total is the sum over the file loggers.
            total += logger.getTotal();
            //把上面的汇聚在外面
            logger.setFailed(failNum);
            logger.getLogCache().putAll(logCache);
        }
        // The progress value passed is a random number from 0 to 99.
        conf.feedbackProgress(generateRandom(100), total, failNum);
        LOG.info(String
            .format(Locale.ROOT, "--batch--succeed=%d--failed=%d", total - failNum, failNum));
    }

}
