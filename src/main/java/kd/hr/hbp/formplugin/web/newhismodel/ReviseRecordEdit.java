/*
 * Drives the revision record side panel (form hbp_revisepage) and the pages opened from it.
 * setSlideBill asks the client, through a view proxy, to open that form as a slide-out panel on
 * the right. customEvent then reacts to client events whose arguments arrive as a JSON string.
 * "afterShowSlideBill" loads the revision record text from HisVersionReviseService into the custom
 * control, "showLogDetail" opens the revision log form in a new tab, and "showDetailVersion" opens
 * the entity's own form on the logged record in a modal window.
 */
package kd.hr.hbp.formplugin.web.newhismodel;

import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.hbp.business.domain.service.impl.newhismodel.hisversion.HisVersionReviseService;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.util.HRStringUtils;

import org.apache.commons.lang3.ObjectUtils;

/**
 * @Description 修订记录
 */
@ExcludeFromJacocoGeneratedReport
public class ReviseRecordEdit extends AbstractFormPlugin {


  /**
   * 表单标识
   */
  public static final String FORM_ID = "hbp_revisepage";


  /**
   * 实体
   */
  public static final String ENTITY = "entity";
  /**
   * 日志id
   */
  public static final String LOGID = "logId";
  /**
   * 参数
   */
  public static final String PARAMS = "params";
  /**
   * 主键
   */
  public static final String PKID = "pkId";

  /**
   * 实体编号
   */
  public static final String ENTITY_NUMBER = "entityNumber";

  /**
   * 显示修订日志明细
   */
  public static final String SHOW_LOG_DETAIL = "showLogDetail";

  /**
   * 显示修订所属版本记录
   */
  public static final String SHOW_DETAIL_VERSION = "showDetailVersion";

  /**
   * 交互事件,后台处理,返回给前台
   */
  public static final String AFTER_SHOW_SLIDE_BILL = "afterShowSlideBill";

  /**
   * 修订日志表单id
   */
  public static final String HBP_HISREVISELOG = "hbp_hisreviselog";

  /**
   * 修订记录form表单id
   */
  public static final String HBP_REVISEPAGE = "hbp_revisepage";


  @Override
  public void afterBindData(EventObject e) {
    super.afterBindData(e);
  }

  @Override
  public void customEvent(CustomEventArgs e) {
    //日志id
    String id = null;
    //主实体
    String entity = "";
    Map<String, Object> map = new HashMap<>(16);
    // With empty arguments the map stays empty, so the two page-opening branches do nothing, while
    // the slide-bill branch still writes an empty result.
    if (HRStringUtils.isNotEmpty(e.getEventArgs())) {
      map = (Map<String, Object>) JSONObject.parseObject(e.getEventArgs(), Map.class);
    }
    // The slide-bill event is matched on the event key; the other two are matched on the event
    // name.
    if (AFTER_SHOW_SLIDE_BILL.equals(e.getKey())) {

      String entityNumber = "";
      String boid = null;
      String result = "";
      String pkId = "";
      if (map.containsKey(PARAMS)) {
        Object params = map.get(PARAMS);
        if (ObjectUtils.isNotEmpty(params)) {
          // The nested params object is serialized and parsed again to get a plain map. boid,
          // entity and pkId are cast to String, so the client must send them as JSON strings.
          String paramsStr = JSONObject.toJSONString(params);
          Map<String, Object> paramsMap = (Map<String, Object>) JSONObject.parseObject(paramsStr, Map.class);
          if (paramsMap.containsKey("boid")) {
            boid = (String) paramsMap.get("boid");
          }
          if (paramsMap.containsKey(ENTITY)) {
            entityNumber = (String) paramsMap.get(ENTITY);
          }
          if (paramsMap.containsKey(PKID)) {
            pkId = (String) paramsMap.get(PKID);
          }
        }

      }
      // Without both an entity number and a boid the result stays empty, and the empty string is
      // still written to the control.
      if (StringUtils.isNotEmpty(entityNumber) && boid != null) {
        HisVersionReviseService service = new HisVersionReviseService();
        result = service.getReviseRecord(entityNumber, Long.valueOf(boid), pkId);
      }
      IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
      proxy.setEntryProperty("customcontrolap", "data", result);

    } else if (SHOW_LOG_DETAIL.equals(e.getEventName())) {
      if (map.containsKey(LOGID)) {
        id = (String) map.get(LOGID);
      }
      if (map.containsKey(ENTITY)) {
        entity = (String) map.get(ENTITY);
      }
      // Both the entity and the log id are needed, and the id must be a numeric string for
      // Long.valueOf.
      if (HRStringUtils.isNotEmpty(entity) && id != null) {
        showReviseLog(Long.valueOf(id), entity);
      }

    } else if (SHOW_DETAIL_VERSION.equals(e.getEventName())) {
      if (map.containsKey(LOGID)) {
        id = (String) map.get(LOGID);
      }
      if (map.containsKey(ENTITY)) {
        entity = (String) map.get(ENTITY);
      }
      if (HRStringUtils.isNotEmpty(entity) && id != null) {
        showVersionPage(Long.valueOf(id), entity);
      }

    }

  }

