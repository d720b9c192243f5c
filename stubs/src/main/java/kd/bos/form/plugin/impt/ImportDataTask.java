/* Stand-in of the host platform (low-code business platform API): the members this project calls, plain and in memory. */
package kd.bos.form.plugin.impt;

/** The host's import task; its log is kept under the bill and the page that started it. */
public class ImportDataTask {
    public static String getCacheKey(String billFormId, String pageId) {
        return billFormId + "_" + pageId;
    }
}
