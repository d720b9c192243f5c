/* Stand-in of the host platform (low-code business platform API): the members this project calls, plain and in memory. */
package kd.bos.form.util;

/** The import/export operation log of an entity's app: the stand-in tells the user what was logged. */
public class ImportOperationLog {
    private static final ImportOperationLog INSTANCE = new ImportOperationLog();

    public static ImportOperationLog getInstance() {
        return INSTANCE;
    }

    public void createAppLog(String entityNumber, String opName, String opDesc) {
        host.FormView.shown().add("operation log of " + entityNumber + ": " + opName + " - " + opDesc);
    }

    /** The logged operations: a name and a description ("%s" the count). */
    public enum OperationEnum {
        EXPORT_LIST_RESULT("引出数据", "按列表引出，共%s条数据"),
        EXPORT_LIST_FAIL("引出数据", "按列表引出失败"),
        EXPORT_BY_IMPORT_TEMPLATE_RESULT("引出数据", "按引入模板引出，共%s条数据"),
        EXPORT_BY_IMPORT_TEMPLATE_FAIL("引出数据", "按引入模板引出失败"),
        EXPORT_BY_EXPORT_TEMPLATE_RESULT("引出数据", "按引出模板引出，共%s条数据"),
        EXPORT_BY_EXPORT_TEMPLATE_FAIL("引出数据", "按引出模板引出失败");

        private final String opName;
        private final String opDescFormat;

        OperationEnum(String opName, String opDescFormat) {
            this.opName = opName;
            this.opDescFormat = opDescFormat;
        }

        public String getOpName() {
            return opName;
        }

        public String getOpDescFormat() {
            return opDescFormat;
        }
    }
}
