/*
 * Exception fixed to code 1002 (Code_Not_Supported) that always takes a reason message.
 */
package errors;

public class NotSupportedException extends BaseCodeException {
    public NotSupportedException(String reason) {
        super(BaseCodeException.Code_Not_Supported, reason);
    }
}
