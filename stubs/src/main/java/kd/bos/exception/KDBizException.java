/* Stand-in of the host platform (low-code business platform API): the members this project calls, plain and in memory. */
package kd.bos.exception;

/** A business error whose message is shown to the user. */
public class KDBizException extends RuntimeException {
    public KDBizException(String message) {
        super(message);
    }
}
