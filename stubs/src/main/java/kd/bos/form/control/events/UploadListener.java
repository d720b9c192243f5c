/* Stand-in of the host platform (low-code business platform API): the members this project calls, plain and in memory. */
package kd.bos.form.control.events;

/** Told when a file is removed from an attachment panel. */
public interface UploadListener {
    /** Files were uploaded (their urls). */
    default void upload(UploadEvent evt) {
    }

    default void remove(UploadEvent evt) {
    }
}
