/* Stand-in for the Twilio Video SDK (see Video): an error with a Twilio error code. */
package com.twilio.video;

public class TwilioException extends Exception {
    private final int code;

    public TwilioException(int code, String message) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
