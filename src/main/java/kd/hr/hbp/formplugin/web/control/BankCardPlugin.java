/*
 * Renders a bank card from custom parameters passed by the opener: background image, optional
 * toolbar visibility and four text labels. Clicking edit opens the configured edit form modally
 * for the card's primary key. This plugin is registered as the close callback, with the entity id
 * as the action id.
 */
package kd.hr.hbp.formplugin.web.control;

import java.util.EventObject;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ICloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;

public class BankCardPlugin extends HRDynamicFormBasePlugin implements ICloseCallBack {

  @Override
  public void registerListener(EventObject eventObject) {
    super.registerListener(eventObject);
    this.addClickListeners("editap");
  }

  @Override
  public void beforeBindData(EventObject eventObject) {
    super.beforeBindData(eventObject);
    setBankCard();
  }

  private void setBankCard() {
    FormShowParameter formShowParameter = this.getView().getFormShowParameter();
    // Applied as given, so a missing key passes null as the background image.
    String bgImageKey = (String) formShowParameter.getCustomParam("bankCardBGImageKey");
    Container cardPanel = this.getControl("cardflexpanelap");
    cardPanel.setBackgroundImg(bgImageKey);

    Boolean bankCardToolBar = (Boolean) formShowParameter.getCustomParam("bankCardToolBar");
    // When the parameter is absent, the toolbar keeps its designed visibility.
    if (null != bankCardToolBar) {
      this.getView().setVisible(bankCardToolBar, "toolbar");
    }

    setLabelText("banknameap",(String) formShowParameter.getCustomParam("bankName"));
    setLabelText("bankdepositap",(String) formShowParameter.getCustomParam("bankDeposit"));
    setLabelText("usernameap",(String) formShowParameter.getCustomParam("username"));
    setLabelText("bankcardnumap",(String) formShowParameter.getCustomParam("bankCardNum"));
  }

  /**
   * Each key names a Label control; the text is null when its parameter is missing.
   */
  private void setLabelText(String labelAp, String text) {
    Label bankNameLbl = this.getControl(labelAp);
    bankNameLbl.setText(text);
  }

  /**
   * 编辑
   */
  @Override
  public void click(EventObject evt) {
    super.click(evt);
    Control source = (Control) evt.getSource();
    String key = source.getKey();
    // Only editap is registered for clicks, and the deleteap branch takes no action.
    switch (key) {
      case "deleteap":
        break;
      case "editap":
        FormShowParameter formShowParameter1 = this.getView().getFormShowParameter();
        String bankCardEditForm = (String) formShowParameter1.getCustomParam("bankCardEditForm");
        // The primary-key parameter must be a Long or absent, or the cast fails.
        Long bankCardPK = (Long) formShowParameter1.getCustomParam("bankCardPK");
        BaseShowParameter baseShowParameter = new BaseShowParameter();
        baseShowParameter.setFormId(bankCardEditForm);
        // The action id is the current entity id, which identifies this edit when the form closes.
        baseShowParameter.setCloseCallBack(new CloseCallBack(this, this.getView().getEntityId()));
        baseShowParameter.setPkId(bankCardPK);
        baseShowParameter.setStatus(OperationStatus.EDIT);
        baseShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(baseShowParameter);
        break;
    }
  }

}
