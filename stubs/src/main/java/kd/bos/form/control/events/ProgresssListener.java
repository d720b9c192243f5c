/* Stand-in of the host platform (low-code business platform API): the members this project calls, plain and in memory. */
package kd.bos.form.control.events;

/** Told at each tick of a started progress bar. */
public interface ProgresssListener {
    void onProgress(ProgressEvent evt);
}