  /**
   * 显示所属版本详情
   * @param lodId 日志 id
   * @param entity 实体编号
   */
  private void showVersionPage(Long lodId, String entity) {

    // The form opened is the entity's own form, in edit status, with the log id used as its
    // primary key. logId, entityNumber and fromPage="openVersionPage" go along as custom
    // parameters.
    BillShowParameter showParameter = new BillShowParameter();
    showParameter.setFormId(entity);
    showParameter.setPkId(lodId);
    showParameter.setCustomParam(LOGID, lodId);
    showParameter.setCustomParam(ENTITY_NUMBER, entity);
    showParameter.setStatus(OperationStatus.EDIT);
    showParameter.setCustomParam("fromPage", "openVersionPage");
    //设置弹窗显示类型
    OpenStyle style = new OpenStyle();
    StyleCss cssValue = new StyleCss();
    cssValue.setWidth("90%");
    cssValue.setHeight("90%");
    style.setInlineStyleCss(cssValue);
    //模态
    style.setShowType(ShowType.Modal);
    showParameter.setOpenStyle(style);
    getView().showForm(showParameter);

  }


  /**
   * 修订记录-修订日志
   * @param lodId 日志id
   * @param entity 实体标识
   */
  private void showReviseLog(Long lodId, String entity) {

    FormShowParameter showParameter = new FormShowParameter();
    showParameter.setFormId(HBP_HISREVISELOG);
    showParameter.setCustomParam(LOGID, lodId);
    //修订日志传入实体编号
    showParameter.setCustomParam(ENTITY_NUMBER, entity);
    showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
    showParameter.setHasRight(true);
    // Attachment search permission is always granted. Download permission is checked for the
    // current user in this view's app, against the entity and a fixed permission item.
    long userId = RequestContext.get().getCurrUserId();
    String appId = getView().getFormShowParameter().getAppId();
    boolean hasAttachSearchPerm = true;
    showParameter.setCustomParam("hasAttachSearchPerm", hasAttachSearchPerm);

    boolean hasAttachDownloadPerm = PermissionServiceHelper.checkPermission(userId, appId, entity,
        "2NJ5XVVCMBCL");
    showParameter.setCustomParam("hasAttachDownloadPerm", hasAttachDownloadPerm);
    getView().showForm(showParameter);
  }


  /**
   * @param proxy 交互前端
   */
  public static void setSlideBill(IClientViewProxy proxy) {
    // The action tells the client to open FORM_ID from the right in the new design style. The
    // style's height calc(100% - 82px) matches the 82 px top offset, and the panel gets rounded
    // corners and a shadow.
    Map<String, Object> map = new HashMap<>(1);
    map.put("direction", "right");
    //动态表单标识
    map.put("formId", FORM_ID);
    map.put("visualStyle", "newDesign");

    //意思是距离顶部82px,剩余的高度都展示侧边栏
    Map<String, Object> offset = new HashMap<>();
    offset.put("top", 82);
    map.put("offsetInAllDC", offset);
    Map<String, Object> borderRadius = new HashMap<>();
    borderRadius.put("borderRadius", "2px");
    borderRadius.put("boxShadow", "0px 9px 24px 6px rgb(0 0 0 / 10%)");
    borderRadius.put("height", "calc(100% - 82px)");
    map.put("style", borderRadius);
    proxy.addAction("setSlideBillFormId", map);


  }

}
