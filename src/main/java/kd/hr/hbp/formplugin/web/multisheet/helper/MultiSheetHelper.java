/*
 * Turns a template record into a multi-sheet exporter, names the export file, checks a workbook's
 * sheet list and builds a permission filter for base data references. getMultiSheetTemplate adds
 * the main entity's sheet first and then one sheet for each associated-entity row, each with the
 * export formats loaded for that entity and its template id. The other static methods are
 * independent of it and share no state.
 */
package kd.hr.hbp.formplugin.web.multisheet.helper;

import java.time.LocalDate;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.service.metadata.export.ExportWriterFormat;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.hr.hbp.business.export.MultiEntityService;
import kd.hr.hbp.business.multimpt.MultiSheetListDataExporter;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;

public class MultiSheetHelper {

    private static final String FIELD_NAME = "name";

    /**
     * Sheets are titled with each entity's localized display name; the main sheet is the only one
     * added with the fourth argument true.
     */
    public static MultiSheetListDataExporter getMultiSheetTemplate(DynamicObject templateData) {
        // 主实体-模板map
        DynamicObject mainEntityTmplDyo = templateData.getDynamicObject("mainentitytmpl");
        String mainBizObjNum = mainEntityTmplDyo.getString("bizobject.number");

        MainEntityType mainEntity = EntityMetadataCache.getDataEntityType(mainBizObjNum);
        List<ExportWriterFormat> formats = MultiEntityService.loadExportFormat(mainBizObjNum,
                (Long)mainEntityTmplDyo.getPkValue());
        String mainEntitySheetName = mainEntity.getDisplayName().getLocaleValue();
        MultiSheetListDataExporter exporter = new MultiSheetListDataExporter();

        // 拼装模板编码-模板：num#num
        String tempCode = mainEntityTmplDyo.getString("number") + "#" + templateData.getString("number");
        exporter.addSheet(mainEntitySheetName, formats, false, true, tempCode);

        DynamicObjectCollection assocEntityTmplDyoColl =
                templateData.getDynamicObjectCollection("assocentitytmplentry");

        for (DynamicObject dynamicObject : assocEntityTmplDyoColl) {
            DynamicObject assocEntityTmplDyo = dynamicObject.getDynamicObject("assocentitytmpl");
            Long tmplId = (Long)assocEntityTmplDyo.getPkValue();
            String assocBizObjNum = assocEntityTmplDyo.getString("bizobject.number");
            MainEntityType assocEntityType = EntityMetadataCache.getDataEntityType(assocBizObjNum);
            List<ExportWriterFormat> entryFormat = MultiEntityService.loadExportFormat(assocBizObjNum, tmplId);
            String entitySheetName = assocEntityType.getDisplayName().getLocaleValue();
            // sheet编码：分录/sheet实体：模板
            exporter.addSheet(entitySheetName, entryFormat, false, false, assocEntityTmplDyo.getString("number"));
        }
        return exporter;
    }

    /**
     * E.g. a template named "Staff Info" on 5 March gives the prefix, "Staff_Info", "_", then
     * "0305"; spaces in the prefix are replaced too, and a null template leaves just the prefix,
     * "_" and the date.
     */
    public static String getExportFileName(LocalDate now, DynamicObject templateData){
        String fileName = ResManager.loadKDString("数据模板_", "MultiEntityDlImptTmplPlugin_0",
                "hrmp-hbp-formplugin", new Object[0]);
        if (templateData != null){
            fileName += templateData.get(FIELD_NAME);
        }
        fileName = fileName.replaceAll(" ", "_");//空格替换为下划线
        fileName = fileName + "_" + String.format(Locale.ROOT, "%02d", now.getMonthValue())
                + String.format(Locale.ROOT, "%02d", now.getDayOfMonth());
        return fileName;
    }

    /**
     * Returns true only when nothing is left after removing every name containing "DDM_" and the
     * given sheet name; the caller's set is changed in place. E.g. {"Main", "DDM_1"} with "Main"
     * gives true, {"Main", "Other"} gives false.
     */
    public static boolean handSheetNames(Set<String> sheetNames, String sheetName){
        // 忽略DDM_相关的sheet
        Set<String> ddlNameSet =
                sheetNames.stream().filter(name -> name.contains("DDM_")).collect(Collectors.toSet());
        sheetNames.removeAll(ddlNameSet);

        sheetNames.remove(sheetName);

        if (sheetNames.size() > 0) {
            return false;
        }
        return true;

    }

    public static QFilter handlePermBaseDataReference(String entityNumber, String fieldKey) {
        // The 1 = 1 filter matches every row, so when the service returns null the result filters
        // nothing; otherwise the service's rule, asked for the current user, the form's app, the
        // entity and the field, is ANDed onto it.
        QFilter permQFilter = new QFilter("1", "=", 1);
        QFilter resultQFilter = (QFilter)HRMServiceHelper.invokeHRMPService("hrcs", "IHRCSDataPermissionService",
            "getDataRuleForBdProp", new Object[] {RequestContext.get().getCurrUserId(), BizAppServiceHelp.getAppIdByFormNum(entityNumber),
                    entityNumber, fieldKey, "47150e89000000ac", null});
        if (Objects.nonNull(resultQFilter)) {
            permQFilter.and(resultQFilter);
        }
        return permQFilter;
    }

}
