/*
 * Static helpers for multi-entity imports. They load a base data record with a per-entity property
 * list and map operation errors back to spreadsheet rows. They also check key fields for
 * replacement, match rows against queried data, and update logger counts and progress after each
 * batch. They keep no state of their own: counts live in the ImportLogger passed in, where failed
 * is the size of its log cache and total adds the deleted rows.
 */
package kd.hr.hbp.formplugin.web.imp;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import kd.bos.config.client.util.StringUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.exception.KDBizException;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.form.plugin.impt.ImportContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 多模板数据导入工具类
 */
public class MultiImportHelper {

  private static final Log LOG = LogFactory.getLog(MultiImportHelper.class);

  /**
   * Returns currUser untouched when given. Otherwise it loads the basedataEntityId record whose id
   * equals userId, selecting the properties from getbasedataProps, and returns the first match or
   * null when none is found.
   */
  public static Object getUser(String userId, String basedataEntityId, DynamicObject currUser,
                               Map<String, Set<String>> entitySelectPropes) {
    if (currUser == null) {
      DynamicObject[] dynObjs = null;
      QFilter qFilter = new QFilter("id", "=", userId);
      Set<String> selectPropSet = MultiImportHelper.getbasedataProps(basedataEntityId, entitySelectPropes);
      dynObjs = BusinessDataServiceHelper.load(basedataEntityId, String.join(",", selectPropSet), new QFilter[]{qFilter});
      if (dynObjs == null || dynObjs.length == 0) {
        return null;
      }
      currUser = dynObjs[0];
    }
    return currUser;
  }

  /**
   * 获取基础资料级实体需要查询的属性
   */
  public static Set<String> getbasedataProps(String baseEntityId, Map<String, Set<String>> entitySelectPropes) {
    // A non-empty configured set is returned as stored, so a caller that changes it changes the
    // map's entry.
    Set<String> entitySelectPropesValue = entitySelectPropes.get(baseEntityId);
    if (!CollectionUtils.isEmpty(entitySelectPropesValue)) {
      return entitySelectPropesValue;
    }

    // 默认查询属性
    return Sets.newHashSet("id,name,number,status,enable".split(","));
  }

  /**
   * For each error or validation message of the operation, finds the first row whose operated
   * entity has an id string equal to the message's key, and logs the message against that row
   * number. A message with no matching row is logged under -1, which feedbackProgressDealWith
   * removes before counting.
   */
  public static void logOpFaileInfo(OperationResult op, ImportLogger importLogger, List<MultiEntityRowData> rowDataList) {
    Integer errorRowInteger = null;
    List<IOperateInfo> operateInfos = op.getAllErrorOrValidateInfo();
    for (IOperateInfo info : operateInfos) {
      String pkId = String.valueOf(info.getPkValue());
      errorRowInteger = rowDataList.stream().filter(rowData -> {
        return Objects.nonNull(rowData.getOpEntity())
            && HRStringUtils.equals(rowData.getOpEntity().getString("id"), pkId);
      }).map(rowData -> {
        return rowData.getRownum();
      }).findFirst().orElse(-1);
      importLogger.log(errorRowInteger, String.join(",", info.getMessage()));
    }
  }

  /**
   * 校验替换唯一值
   *
   * @param rowdata       导入行数据
   * @param entityId      实体ID
   * @param importLogger
   * @param keyfieldsMap
   * @throws KDBizException
   */
  public static void validateKeyFields(MultiEntityRowData rowdata, String entityId, ImportLogger importLogger, Map<String, String> keyfieldsMap) throws KDBizException {
    // Key fields are stored per entity as a comma-separated list.
    String keyfieldstr = keyfieldsMap.get(entityId);
    if (StringUtils.isEmpty(keyfieldstr)) {
      throw new KDBizException(ResManager.loadKDString("数据导入未指定数据替换规则的唯一值",
          "MultiImportHelper_0",
          "hrmp-hbp-business",
          new Object[0]));
    }
    for (String key : keyfieldstr.split(",")) {
      // The row's JSON for this entity must exist. A null key value is logged as an error on that
      // row, but the remaining keys are still checked and added.
      if (Objects.isNull(((JSONObject) rowdata.getEntityJson().get(entityId)).get(key))) {
        importLogger.log(rowdata.getRownum(),
            ResManager.loadKDString("数据替换唯一值字段不允许为空。",
                "MultiImportHelper_1",
                "hrmp-hbp-business",
                new Object[0]));
      } else {
        rowdata.addKey(key);
      }
    }
  }


