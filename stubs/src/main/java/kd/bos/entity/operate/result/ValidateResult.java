// Stand-in for the host platform (kd.bos): whether an operation passed its validation.
package kd.bos.entity.operate.result;

public class ValidateResult {

    private final boolean success;

    public ValidateResult(boolean success) {
        this.success = success;
    }

    public boolean isSuccess() {
        return success;
    }
}
