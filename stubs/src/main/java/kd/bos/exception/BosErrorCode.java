/* Stand-in of the host platform (low-code business platform API): the members this project calls, plain and in memory. */
package kd.bos.exception;

/** The platform's error codes. */
public class BosErrorCode {
    public static final ErrorCode operationFailed = new ErrorCode("operationFailed", "%s");
}
