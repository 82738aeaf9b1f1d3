/*
 * Stand-in for the host platform's result of one validator.
 */
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

public class ValidateResult {
    private final List<OperateErrorInfo> errors = new ArrayList<>();
    private int billCount;

    public int getBillCount() {
        return billCount;
    }

    public void setBillCount(int billCount) {
        this.billCount = billCount;
    }

    public List<OperateErrorInfo> getAllErrorInfo() {
        return errors;
    }

    public void addErrorInfo(OperateErrorInfo error) {
        errors.add(error);
    }
}
