/*
 * Extension points called at set stages of the multi-sheet import; an implementation is
 * serializable and every hook has a default, so a business only overrides the steps it needs. By
 * default the void hooks do nothing, beforeUploadImptTmpl returns null and isDistributeFullData
 * returns true.
 */
package kd.hr.hbp.formplugin.web.multisheet.helper;

import com.google.common.collect.Table;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.ImportLogger;
import kd.hr.hbp.formplugin.web.imp.MultiEntityRowData;
import kd.hr.hbp.formplugin.web.multimpt.wrapper.ImportBillDataWrapper;

/**
 *
 * 用户自身业务需求的同学需要实现该接口，各导入方法在特定的场景被调用
 */
public interface MultiSheetImportCusFn extends Serializable {

    /**
     * 业务上传模板前的个性化场景调用
     * @param templateData 导入模板
     * @param entityToFieldCol {实体编码:{字段编码:列号}}
     * @return 二维表，默认返回null
     */
    default Table<String, Integer, List<String>> beforeUploadImptTmpl(DynamicObject templateData,
                                                                      Map<String, Map<String, Integer>> entityToFieldCol){

        // Null is the default result, meaning no table is supplied; an implementation gets the
        // template record and the per-entity field-to-column map to build one.
        return null;
    }

    /**
     * 包装添加原始数据
     */
    default void wrapOriginalJson(List<ImportBillDataWrapper> rowdatas, Map<String, ImportLogger> importLoggerMap,
                                    String optionCode){

    }

    /**
     *
     * 获取扩展机制的数据
     */
    default void extendProcessRowData(Map<String, ImportLogger> importLoggerMap,
                                      String optionCode, List<MultiEntityRowData> rowDataList){

    }

    /**
     * 获取各实体校验失败的数据
     */
    default void getValidateErrDataList(List<MultiEntityRowData> validateErrDataList) {
    }

    /**
     * 获取各实体操作失败的数据
     */
    default void getOpErrDataList(List<MultiEntityRowData> opErrDataList) {
    }

    /**
     * Receives the operation name map so an implementation can change entries in place; the
     * default leaves it untouched.
     */
    default void customOpName(Map<String, String> opNameMap){

    }

    /**
     * 决定是否对数据进行分发，默认是
     */
    default boolean isDistributeFullData() {
            return true;
    }
}
