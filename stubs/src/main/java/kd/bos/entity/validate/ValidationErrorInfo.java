/* Stand-in of the host platform (low-code business platform API): the members this project calls, plain and in memory. */
package kd.bos.entity.validate;

import kd.bos.entity.operate.result.IOperateInfo;

/** A message of an operation's check about one record, with its level. */
public class ValidationErrorInfo implements IOperateInfo {
    private final Object pkValue;
    private final String message;
    private final ErrorLevel errorLevel;

    public ValidationErrorInfo(Object pkValue, ErrorLevel errorLevel, String message) {
        this.pkValue = pkValue;
        this.errorLevel = errorLevel;
        this.message = message;
    }

    @Override
    public Object getPkValue() {
        return pkValue;
    }

    @Override
    public String getMessage() {
        return message;
    }

    public String getErrorLevel() {
        return errorLevel.name();
    }
}
