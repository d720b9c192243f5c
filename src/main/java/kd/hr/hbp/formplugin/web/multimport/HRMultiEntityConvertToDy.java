package kd.hr.hbp.formplugin.web.multimport;

import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.ImportLogger;
import kd.hr.hbp.formplugin.web.imp.MultiEntityRowData;

/**
 * 多实体 rowdata 批量转换成dy
 */
public class HRMultiEntityConvertToDy {

    /**
     *
     * @param importLoggerMap 导入日志处理
     * @param rowDataList 批量处理行数据
     */
    public static void convertExcelRowDataToDynamicObjs(Map<String, ImportLogger> importLoggerMap,
        List<MultiEntityRowData> rowDataList) {

        //批量来转换
        rowDataList.forEach(rowData-> {
            // Each row logs to the logger of its own main entity.
            ImportLogger importLogger = importLoggerMap.get(rowData.getMainEntity());
            //convert to dy
            rowData.convertToDynamicObject(HRMultiEntityConvertToDy::getBaseDataProps,
                (entityRowData, dy)-> afterCreateDynamicObjectProcess(dy, entityRowData, importLogger));
            });
    }

    /**
     * 获取转换成Dy需要的初始字段
     *
     * @param importProp 默认处理为import字段
     * @return 需要的 DynamicObject Key 集合
     */
    private static Set<String> getBaseDataProps(String importProp) {
        // These base fields are always loaded. The import field is added to them, and a name
        // already in the set, such as "number", is not duplicated.
        Set<String> defSelectProps = Sets.newHashSet("id,name,number,status,enable".split(","));
        //导入文件获取的字段
        defSelectProps.add(importProp);
        return defSelectProps;
    }

    /**
     * 动态对象创建后的处理
     *
     * @param dynamicObject 动态对象
     * @param importLogger  导入日志处理
     */
    private static void afterCreateDynamicObjectProcess(DynamicObject dynamicObject, MultiEntityRowData rowData,
        ImportLogger importLogger) {
    }
}
