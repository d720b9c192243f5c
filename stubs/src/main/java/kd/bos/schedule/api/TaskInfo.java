/* Stand-in of the host platform (low-code business platform API): the members this project calls, plain and in memory. */
package kd.bos.schedule.api;

/** The state of a background task: its status and when it started running (ms since the epoch). */
public class TaskInfo {
    private final String id;
    private final String status;
    private final long runTime;

    public TaskInfo(String id, String status, long runTime) {
        this.id = id;
        this.status = status;
        this.runTime = runTime;
    }

    public String getId() {
        return id;
    }

    public String getStatus() {
        return status;
    }

    public long getRunTime() {
        return runTime;
    }

    /** A task has ended once it completed, failed or was stopped. */
    public boolean isTaskEnd() {
        return "COMPLETED".equals(status) || "FAILED".equals(status) || "ABORTED".equals(status);
    }
}
