// Stand-in for the host platform (kd.bos): the result of an operation.
package kd.bos.entity.operate.result;

public class OperationResult {

    private final ValidateResult validateResult;

    public OperationResult(ValidateResult validateResult) {
        this.validateResult = validateResult;
    }

    public ValidateResult getValidateResult() {
        return validateResult;
    }
}
