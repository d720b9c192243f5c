/*
 * Sizes spreadsheet columns from their caption text, and adds an import logger for a sheet's
 * entity to a shared map only when that entity has none yet.
 */
package kd.hr.hbp.formplugin.web.imp;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import kd.bos.entity.plugin.ImportLogger;
import kd.hr.hbp.common.util.HRMultiEntityImptUtil;

/**
 * 导入辅助工具类
 */
public class ImportHelper {

  /**
   * 根据标题计算excel列的宽度
   */
  public static int calcColumnWidth(String caption, int defColWidth) {
    // Width is in units of 1/256 character; for a default of 20 and a four-byte caption,
    // max(256*20/8*2=1280, 256*(4+12)=4096) gives 4096, and the result never exceeds 51200.
    int colWidth = 0;
    try {
      // 中英文对齐方式
      colWidth =
          Math.max(256 * defColWidth / 8 * 2, 256 * (caption.getBytes("GBK").length + 12));
    } catch (UnsupportedEncodingException e) {
      colWidth = 256 * (caption.getBytes(StandardCharsets.UTF_8).length + 8);
    }
    return Math.min(colWidth, 51200);
  }

  public static void multiSheetInitLog(Map<String, ImportLogger> importLoggerMap, String sheetName) {
    String entityId = HRMultiEntityImptUtil.getEntityId(sheetName, 1);
    if (!importLoggerMap.containsKey(entityId)) {
      importLoggerMap.put(entityId, new ImportLogger(entityId));
    }
  }

}
