/*
 * Checked exception that pairs an integer code, fixed at construction and read back through
 * getCode, with the usual optional message or cause.
 */
package errors;

public class BaseCodeException extends Exception {
    /**
     * Value 1002, which NotSupportedException and both UnsupportedModeException constructors pass
     * up.
     */
    public static final int Code_Not_Supported = 1002;
    private final int code;

    public int getCode() {
        return this.code;
    }

    public BaseCodeException(int code) {
        this.code = code;
    }

    public BaseCodeException(int code, String reason) {
        super(reason);
        this.code = code;
    }

    public BaseCodeException(int code, Throwable cause) {
        super(cause);
        this.code = code;
    }
}
