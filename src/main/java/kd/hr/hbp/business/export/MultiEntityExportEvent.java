package kd.hr.hbp.business.export;

import java.io.File;
import java.util.List;

import com.google.common.collect.Table;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * 多实体大数据导出的扩展事件：导出任务按列表插件的实现调整列抬头、查询字段、数据、批量大小和文件名
 */
public interface MultiEntityExportEvent {

    /** 导出文件写出后处理 */
    void multiAfterExportFile(File file);

    /** 编辑导出的列抬头 */
    List<Header> multiEditHeader(List<Header> headers);

    /** 查询时额外的字段，null 表示无 */
    List<String> multiCusQueryAttrs();

    /** 编辑导出的数据（列抬头与多语对照表） */
    DynamicObjectCollection multiEditData(DynamicObjectCollection data, List<Header> headers, Table<String, Long, DynamicObject> langOrmValueTable);

    /** 编辑导出的数据（导出的初始过滤条件） */
    DynamicObjectCollection multiEditData(DynamicObjectCollection data, List<String> qFilterStr);

    /** 编辑导出的数据 */
    DynamicObjectCollection multiEditData(DynamicObjectCollection data);

    /** 每批查询与编辑的行数 */
    int multiEditBatchSize();

    /** 编辑导出文件名 */
    String multiEditFileName(String name);
}
