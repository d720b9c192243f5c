/*
 * Stand-in of another HR application's service (hrcs, activity tasks): a small working replacement acting on the
 * activity instance rows of the in-memory store.
 */
package host.service.hrcs;

import java.util.Date;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;

/**
 * An activity instance is a "hrcs_activityins" row: taskstatus (10 to be assigned, 20 running, 30 done,
 * 40 terminated, 50 rejected), handler, wfnode (the node its workflow task waits at), opinion and actualendtime.
 * Only an instance to be assigned or running is dealt with; consent and terminate end it, reject sends its flow back
 * to a node, transfer hands it to another user.
 */
public class IHRCSActivityService {
    public OperationResult consentTask(Long activityInsId, Long userId, String opinion) {
        return deal(activityInsId, userId, "30", opinion);
    }

    public OperationResult terminateTask(Long activityInsId, Long userId, String opinion) {
        return deal(activityInsId, userId, "40", opinion);
    }

    public OperationResult rejectToNode(Long activityInsId, Long userId, String reason, String rejectTo, Boolean backToNode) {
        OperationResult result = deal(activityInsId, userId, "50", reason);
        if (result.isSuccess()) {
            Store.current().get("hrcs_activityins", activityInsId).set("wfnode", rejectTo);
            Store.current().get("hrcs_activityins", activityInsId).set("rejectbacktonode", backToNode);
        }
        return result;
    }

    public OperationResult transferTask(Long activityInsId, Long handlerId, String description) {
        return deal(activityInsId, handlerId, null, description);
    }

    /** The instance, if open, gets the user as its handler, the opinion, and the new status (ended now) where given. */
    private static OperationResult deal(Long activityInsId, Long userId, String status, String opinion) {
        DynamicObject ins = Store.current().get("hrcs_activityins", activityInsId);
        if (ins == null) {
            return new OperationResult(false, "活动实例不存在。");
        }
        if (!"10".equals(ins.getString("taskstatus")) && !"20".equals(ins.getString("taskstatus"))) {
            return new OperationResult(false, "任务已处理，不能再处理。");
        }
        ins.set("handler", userId);
        ins.set("opinion", opinion);
        if (status != null) {
            ins.set("taskstatus", status);
            ins.set("actualendtime", new Date());
        }
        return new OperationResult(true, null);
    }
}
