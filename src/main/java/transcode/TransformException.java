/*
 * Unchecked exception built only from a reason message.
 */
package transcode;

public class TransformException extends RuntimeException {

    public TransformException(String reason) {
        super(reason);
    }
}
