/*
 * Stand-in for the host platform's operation error: a message against one data object.
 */
package kd.bos.entity.operate.result;

import kd.bos.entity.validate.ErrorLevel;

public class OperateErrorInfo implements IOperateInfo {
    private String message;
    private Object pkValue;
    private ErrorLevel level = ErrorLevel.Error;

    public OperateErrorInfo() {
    }

    public OperateErrorInfo(String message, Object pkValue) {
        this.message = message;
        this.pkValue = pkValue;
    }

    @Override
    public String getMessage() {
        return message;
    }

    @Override
    public Object getPkValue() {
        return pkValue;
    }

    /** The code of the error; the stand-in's errors have none. */
    public String getErrorCode() {
        return null;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public ErrorLevel getLevel() {
        return level;
    }

    public void setLevel(ErrorLevel level) {
        this.level = level;
    }

    @Override
    public String toString() {
        return pkValue + ": " + message;
    }
}
