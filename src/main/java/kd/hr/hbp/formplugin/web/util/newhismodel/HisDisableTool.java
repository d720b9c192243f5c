/*
 * Runs the disable and undisable flow for history-model entities from both a card view and a list
 * view. Before the operation, showSetDisableDatePage asks a remote service whether the entity uses
 * an effective date. If it does, setDisablePage may cancel the operation and open a modal date
 * page, and when the operation runs again the page cache key hisSetDisableDate carries the chosen
 * date into the operation option and is moved to hisDisableDate. After the operation,
 * showDisableResultForEdit or showDisableResultForList reads hisDisableDate to find records still
 * awaiting confirmation. It then shows a notification, a confirmation page or a summary page whose
 * close callback goes to the calling plugin.
 */
package kd.hr.hbp.formplugin.web.util.newhismodel;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.text.ParseException;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.DataEntitySerializer;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidationErrorInfo;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListView;
import kd.hr.hbp.business.domain.repository.HisCommonEntityRepository;
import kd.hr.hbp.business.domain.repository.HisLineTimeDao;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.business.util.HRBaseDataConfigUtil;
import kd.hr.hbp.common.constants.newhismodel.HisDisableOperateConstants;
import kd.hr.hbp.common.constants.newhismodel.HisFieldNameConstants;
import kd.hr.hbp.common.constants.newhismodel.HisLineTimeTplConstants;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 新历史禁用后提示
 */
