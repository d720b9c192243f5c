/*
 * Part of the example start: a customer's click handler of a background import task, built on the HR task click; each
 * hook tells the user on the page the task was started from.
 */
package host.example;

import kd.bos.form.IFormView;
import kd.hr.hbp.formplugin.web.bgtask.AbstractBizTaskClick;

public class ImportTaskClick extends AbstractBizTaskClick {
    @Override
    protected void excuteOnEndTask(IFormView parentView) {
        parentView.showSuccessNotification("import finished: " + queryTask().getStatus());
    }

    @Override
    protected void excuteOnOvertimeTask(IFormView parentView) {
        parentView.showErrorNotification("import timed out");
    }

    @Override
    protected void excuteOnRunningTask(IFormView parentView) {
        parentView.showTipNotification("import still running");
    }
}
