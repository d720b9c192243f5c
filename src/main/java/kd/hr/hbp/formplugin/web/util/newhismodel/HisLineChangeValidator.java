/*
 * Decides whether a save or a related operation on a form opened from the history-change entry may
 * go ahead. Pages with any other fromPage pass, as do pages whose cache holds
 * skipValidateVersionChange "1" or whose show parameter sets skipHisVersionChangeTips. Otherwise,
 * version-change tips are computed from the data entity. When tips exist, confirmShow "1" is
 * cached, a confirmation opens through HisShowFormHandler and the operation is blocked. On the
 * next call with confirmShow set, the flag is cleared and only a data-permission check on the boid
 * decides.
 */
package kd.hr.hbp.formplugin.web.util.newhismodel;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.hbp.business.application.impl.common.HRLongValueParseService;
import kd.hr.hbp.business.domain.model.newhismodel.calc.HisVersionCalcTipsVo;
import kd.hr.hbp.business.domain.service.impl.newhismodel.calc.HisVersionCalcTipsService;
import kd.hr.hbp.common.constants.newhismodel.HisLineTimeTplConstants;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 历史版本变更校验器
 */
public class HisLineChangeValidator implements HisLineTimeTplConstants {
  IFormPlugin plugin;

  IFormView view;

  IDataModel model;

  public HisLineChangeValidator(IFormView view, IDataModel model, IFormPlugin plugin) {
    this.model = model;
    this.view = view;
    this.plugin = plugin;
  }

  /**
   * Returns true to let the operation continue and false to block it.
   */
  public boolean validateVersionChange(String operation) {
    String entityNumber = model.getDataEntityType().getName();
    Long boId = HRLongValueParseService.getInstance()
        .getLongValueFromMap(view.getFormShowParameter().getCustomParams(),
            "boid");
    String fromPage = (String) view.getFormShowParameter().getCustomParam("fromPage");
    if (!HRStringUtils.equals("fromHisAction", fromPage)) { // 非历史变更入口打开的页面不校验
      return true;
    }
    String skipValidate = view.getPageCache().get("skipValidateVersionChange");
    if (HRStringUtils.equals(skipValidate, "1")) {
      return true;
    }

    String confirmSaveShow = view.getPageCache().get("confirmShow");
    if (HRStringUtils.equals(confirmSaveShow, "1")) {
      view.getPageCache().remove("confirmShow");
      // After confirmation, the tips are not recomputed; only the user's current data rule on this
      // boid is checked, for the permission item chosen by the operation.
      String appId = EntityMetadataCache.getAppInfo(model.getDataEntityType().getAppId()).getId();
      String permItem;
      // save, confirmchange and every other operation each use a fixed permission item id.
      if (HRStringUtils.equals(operation, "save")) {
        permItem = "4715a0df000000ac";
      } else if (HRStringUtils.equals(operation, "confirmchange")) {
        permItem = "4730fc9f000030ae";
      } else {
        permItem = "47162f66000000ac";
      }
      QFilter[] qFilters = new QFilter[]{
          new QFilter("id", "in", new Object[]{boId})};
      boolean hasRight = PermissionServiceHelper.matchDataRule(RequestContext.get().getCurrUserId(),
          appId, entityNumber, permItem, qFilters);
      if (!hasRight) {
        String cancelMsg = ResManager.loadKDString(
            "对不起，您的数据权限已发生变更，无法继续操作，请重新打开页面。", "HisLineChangeValidator_11",
            "hrmp-hbp-formplugin", new Object[0]);
        view.showTipNotification(cancelMsg);
        return false;
      }
      return true;
    }

    // isSave is true only for the save operation and is passed to the tip calculation.
    boolean isSave = true;
    if (!HRStringUtils.equals(operation, "save")) {
      isSave = false;
    }
    Boolean skipHisVersionChangeTips =
        (Boolean) view.getFormShowParameter().getCustomParam("skipHisVersionChangeTips");
    if (skipHisVersionChangeTips != null && skipHisVersionChangeTips.booleanValue()) {
      return true;
    }

    HisVersionCalcTipsVo hisVersionCalcTipsVo = HisVersionCalcTipsService
        .getInstance()
        .calcTipsVo(model.getDataEntity(), isSave);
    if (hisVersionCalcTipsVo != null) { // 有需要二次确认的提示，阻断当前操作
      // confirmShow is cached before the confirmation opens, so the repeated call after the user
      // confirms takes the permission-only path above.
      view.getPageCache().put("confirmShow", "1");
      HisShowFormHandler.getInstance()
          .openConfirmOpTips(view, operation, plugin, hisVersionCalcTipsVo, entityNumber);
      return false;
    }

    return true;
  }
}
