/*
 * Builds a credential card. Custom parameters give the display options and the app, interface and
 * method of an HR service call. That call, made with the credential primary key, returns a
 * CredentialsInfo with the person name, number, country, expiry and extra info. Labels are filled
 * from that object, setCountryCode handles the expiry and country rows, and the edit button opens
 * the edit form modally. When that form closes with this view's entity id as its action id, this
 * card view closes too.
 */
package kd.hr.hbp.formplugin.web.control;

import java.util.Date;
import java.util.EventObject;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ICloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.model.CredentialsInfo;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;

public class CredentialsPlugin extends HRDynamicFormBasePlugin implements ICloseCallBack {

  @Override
  public void registerListener(EventObject eventObject) {
    super.registerListener(eventObject);
    this.addClickListeners("editap");
  }

  @Override
  public void beforeBindData(EventObject eventObject) {
    super.beforeBindData(eventObject);
    setCredentialsCard();
  }

  private void setCredentialsCard() {
    FormShowParameter formShowParameter = this.getView().getFormShowParameter();
    String bgImageKey = (String) formShowParameter.getCustomParam("bgImageKey");
    String credentialsType = (String) formShowParameter.getCustomParam("credentialsType");
    // Both flags are unboxed into boolean, so the caller must supply countryCodeRight and
    // credentialsToolBar, or a NullPointerException is thrown.
    boolean countryCodeRight = (Boolean) formShowParameter.getCustomParam("countryCodeRight");
    String otherInfoName = (String) formShowParameter.getCustomParam("otherInfoName");
    boolean credentialsToolBar = (Boolean) formShowParameter.getCustomParam("credentialsToolBar");
    Long credentialsPK = (Long) formShowParameter.getCustomParam("credentialsPK");
    String credentialsInfoAPP = (String) formShowParameter.getCustomParam("credentialsInfoAPP");
    String credentialsInfoInterface = (String) formShowParameter.getCustomParam("credentialsInfoInterface");
    String credentialsInfoMethod = (String) formShowParameter.getCustomParam("credentialsInfoMethod");
    // The service is named entirely by the parameters; it must take the single primary-key
    // argument and return a CredentialsInfo, or the cast fails.
    CredentialsInfo credentialsInfo = (CredentialsInfo) HRMServiceHelper.invokeHRService(credentialsInfoAPP ,credentialsInfoInterface, credentialsInfoMethod, new Object[]{credentialsPK});
    String personName = credentialsInfo.getPersonName();
    String credentialsNo = credentialsInfo.getCredentialsNo();
    String countryCode = credentialsInfo.getCountryCode();
    Date expirationDate = credentialsInfo.getExpirationDate();
    boolean isnofixedterm = credentialsInfo.isIsnofixedterm();
    String otherInfo = credentialsInfo.getOtherInfo();

    // Without the toolbar, the image goes on the card panel and the toolbar panel is hidden; with
    // it, the image covers the whole main panel.
    if (!credentialsToolBar) {
      Container cardPanel = this.getControl("cardflexpanelap");
      cardPanel.setBackgroundImg(bgImageKey);
      this.getView().setVisible(false, "toolbarpanelap");
    }else{
      Container allPanel = this.getControl("mainflexpanelap");
      allPanel.setBackgroundImg(bgImageKey);
    }

    /**
     * 姓名显示
     */
    Label personNameLbl= this.getControl("personnameap");
    personNameLbl.setText(personName);

    /**
     * 证件类型显示
     */
    Label credentialStypeLbl= this.getControl("credentialstypeap");
    credentialStypeLbl.setText(credentialsType);

    /**
     * 证件号码
     */
    Label credentialsNoLbl= this.getControl("credentialsnoap");
    credentialsNoLbl.setText(credentialsNo);

    /**
     * 是否启用国家地区，设置长期有效
     */
    setCountryCode(countryCodeRight, countryCode, expirationDate, isnofixedterm);

    Label otherInfoNameLbl= this.getControl("otherinfonameap");
    otherInfoNameLbl.setText(otherInfoName);

    Label otherInfoLbl= this.getControl("otherinfoap");
    otherInfoLbl.setText(otherInfo);

  }

  /**
   * Sets the expiry label as well as the country row. A credential with no fixed term shows the
   * localized open-ended text. Otherwise the date is formatted as year.month.day with dots, or the
   * localized not-filled text is shown when the date is missing.
   */
  private void setCountryCode(boolean countryCodeRight, String countryCode, Date expirationDate, boolean isnofixedterm) {
    Label expirationDateLbl = this.getControl("expirationdateap");
    if (isnofixedterm) {
      expirationDateLbl.setText(ResManager.loadKDString("至今", "CredentialsPlugin_0", "hrmp-hbp-formplugin", new Object[0]));
    }else{
      String expirationDateStr = expirationDate != null ? HRDateTimeUtils.format(expirationDate, "yyyy.MM.dd"): ResManager.loadKDString("未填写", "CredentialsPlugin_1", "hrmp-hbp-formplugin", new Object[0]);
      expirationDateLbl.setText(expirationDateStr);
    }

    // Without country rights, the country caption and value labels are hidden rather than cleared.
    if (countryCodeRight) {
      Label countryCodeLbl = this.getControl("countrycodeap");
      countryCodeLbl.setText(countryCode);
    }else{
      this.getView().setVisible(false, "countrycodenameap", "countrycodeap");
    }

  }

  /**
   * 编辑
   */
  @Override
  public void click(EventObject evt) {
    super.click(evt);
    Control source = (Control) evt.getSource();
    String key = source.getKey();
    switch (key) {
      case "deleteap":
        break;
      case "editap":
        FormShowParameter formShowParameter1 = this.getView().getFormShowParameter();
        String credentialsEditForm = (String) formShowParameter1.getCustomParam("credentialsEditForm");
        // Read again from the show parameter under the same key used to fetch the card data.
        Long credentialsPK = (Long) formShowParameter1.getCustomParam("credentialsPK");
        BaseShowParameter baseShowParameter = new BaseShowParameter();
        baseShowParameter.setFormId(credentialsEditForm);
        baseShowParameter.setCloseCallBack(new CloseCallBack(this, this.getView().getEntityId()));
        baseShowParameter.setPkId(credentialsPK);
        baseShowParameter.setStatus(OperationStatus.EDIT);
        baseShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(baseShowParameter);
        break;
    }
  }

  @Override
  public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
    super.closedCallBack(closedCallBackEvent);
    //编辑页面关闭后关闭当前页面
    if (HRStringUtils.equals(closedCallBackEvent.getActionId(), this.getView().getEntityId())) {
      this.getView().close();
    }
  }
}
