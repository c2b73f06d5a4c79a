/*
 * Exception with code 1002 from either constructor; only the second sets a message.
 */
package errors;

public class UnsupportedModeException extends BaseCodeException {
    public UnsupportedModeException() {
        super(1002);
    }

    public UnsupportedModeException(String message) {
        super(BaseCodeException.Code_Not_Supported, message);
    }
}