  /**
   * 批次校验异常处理
   */
  public static void feedbackProgressError(ImportContext conf, ImportLogger importLogger, List<ImportBillData> rowdatas) {
    // Every bill in the batch is logged as failed at its start index.
    for (ImportBillData bill : rowdatas) {
      Integer rownum = bill.getStartIndex();
      importLogger.log(rownum, ResManager.loadKDString("模板数据校验异常",
          "MultiImportHelper_2",
          "hrmp-hbp-business",
          new Object[0]));
    }
    int failedNum = importLogger.getLogCache().size();
    int total = failedNum + importLogger.getDelRows().size();
    importLogger.setFailed(failedNum);
    importLogger.setTotal(total);
    // rowdatas must be non-empty and the last row index non-zero. A last end index of 250 out of
    // 1000 gives 25, and the value never exceeds 99 here.
    int lastEndIndex = rowdatas.get(rowdatas.size() - 1).getEndIndex();
    conf.feedbackProgress(Math.min(99, lastEndIndex * 100 / importLogger.getLastRowIndex()), importLogger, null);
    // 日志
    LOG.info(String.format(Locale.ROOT, "----import %s --batch--succeed=%d--failed=%d",
        importLogger.getSrcFile(), importLogger.getDelRows().size(), importLogger.getFailed()));
  }

  /**
   * 批量处理完成
   */
  public static void feedbackProgressDealWith(ImportContext conf, ImportLogger importLogger, List<ImportBillData> rowdatas) {
    // Drops the entry logged for errors that matched no row, so it does not add to the failed
    // count.
    importLogger.getLogCache().remove(Integer.valueOf(-1));
    int faileNum = importLogger.getLogCache().size();
    importLogger.setFailed(faileNum);
    importLogger.setTotal(importLogger.getFailed() + importLogger.getDelRows().size());
    // Counts are updated even for an empty batch; only the progress report is skipped.
    if (rowdatas.isEmpty()) {
      return;
    }
    int lastEndIndex = rowdatas.get(rowdatas.size() - 1).getEndIndex();
    conf.feedbackProgress(Math.min(99, lastEndIndex * 100 / importLogger.getLastRowIndex()), importLogger, null);
    if (LOG.isInfoEnabled()) {
      LOG.info(String.format(Locale.ROOT, "----import %s --batch--succeed=%d--failed=%d",
          importLogger.getSrcFile(), importLogger.getDelRows().size(), importLogger.getFailed()));
    }
  }

  /**
   * 过滤dataSet匹配的数据
   *
   * @param rowData
   * @param resultList
   * @return
   */
  public static Optional<Map<String, Object>> filterDataSetMap(MultiEntityRowData rowData, List<Map<String, Object>> resultList) {
    // Returns any result whose values, compared as strings, equal the main entity's values for
    // every key field, so with no key fields any result matches. Each result map must hold every
    // key field.
    return resultList.stream().filter(dataSetMap -> {
      JSONObject jsonObject = (JSONObject) rowData.getEntityJson().get(rowData.getMainEntity());
      for (String key : rowData.getKeyfields()) {
        if (!HRStringUtils.equals(jsonObject.getString(key), dataSetMap.get(key).toString())) {
          return false;
        }
      }
      return true;
    }).findAny();
  }

  /**
   * 转换为动态数据集
   *
   * @param rowDataList
   * @return
   */
  public static DynamicObject[] convertDy(List<MultiEntityRowData> rowDataList) {
    // Rows without an operated entity are left out, and the rest keep their list order.
    return rowDataList.stream().filter(rowData -> {
      return Objects.nonNull(rowData.getOpEntity());
    }).map(MultiEntityRowData::getOpEntity).toArray(DynamicObject[]::new);
  }
}
