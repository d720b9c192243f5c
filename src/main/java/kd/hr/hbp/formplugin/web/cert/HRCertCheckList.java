/*
 * Applies the certificate check to list forms, except lists opened for lookup.
 */
package kd.hr.hbp.formplugin.web.cert;

import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.hr.hbp.bussiness.cert.HRCertCheckServiceHelper;

public class HRCertCheckList extends AbstractListPlugin {
  @Override
  public void preOpenForm(final PreOpenFormEventArgs e) {
    super.preOpenForm(e);

    // The show parameter must be a ListShowParameter, or this cast throws ClassCastException.
    ListShowParameter listShowParameter = (ListShowParameter) e.getFormShowParameter();
    if (listShowParameter.isLookUp()) {
      return;
    }
    HRCertCheckServiceHelper.check(e.getFormShowParameter(), e);
  }
}
