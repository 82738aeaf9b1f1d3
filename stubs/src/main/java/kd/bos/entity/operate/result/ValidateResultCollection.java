/*
 * Stand-in for the host platform's validator results of one operation.
 */
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

public class ValidateResultCollection {
    private final List<ValidateResult> errors = new ArrayList<>();

    public List<ValidateResult> getValidateErrors() {
        return errors;
    }

    public void addValidateError(ValidateResult result) {
        errors.add(result);
    }

    public int getErrorCount() {
        return errors.stream().mapToInt(r -> r.getAllErrorInfo().size()).sum();
    }
}
