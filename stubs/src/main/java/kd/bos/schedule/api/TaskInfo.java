/* Stand-in of the host platform (low-code business platform API): the members this project calls, plain and in memory. */
package kd.bos.schedule.api;

/** The state of a background task: its status, when it started running (ms since the epoch), its progress and data (JSON). */
public class TaskInfo {
    private String id;
    private String status;
    private long runTime;
    private int progress;
    private String data;

    public TaskInfo() {
    }

    public TaskInfo(String id, String status, long runTime) {
        this.id = id;
        this.status = status;
        this.runTime = runTime;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public long getRunTime() {
        return runTime;
    }

    public void setRunTime(long runTime) {
        this.runTime = runTime;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    /** A task has ended once it completed, failed or was stopped. */
    public boolean isTaskEnd() {
        return "COMPLETED".equals(status) || "FAILED".equals(status) || "ABORTED".equals(status);
    }
}
