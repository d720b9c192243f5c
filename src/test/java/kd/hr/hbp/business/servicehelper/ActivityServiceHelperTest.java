/*
 * Checks two ActivityServiceHelper rules. One is which activity-instance task statuses count as
 * processable and which as running. The other is how a service result is turned into a form
 * message and into cancelling the pending operation.
 */
package kd.hr.hbp.business.servicehelper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import host.FormView;
import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;

class ActivityServiceHelperTest {

    private final Store store = new Store();

    /**
     * Builds an activity instance in memory holding only a task status.
     */
    private DynamicObject ins(String status) {
        DynamicObject ins = new DynamicObject(store.type("hrcs_activityins"));
        ins.set("taskstatus", status);
        return ins;
    }

    @Test
    void onlyTasksToBeAssignedOrRunningMayBeDealtWithAndOnlyRunningOnesRejected() {
        // Statuses "10" and "20" pass the processing-or-assign check, and "30" does not.
        assertTrue(ActivityServiceHelper.checkProcessingOrAssignStatus(ins("10")));
        assertTrue(ActivityServiceHelper.checkProcessingOrAssignStatus(ins("20")));
        assertFalse(ActivityServiceHelper.checkProcessingOrAssignStatus(ins("30")));
        // Only "20" passes the processing-only check.
        assertFalse(ActivityServiceHelper.checkProcessingStatus(ins("10")));
        assertTrue(ActivityServiceHelper.checkProcessingStatus(ins("20")));
    }

    @Test
    void aFailedServiceResultIsShownAndCancelsTheOperationASuccessfulOneNot() {
        FormView view = new FormView(store.type("hrtest_bill"), store);
        // The same event args serve both calls, so the success call runs first, while the cancel
        // flag is still unset.
        BeforeDoOperationEventArgs args = new BeforeDoOperationEventArgs(new FormOperate("consent"));
        // A successful result leaves the operation uncancelled and shows no message.
        ActivityServiceHelper.showErrorMessage(new OperationResult(true, null), view, args);
        assertFalse(args.isCancel());
        ActivityServiceHelper.showErrorMessage(new OperationResult(false, "任务已处理"), view, args);
        assertTrue(args.isCancel());
        // The failed result's message is shown once, as an error.
        assertEquals(List.of("error: 任务已处理"), view.getMessages());
    }
}
