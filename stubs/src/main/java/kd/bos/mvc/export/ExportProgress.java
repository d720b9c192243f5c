/* Stand-in of the host platform (low-code business platform API): the members this project calls, plain and in memory. */
package kd.bos.mvc.export;

/** What an export task tells its progress form: the export log, the file's url, the end or the failure. */
public interface ExportProgress {
    void feedbackLogId(Object logId);

    void feedbackFileUrl(String url);

    void complete();

    void fail(String message);
}
