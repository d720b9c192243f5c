/*
 * On every form open, runs the base pre-open handling, then the certificate check with the show
 * parameter and event.
 */
package kd.hr.hbp.formplugin.web.cert;

import kd.bos.form.events.PreOpenFormEventArgs;
import kd.hr.hbp.bussiness.cert.HRCertCheckServiceHelper;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;

public class HRCertCheckEdit extends HRDataBaseEdit {
    @Override
    public void preOpenForm(final PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        HRCertCheckServiceHelper.check(e.getFormShowParameter(), e);
    }
}