public class HisDisableTool implements HisLineTimeTplConstants, HisFieldNameConstants,
    HisDisableOperateConstants {

  /**
   * Used only to log a cached disable date that fails to parse.
   */
  private static final Log LOGGER = LogFactory.getLog(HisDisableTool.class);

  /**
   * 禁用/反禁用前设置生效日期
   */
  public static void showSetDisableDatePage(BeforeDoOperationEventArgs args, String formId,
      IFormView view, IFormPlugin plugin) {
    AbstractOperate op = (AbstractOperate) args.getSource();
    // The remote call returns the entity's event settings keyed by name; only the setdisabledate
    // entry is read, and any value other than the string "true" skips the date page entirely.
    Map<String, String> hisEntityEventMap = (Map<String, String>) HRMServiceHelper.invokeHRMPService(
        "hrcs", "IHRCSHismodelService", "getHisEntityEventBo", new Object[]{formId});
    String setDisableDate = hisEntityEventMap.get("setdisabledate");
    if (HRStringUtils.equals(setDisableDate, "true")) {
      setDisablePage(args, view, plugin);
    } else {
      // Every path that lets the operation run sets isshowmessage to false on the operation
      // option; only the path that opens the date page cancels instead.
      op.getOption().setVariableValue("isshowmessage", "false");
    }
  }

  /**
   * 点击禁用反禁用工具栏按钮时，打开设置生效日期界面
   */
  private static void setDisablePage(BeforeDoOperationEventArgs args, IFormView view,
      IFormPlugin plugin) {
    AbstractOperate op = (AbstractOperate) args.getSource();
    boolean showTips = false;
    // An empty list selection means the call comes from a card, so the decision rests on the
    // model's own status and enable values.
    if (args.getListSelectedData().isEmpty()) {
      String status = (String) view.getModel().getValue("status");
      String enable = (String) view.getModel().getValue("enable");
      // 单据状态不为C或enable为10时，不打开设置生效日期界面
      if (!HRStringUtils.equals(status, "C") || HRStringUtils.equals(
          enable, "10")) {
        op.getOption().setVariableValue("isshowmessage", "false");
        return;
      }
    } else {
      // On a list, whether the bill form requires audit decides which status and enable rule is
      // applied to the selected rows.
      boolean needAudit = HRBaseDataConfigUtil.getAudit(((IListView) view).getBillFormId());
      Set<Object> pks = args.getListSelectedData().stream().map(ListSelectedRow::getPrimaryKeyValue)
          .collect(Collectors.toSet());
      // Enable values are queried from storage by primary key rather than taken from the list
      // rows, so the rule uses the stored state.
      Map<Object, String> enableMap = HisLineTimeDao.getInstance()
          .queryEnables(((IListView) view).getBillFormId(), pks);
      // 开启了审核：选中数据中没有状态为C且enable不为10的数据；
      boolean notOpen = needAudit
          ? args.getListSelectedData().stream().noneMatch(
              data -> "C".equals(data.getBillStatus())
                  && !"10".equals(
                  enableMap.get(data.getPrimaryKeyValue())))
          // 未开启审核：所有数据enable都为10
          : args.getListSelectedData().stream()
              .allMatch(data -> "10".equals(
                  enableMap.get(data.getPrimaryKeyValue())));
      // Example with audit on: rows (C, enable 1) and (A, enable 1) give notOpen false because the
      // first row qualifies, and showTips true because the second row is not C; with audit off,
      // all rows at enable 10 give notOpen true.
      if (notOpen) {
        op.getOption().setVariableValue("isshowmessage", "false");
        return;
      }
      // 开启了审核时：存在状态不为C或enable为10的数据才显示提示；关闭审核时：存在enable为10的数据才显示提示；
      showTips = needAudit ? args.getListSelectedData().stream().anyMatch(
          data -> !"C".equals(data.getBillStatus())
              || "10".equals(
              enableMap.get(data.getPrimaryKeyValue())))
          : args.getListSelectedData().stream().anyMatch(
              data -> "10".equals(
                  enableMap.get(data.getPrimaryKeyValue())));
    }
    // A value under hisSetDisableDate means a date was already chosen for this run; without one,
    // the operation is cancelled and the modal date page opens with the close callback
    // setDisableDate on the calling plugin.
    String disableDateStr = view.getPageCache().get("hisSetDisableDate");
    if (HRStringUtils.isEmpty(disableDateStr)) {
      args.setCancel(true);
      FormShowParameter formShowParameter = new FormShowParameter();
      formShowParameter.setFormId("hbp_hissetdisabledate");
      OpenStyle style = new OpenStyle();
      style.setShowType(ShowType.Modal);
      formShowParameter.setOpenStyle(style);
      // showTips stays false on the card path; on the list path it is true when at least one
      // selected row fails the rule checked above.
      formShowParameter.setCustomParam("showTips", showTips);
      formShowParameter.setCloseCallBack(
          new CloseCallBack(plugin, "setDisableDate"));
      view.showForm(formShowParameter);
    } else {
      op.getOption().setVariableValue("isshowmessage", "false");
      op.getOption().setVariableValue("hisDisableDate", disableDateStr);
      // Moving the date from hisSetDisableDate to hisDisableDate means the next disable request
      // starts without a chosen date, while the after-operation handlers still find it.
      view.getPageCache().put("hisDisableDate", disableDateStr);
      view.getPageCache().remove("hisSetDisableDate");
    }
  }

  /**
   * 卡片操作后展示结果界面
   */
  public static void showDisableResultForEdit(AfterDoOperationEventArgs args, IFormView view,
      IFormPlugin plugin) {
    // Stays empty only if the cached date cannot be parsed; otherwise one of the repository calls
    // below replaces it.
    Set<Long> notConfirmIds = Collections.emptySet();
    String hisDisableDate = view.getPageCache().get("hisDisableDate");
    // With a cached date, pending records are computed for this card's id against that date;
    // without one, they are computed from the current data entity.
    if (HRStringUtils.isNotEmpty(hisDisableDate)) {
      Date disableDate = null;
      try {
        disableDate = HRDateTimeUtils.parseDate(
            view.getPageCache().get("hisDisableDate"));
        // 指定日期生效
        notConfirmIds = HisCommonEntityRepository.getAllToBeEffectBoIdByBoId(
            new HRBaseServiceHelper(view.getEntityId()),
            Stream.of((Long) view.getModel().getValue("id")).collect(
                Collectors.toList()), disableDate);
      } catch (ParseException ex) {
        LOGGER.error(ex);
      }
    } else {
      notConfirmIds = HisCommonEntityRepository.getAllToBeEffectBoIdByBoId(
          new HRBaseServiceHelper(view.getEntityId()),
          new DynamicObject[]{view.getModel().getDataEntity()});
    }
    List<Object> successPkIds = args.getOperationResult().getSuccessPkIds();
    // Ids the operation already handled successfully are dropped, so only records still needing a
    // second confirmation remain.
    notConfirmIds.removeIf(successPkIds::contains);
    // 无需二次确认
    if (notConfirmIds.isEmpty()) {
      // Without pending records the message is chosen in order: success notification, then the
      // first error (error notification for FatalError, tip otherwise), then the operation's own
      // message.
      if (args.getOperationResult().isSuccess()) {
        view.showSuccessNotification(ResManager.loadKDString("禁用成功。", "HisDisableTool_1",
            "hrmp-hbp-formplugin", new Object[0]));
      } else if (!args.getOperationResult().getAllErrorOrValidateInfo().isEmpty()) {
        ValidationErrorInfo info = (ValidationErrorInfo) args.getOperationResult()
            .getAllErrorOrValidateInfo().get(0);
        String errorLevel = info.getErrorLevel();
        if (HRStringUtils.equals(errorLevel, ErrorLevel.FatalError.name())) {
          view.showErrorNotification(info.getMessage());
        } else {
          view.showTipNotification(info.getMessage());
        }
      } else {
        view.showTipNotification(args.getOperationResult().getMessage());
      }
      // Refresh runs only on this branch; when the confirmation page opens, the card is left as it
      // is.
      view.invokeOperation("refresh");
    } else if (notConfirmIds.size() > 0) {
      showConfirmDisableResultPage(notConfirmIds, view, plugin);
    }
  }

  /**
   * 列表操作后展示结果界面
   */
  public static void showDisableResultForList(AfterDoOperationEventArgs args, IFormView view,
      IFormPlugin plugin) {
    AbstractOperate op = (AbstractOperate) args.getSource();
    // 获取选中的条数
    ListSelectedRowCollection selectRows = ((ListView) view).getSelectedRows();
    // count is the number of distinct selected primary keys and is the total used in every count
    // below.
    Set<Long> selectRowIds = (Set<Long>) selectRows.stream()
        .map(row -> (Long) row.getPrimaryKeyValue()).collect(Collectors.toSet());
    int count = selectRowIds.size();
    // 获取成功的条数
    int successCount = args.getOperationResult().getSuccessPkIds().size();
    Map<String, String> pkNumbers = Maps.newHashMapWithExpectedSize(16);
    List<String> errorMsgList = Lists.newArrayListWithCapacity(16);
    List<Long> failedIds = Lists.newArrayListWithCapacity(16);
    // At most 1000 error entries are read, and entries without a primary key are skipped;
    // pkNumbers keeps the message text before the first colon, so "B001: not allowed" maps the key
    // to "B001".
    args.getOperationResult().getAllErrorOrValidateInfo().stream().limit(1000L).forEach(info -> {
      if (info.getPkValue() == null) {
        return;
      }
      pkNumbers.put(info.getPkValue().toString(), info.getMessage().split(":")[0]);
      errorMsgList.add(info.getMessage());
      failedIds.add((Long) info.getPkValue());
    });
    String sysMsg = args.getOperationResult().getMessage();
    // The operation-level message is used only when no row-level error was collected.
    if (errorMsgList.isEmpty() && HRStringUtils.isNotEmpty(sysMsg)) {
      errorMsgList.add(sysMsg);
    }
    ListShowParameter parameter = (ListShowParameter) view.getFormShowParameter();
    String hisDisableDate = view.getPageCache().get("hisDisableDate");
    // 待确认id集合
    Set<Long> notConfirmIds = Collections.emptySet();
    // The helper targets the list's bill form, not the list entity, so the repository queries run
    // against the bill's data.
    HRBaseServiceHelper helper = new HRBaseServiceHelper(parameter.getBillFormId());
    // 设置了生效日期
    if (HRStringUtils.isNotEmpty(hisDisableDate)) {
      Date disableDate = null;
      try {
        disableDate = HRDateTimeUtils.parseDate(
            view.getPageCache().get("hisDisableDate"));
        notConfirmIds = HisCommonEntityRepository.getAllToBeEffectBoIdByBoId(helper, selectRowIds,
            disableDate);
        // Failed rows are removed so that each row is counted once, as a failure, and never also
        // as pending.
        notConfirmIds.removeAll(failedIds);
      } catch (ParseException ex) {
        LOGGER.error(ex);
      }
    } else {
      // 未设置生效日期
      DynamicObject[] dys = HisCommonEntityRepository.queryCurrentDataForEffDate(helper,
          selectRowIds);
      // 获取待确认的数据
      notConfirmIds = HisCommonEntityRepository.getAllToBeEffectBoIdByBoId(helper, dys);
      // Without a date, pending records are derived from each selected row's current data.
      notConfirmIds.removeAll(failedIds);
    }
    List<Object> successPkIds = args.getOperationResult().getSuccessPkIds();
    notConfirmIds.removeIf(successPkIds::contains);
    // 存在待确认的数据
    if (!notConfirmIds.isEmpty()) {
      // 获取单据编号
      for (Long rowId : selectRowIds) {
        // For pending rows, the number is taken from the selected list row, replacing any number
        // taken from an error message.
        if (notConfirmIds.contains(rowId)) {
          Optional<ListSelectedRow> selectedRow = selectRows.stream()
              .filter(row -> Objects.equals(row.getPrimaryKeyValue(), rowId)).findAny();
          if (selectedRow.isPresent()) {
            String number = selectedRow.get().getNumber();
            pkNumbers.put(rowId.toString(), number);
          }
        }
      }
      // Example: 10 selected, 6 succeeded and 3 pending give failCount 1; when all 10 are pending,
      // the confirmation page opens directly with no summary.
      int failCount = count - successCount - notConfirmIds.size();
      // 全部待确认时直接打开确认页面
      if (notConfirmIds.size() == count) {
        showConfirmDisableResultPage(notConfirmIds, view, plugin);
      } else {
        // The serialized operation result is kept in the page cache under operationresult before
        // the summary page opens.
        view.getPageCache().put("operationresult",
            DataEntitySerializer.serializerToString(args.getOperationResult(), true, true));
        showCustomDisableOpResult(view, plugin, count, successCount, failCount,
            notConfirmIds.size(), pkNumbers, notConfirmIds,
            op.getOperateName().getLocaleValue(), errorMsgList);
      }
    } else {
      // With nothing pending, every selected row that did not succeed counts as failed.
      int failCount = count - successCount;
      // 只有一条错误信息且全部失败时，直接提示该错误
      if (errorMsgList.size() == 1 && count == failCount) {
        // Example: 1 selected, 0 succeeded and one message shows only a tip; several messages or
        // mixed results open the standard result page instead.
        view.showTipNotification(errorMsgList.get(0));
      } else if (errorMsgList.size() > 0) {
        view.getPageCache().put("operationresult",
            DataEntitySerializer.serializerToString(args.getOperationResult(), true, true));
        showDefaultDisableOpResult(view, count, successCount, failCount, pkNumbers,
            op.getOperateName().getLocaleValue(), errorMsgList);
      } else if (count == successCount) {
        // A success notice appears only when every selected row succeeded and no message was
        // collected; other cases show nothing.
        view.showSuccessNotification(ResManager.loadKDString("禁用成功。", "HisDisableTool_1",
            "hrmp-hbp-formplugin", new Object[0]));
      }
    }
  }

  /**
   * Opens the modal confirmation page with the pending ids, the history form id and the cached
   * disable date, closing back to the plugin as ConfirmDisable.
   */
  private static void showConfirmDisableResultPage(Set<Long> notConfirmIds, IFormView view,
      IFormPlugin plugin) {
    FormShowParameter showParameter = new FormShowParameter();
    showParameter.setFormId("hbp_hisconfirmdisable");
    showParameter.getOpenStyle().setShowType(ShowType.Modal);
    String formId;
    if (view instanceof IListView) {
      ListShowParameter parameter = (ListShowParameter) view.getFormShowParameter();
      formId = parameter.getBillFormId();
      // Only a list caller passes its grid columns; a card passes just its entity id.
      showParameter.setCustomParam("showListColumns", getBusinessColListMsg(view));
    } else {
      formId = view.getEntityId();
    }
    showParameter.setCustomParam("hisFormId", formId);
    showParameter.setCustomParam("notConfirmIds", notConfirmIds);
    showParameter.setCustomParam("hisDisableDate",
        view.getPageCache().get("hisDisableDate"));
    showParameter.setCaption(
        ResManager.loadKDString("待确认", "HisDisableTool_2", "hrmp-hbp-formplugin", new Object[0]));
    showParameter.setCloseCallBack(new CloseCallBack(plugin, 
            "ConfirmDisable"));
    view.showForm(showParameter);
  }

  /**
   * Summary page used on the list path when some rows are pending; hasMore is true when there are
   * more than five error messages.
   */
  private static void showCustomDisableOpResult(IFormView view, IFormPlugin plugin, int count,
      int successCount, int failCount, int notConfirmCount, Map<String, String> pkNumbers,
      Set<Long> notConfirmIds, String operateName, List<String> errorMsgList) {
    FormShowParameter showParameter = new FormShowParameter();
    showParameter.setFormId("hbp_hisdisableresult");
    showParameter.setCustomParam("pkNumbers", pkNumbers);
    showParameter.setCustomParam("hasMore", errorMsgList.size() > 5);
    showParameter.setCustomParam("title", String.format(ResManager.loadKDString(
            "共%1$s条单据，禁用成功%2$s条，失败%3$s条，待确认%4$s条", "HisDisableTool_3",
        "hrmp-hbp-formplugin", new Object[0]), count, successCount, failCount, notConfirmCount));
    showParameter.setCustomParam("failCount", failCount);
    showParameter.setCustomParam("failtitle", String.format(
        ResManager.loadKDString("禁用失败（%s）", "HisDisableTool_4", "hrmp-hbp-formplugin",
            new Object[0]), failCount));
    showParameter.setCustomParam("confirmtitle", String.format(
        ResManager.loadKDString("待确认（%s）", "HisDisableTool_5", "hrmp-hbp-formplugin",
            new Object[0]), notConfirmCount));
    // 操作（禁用/反禁用）
    showParameter.setCustomParam("operateName", operateName);
    showParameter.setCustomParam("errorMsg", errorMsgList);
    showParameter.setCustomParam("notConfirmIds", notConfirmIds);
    ListShowParameter parameter = (ListShowParameter) view.getFormShowParameter();
    // Casting the show parameter to ListShowParameter limits this page to list views.
    showParameter.setCustomParam("hisFormId", parameter.getBillFormId());
    showParameter.setCustomParam("showListColumns", getBusinessColListMsg(view));
    showParameter.setCustomParam("hisDisableDate",
        view.getPageCache().get("hisDisableDate"));
    showParameter.setCloseCallBack(
        new CloseCallBack(plugin, "ConfirmDisable"));
    showParameter.getOpenStyle().setShowType(ShowType.Modal);
    showParameter.setCaption(ResManager.loadKDString("操作结果", "HisDisableTool_6",
        "hrmp-hbp-formplugin", new Object[0]));
    view.showForm(showParameter);
  }

  /**
   * Standard result page used when nothing is pending; here hasMore depends on failCount above
   * five rather than on the message count.
   */
  private static void showDefaultDisableOpResult(IFormView view, int count, int successCount,
      int failCount, Map<String, String> pkNumbers, String opName, List<String> errorMsgList) {
    FormShowParameter showParameter = new FormShowParameter();
    showParameter.setFormId("bos_operationresult");
    showParameter.setCustomParam("pkNumbers", pkNumbers);
    showParameter.setCustomParam("hasMore", failCount > 5);
    showParameter.setCustomParam("operateName", opName);
    showParameter.setCustomParam("title", String.format(ResManager.loadKDString(
            "共%1$s条单据，禁用成功%2$s条，失败%3$s条", "HisDisableTool_7", "hrmp-hbp-formplugin",
        new Object[0]), count, successCount, failCount));
    showParameter.setCustomParam("errorMsg", errorMsgList);
    showParameter.getOpenStyle().setShowType(ShowType.Modal);
    showParameter.setShowTitle(false);
    view.showForm(showParameter);
  }

  /**
   * Collects the list's columns whose parent view key is gridview as key and caption pairs; the
   * cast limits it to list views.
   */
  private static List<Map<String, String>> getBusinessColListMsg(IFormView view) {
    List<Map<String, String>> colMap = Lists.newArrayListWithCapacity(16);
    ((ListView) view).getShowListColumns().stream()
        .filter(col -> HRStringUtils.equals("gridview", col.getParentViewKey())).forEach(col -> {
          Map<String, String> map = new HashMap<>(16);
          map.put("key", col.getListFieldKey());
          map.put("caption", col.getCaption().getLocaleValue());
          colMap.add(map);
        });
    return colMap;
  }

  /**
   * Reads the stored enable value, and status when the entity has that property, for the model's
   * boid and writes them back, undoing local changes to those fields.
   */
  public static void resetEnableField(IDataModel model) {
    HRBaseServiceHelper helper = new HRBaseServiceHelper(model.getDataEntityType().getName());
    boolean hasStatus = model.getDataEntityType().getProperties().containsKey("status");
    DynamicObject dy = helper.queryOriginalOne(hasStatus ? "enable,status" : "enable",
        model.getValue("boid"));
    model.setValue("enable", dy.get("enable"));
    if (hasStatus) {
      model.setValue("status", dy.get("status"));
    }
  }

}
