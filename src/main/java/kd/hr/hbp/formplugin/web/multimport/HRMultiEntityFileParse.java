/*
 * Reads each uploaded Excel file from attachment storage and passes it to BatchImportSheetHandler,
 * which gets the context, the url and the per-entity loggers. If a file fails, the error is logged
 * on that file's logger, and an ImportBillData holding the message under "errCode" is added to the
 * file's data queue so later steps can tell it failed.
 */
package kd.hr.hbp.formplugin.web.multimport;

import com.alibaba.fastjson.JSONObject;

import java.io.InputStream;
import java.util.Map;

import kd.bos.entity.plugin.ImportLogger;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.form.plugin.impt.ImportContext;
import kd.bos.impt.ExcelReader;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.formplugin.web.imp.BatchImportSheetHandler;

/**
 * 多实体文件解析处理
 */
public class HRMultiEntityFileParse {

    private static final Log LOG = LogFactory.getLog(HRMultiEntityFileParse.class);

    /**
     * 导入解析excel数据转换成实体对象
     *
     * @param ctx 数据上下文
     * @param importLoggerMap 导入logger
     */
    public static void resolveExcel(ImportContext ctx, Map<String, ImportLogger> importLoggerMap) {
        FileService service = FileServiceFactory.getAttachmentFileService();
        // One reader is reused for all files, one after another.
        ExcelReader excelReader = new ExcelReader();
        for (String url : ctx.getAllUrls()) {
            try (
                InputStream in = service.getInputStream(url)
            ) {
                excelReader.read(in, new BatchImportSheetHandler(ctx, url, importLoggerMap));
            } catch (Exception exc) {
                ImportLogger logger = ctx.getLogger(url);
                String errMessage = exc.getMessage();
                // Business exceptions are logged at row 0 with their message, and any other
                // exception is logged at row 3 with formatted details.
                if (exc instanceof KDBizException) {
                    logger.log(0, errMessage);
                } else {
                    logger.log(3, ImportLogger.formatException(exc));
                }
                LOG.error(exc);
                JSONObject json = new JSONObject();
                json.put("errCode", errMessage);
                ctx.getDataQueue(url).add(new ImportBillData(json, 0, 0, null));
            } finally {
                // This runs on success and on failure, so every url is marked resolved.
                ctx.setResolveComplete(url);
            }

        }
    }


}
