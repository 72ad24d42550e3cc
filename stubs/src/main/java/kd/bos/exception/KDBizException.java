// Stand-in for the host platform (kd.bos): a business error shown to the user as a message.
package kd.bos.exception;

public class KDBizException extends RuntimeException {

    public KDBizException(String message) {
        super(message);
    }
}
