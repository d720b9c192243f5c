/*
 * Turns each imported sheet row into a MultiEntityRowData for the entity named by the first key of
 * its "data" JSON, with that entity as the only main ImportEntity. For any option other than
 * "new", the row also gets its unique key fields, and the entity's select fields are cached. Both
 * come from the template's multi-entity configuration and are kept in caller-owned maps, so the
 * service is queried once per entity for each shared map. The caller's list receives the built
 * rows only if every row succeeds.
 */
package kd.hr.hbp.formplugin.web.multimport;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.entity.plugin.ImportLogger;
import kd.bos.exception.KDBizException;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.multimpt.MultiConfigService;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.imp.BasedataContianer;
import kd.hr.hbp.formplugin.web.imp.ImportEntity;
import kd.hr.hbp.formplugin.web.imp.MultiEntityRowData;

/**
 * 多实体导入解析数据工具类
 */
public class HRMultiEntityResolveData {

    /**
     * Rows go into a temporary list. The entity name is the first key of the row's "data" object,
     * so each row is expected to carry a single entity.
     */
    public static void resolveRowData(List<ImportBillData> rowDatas, Map<String, ImportLogger> importLoggerMap,
                                      String optionCode, BasedataContianer contianer, List<MultiEntityRowData> rowDataList,
                                      Map<String, Set<String>> entityUniqueMap, Map<String, String> entityQueryFieldMap) throws KDBizException {

        List<MultiEntityRowData> tempRowDataList = Lists.newArrayListWithExpectedSize(rowDatas.size());
        for (ImportBillData bill : rowDatas) {
            ImportLogger importLogger = new ImportLogger();
            try {
                String entityName = ((JSONObject) bill.getData().get("data")).keySet().iterator().next();
                String tempCode = (String) bill.getData().get("tempCode");
                // The row reports to the logger shared by its entity, not the fresh one created
                // above. The fresh logger only receives the total when a failure happens before
                // this lookup.
                importLogger = importLoggerMap.get(entityName);
                MultiEntityRowData rowData = new MultiEntityRowData(null, bill, optionCode, importLogger, contianer, tempCode);
                rowData.setMainEntity(entityName);
                rowData.setBillData(bill);
                initQueryUniqueVal(rowData, entityUniqueMap, entityQueryFieldMap);
                List<ImportEntity> entityList = new ArrayList<>();

                // 填充主实体
                initImportEntity(entityList, entityName, true);

                rowData.buildRowData(entityList);
                tempRowDataList.add(rowData);
            } finally {
                // 每行导入详情设置总条数
                importLogger.setTotal(importLogger.getTotal() + 1);
            }
        }
        // An exception leaves the loop before reaching here, so the caller's list is replaced only
        // after all rows have been built.
        rowDataList.clear();
        rowDataList.addAll(tempRowDataList);
    }


    /**
     * 构建初始化导入实体信息使用
     *
     * @param entityList   实体列表
     * @param entityName   实体名称
     * @param isMainEntity 是否主实体
     */
    private static void initImportEntity(List<ImportEntity> entityList, String entityName, boolean isMainEntity) {
        ImportEntity entity = new ImportEntity();
        entity.setMainEntity(isMainEntity);
        entity.setEntityName(entityName);
        entityList.add(entity);
    }

    /**
     * Does nothing for the "new" option. The first row of an entity triggers the config query, and
     * putAll then stores the key sets of every entity the template returns. Later rows of those
     * entities read their keys from entityUniqueMap instead.
     */
    private static void initQueryUniqueVal(MultiEntityRowData rowData, Map<String, Set<String>> entityUniqueMap, Map<String, String> entityQueryFieldMap) {
        if (!"new".equals(rowData.getOptionCode())) {
            if (CollectionUtils.isEmpty(entityUniqueMap.get(rowData.getMainEntity()))) {
                // 获取全部查询不重复的字段集合
                Map<String, Set<String>> fieldSetMap = MultiConfigService.queryMultiConfig(rowData.getTempCode());
                fieldSetMap.get(rowData.getMainEntity()).forEach(rowData::addKey);
                entityUniqueMap.putAll(fieldSetMap);
            } else {
                entityUniqueMap.get(rowData.getMainEntity()).forEach(rowData::addKey);
            }

            // Select fields are cached per main entity name in the same way.
            if (HRStringUtils.isEmpty(entityQueryFieldMap.get(rowData.getMainEntity()))) {
                String selectFields = MultiConfigService.getSelectFieldsByTemplateCode(rowData.getTempCode(), rowData.getMainEntity());
                entityQueryFieldMap.put(rowData.getMainEntity(), selectFields);
            }
        }
    }
}
