/*
 * Runs a save operation given by the caller for a batch of multi-entity import rows and writes the
 * outcome into per-entity import loggers. callOpSave gives func a new OperationServiceImpl, logs
 * each result's error and validation messages against the row whose entity "id" matches, and then
 * records the start/end range of each saved row in its logger's deleted-rows list. If the
 * operation throws, every row gets a generic database-save error and the row list is cleared. Rows
 * are linked to loggers by their main entity name.
 */
package kd.hr.hbp.formplugin.web.multimport;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.operation.OperationServiceImpl;
import kd.bos.workflow.engine.impl.util.CollectionUtil;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.imp.MultiEntityRowData;

/**
 * 多实体导入OP调用
 */
public class HRMultiEntityCallOp {

    private static final Log LOG = LogFactory.getLog(HRMultiEntityCallOp.class);

    /**
     * 调用OP保存数据
     * @param importLoggerMap 导入日志对象
     * @param func 具体的方法
     * @param rowDataList 批量处理行数据
     */
    public static void callOpSave(Map<String, ImportLogger> importLoggerMap,
        Function<OperationServiceImpl, List<OperationResult>> func, List<MultiEntityRowData> rowDataList) {

        DynamicObject[] opEntityArr = convertDy(rowDataList);
        // Rows are later matched by their op entity's "id", so without any op entity there is
        // nothing to save or match.
        if (opEntityArr.length == 0) {
            return;
        }
        OperationResult localOperationResult = new OperationResult();
        List<Object> pkList = Lists.newArrayList();
        try {
            OperationServiceImpl opImpl = new OperationServiceImpl();
            // func must run the save itself with the given service, and all logging is based on
            // the results it returns.
            List<OperationResult> operationResultList = func.apply(opImpl);
            LOG.info("callOpSave--OperationResult:{}", operationResultList.toString());
            operationResultList.stream().forEach(operationResult -> {
                // Success keys from all results are collected first and handled together after the
                // loop.
                pkList.addAll(operationResult.getSuccessPkIds());
                logOpFaileInfo(operationResult, importLoggerMap, rowDataList);
            });

            logOpSuccessInfo(pkList, importLoggerMap, rowDataList);
        } catch (Exception runtimeException) {
            LOG.error(runtimeException);
            // The exception text goes only to the system log, while each row gets a fixed
            // localized message.
            logOpFaileInfo(runtimeException.getMessage(), importLoggerMap, rowDataList);
            localOperationResult.setSuccess(false);
            // 清空所有的DY
            rowDataList.clear();
        }

    }


    /**
     * Rows without an op entity are left out.
     */
    private static DynamicObject[] convertDy(List<MultiEntityRowData> rowDataList) {
        return rowDataList.stream()
            .filter(rowData-> Objects.nonNull(rowData.getOpEntity())).map(MultiEntityRowData::getOpEntity)
            .toArray(DynamicObject[]::new);
    }

    /**
     * 保存错误日志记录
     */
    private static void logOpFaileInfo(OperationResult op, Map<String, ImportLogger> importLoggerMap,
        List<MultiEntityRowData> rowDataList) {
        List<IOperateInfo> operateInfos = op.getAllErrorOrValidateInfo();
        for (IOperateInfo info : operateInfos) {
            // The key is compared as a string with the entity's "id", so pk 1001L matches id
            // "1001", and the first matching row is used.
            String pkId = String.valueOf(info.getPkValue());
            MultiEntityRowData mulRowData = rowDataList.stream()
                .filter(rowData->(Objects.nonNull(rowData.getOpEntity())
                    && HRStringUtils.equals(rowData.getOpEntity().getString("id"), pkId)))
                .findFirst().orElse(null);
            // Errors whose key matches no row are only written to the log. Assumes each row's main
            // entity has a logger.
            if (mulRowData == null) {
                LOG.info(String.join(",", info.getMessage()));
                continue;
            }
            ImportLogger importLogger = importLoggerMap.get(mulRowData.getMainEntity());
            importLogger.log(mulRowData.getRownum(), String.join(",", info.getMessage()));
        }
    }

    /**
     * 保存成功log记录
     */
    private static void logOpSuccessInfo(List<Object> pkList, Map<String, ImportLogger> importLoggerMap,
        List<MultiEntityRowData> rowDataList) {
        if (CollectionUtil.isNotEmpty(pkList)) {
            int size = pkList.size();
            //追加成功日志
            for (int i = 0; i < size; i++) {
                // The cast requires the success keys to be Long values.
                long pkId = (Long) pkList.get(i);
                //rowData:MultiEntityRowData
                Optional<MultiEntityRowData> optional = rowDataList.stream()
                    .filter(rowData-> (Objects.nonNull(rowData.getOpEntity())
                        && HRStringUtils.equals(rowData.getOpEntity().getString("id"),
                        String.valueOf(pkId))))
                    .findAny();
                optional.ifPresent(rowData-> {
                    ImportBillData row = rowData.getBillData();
                    int startindex = row.getStartIndex();
                    int endindex = row.getEndIndex();
                    ImportLogger importLogger = importLoggerMap.get(rowData.getMainEntity());
                    // The range is added only once, so when two saved rows share the range 5–7,
                    // only one {5, 7} entry is added.
                    long count = importLogger.getDelRows().stream()
                        .filter(ints-> (ints[0] == startindex && ints[1] == endindex)).count();
                    if (count == 0) {
                        importLogger.getDelRows().add(new int[]{startindex, endindex});
                    }
                });
            }
        }
    }

    /**
     * 保存错误日志记录
     */
    private static void logOpFaileInfo(String message, Map<String, ImportLogger> importLoggerMap,
        List<MultiEntityRowData> rowDataList) {
        // Every row gets the message, including rows that have no op entity.
        rowDataList.forEach(rowData->{
            ImportLogger importLogger = importLoggerMap.get(rowData.getMainEntity());
            importLogger.log(rowData.getRownum(), ResManager.loadKDString("数据库保存数据异常。",
                "HRBatchImportPlugin_5", "hrmp-hbp-formplugin", new Object[0]));
        });
        if (LOG.isInfoEnabled()) {
            LOG.info(message);
        }
    }

}
