/*
 * Unchecked exception carrying an integer code; the no-argument constructor leaves the code at 0.
 */
package errors;

public class CodedRuntimeException extends RuntimeException {
    private final int code;

    public CodedRuntimeException(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    public CodedRuntimeException() {
        code = 0;
    }
}
