/*
 * Fills a contact card once, before data binding, from custom parameters. It sets the background
 * image on the card panel and the name, relationship and telephone labels.
 */
package kd.hr.hbp.formplugin.web.control;

import java.util.EventObject;

import kd.bos.form.FormShowParameter;
import kd.bos.form.ICloseCallBack;
import kd.bos.form.container.Container;
import kd.bos.form.control.Label;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;

public class ContactsPlugin extends HRDynamicFormBasePlugin implements ICloseCallBack {

  @Override
  public void beforeBindData(EventObject eventObject) {
    super.beforeBindData(eventObject);
    setContactsCard();
  }

  private void setContactsCard() {
    FormShowParameter formShowParameter = this.getView().getFormShowParameter();
    // Every parameter is cast to String, so callers must pass strings or nothing; a missing one
    // passes null to its control.
    String bgImageKey = (String) formShowParameter.getCustomParam("contactsBGImageKey");
    Container contactsCardPanel = this.getControl("cardflexpanelap");
    contactsCardPanel.setBackgroundImg(bgImageKey);

    String contactsName = (String) formShowParameter.getCustomParam("contactsName");
    Label nameLbl= this.getControl("nameap");
    nameLbl.setText(contactsName);

    String contactsRelation = (String) formShowParameter.getCustomParam("contactsRelation");
    Label relationapLbl= this.getControl("relationap");
    relationapLbl.setText(contactsRelation);

    String contactsTelephone = (String) formShowParameter.getCustomParam("contactsTelephone");
    Label phoneLbl= this.getControl("phoneap");
    phoneLbl.setText(contactsTelephone);
  }
}
