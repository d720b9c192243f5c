/* Stand-in of the host platform (low-code business platform API): the members this project calls, plain and in memory. */
package kd.bos.schedule.api;

/** How a job runs: at once (realtime) or by plan. */
public enum JobType {
    REALTIME, BIZ
}
