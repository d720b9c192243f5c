/* Stand-in of the host platform (low-code business platform API): the members this project calls, plain and in memory. */
package kd.bos.entity.validate;

public enum ErrorLevel {
    Warning, Error, FatalError
}
