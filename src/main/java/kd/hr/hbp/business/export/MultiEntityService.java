/*
 * Fetches an entity's export column formats from the platform MetadataService as JSON and parses
 * them into one ExportWriterFormat per sheet.
 */
package kd.hr.hbp.business.export;

import java.util.List;

import com.alibaba.fastjson.JSONObject;

import kd.bos.service.ServiceFactory;
import kd.bos.service.metadata.MetadataService;
import kd.bos.service.metadata.export.ExportWriterFormat;

/**
 * 多实体导出服务
 */
public class MultiEntityService {

    private MultiEntityService() {
    }

    /** 按实体与引入/引出模板加载各sheet的列格式 */
    public static List<ExportWriterFormat> loadExportFormat(String entityNumber, Long templateId) {
        MetadataService metaService = ServiceFactory.getService(MetadataService.class);
        // A null template id is passed through unchanged, and the two trailing arguments are
        // passed as null.
        String formatJson = metaService.getExportWriter(entityNumber, templateId, null, null);
        // The JSON must be an array; the export task reads only its first element.
        return JSONObject.parseArray(formatJson, ExportWriterFormat.class);
    }
}
