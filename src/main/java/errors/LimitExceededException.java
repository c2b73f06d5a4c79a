/*
 * Exception with code 1009 that also records a numeric limit; when only a message is given, the
 * limit becomes Integer.MAX_VALUE through the two-argument constructor.
 */
package errors;

public class LimitExceededException extends BaseCodeException {
    private final int limit;

    public int getLimit() {
        return this.limit;
    }

    public LimitExceededException(int limit) {
        super(1009);
        this.limit = limit;
    }

    public LimitExceededException(String message, int limit) {
        super(1009, message);
        this.limit = limit;
    }

    public LimitExceededException(String message) {
        this(message, Integer.MAX_VALUE);
    }
}
