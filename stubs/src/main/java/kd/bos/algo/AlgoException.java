/* Stand-in of the host platform (low-code business platform API): the members this project calls, plain and in memory. */
package kd.bos.algo;

/** A failure of the data set engine. */
public class AlgoException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public AlgoException(String message) {
        super(message);
    }
}
