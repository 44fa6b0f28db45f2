package app.misc;

/**
 * Unchecked failure of the billing SDK's bridge, such as an answer that does not parse.
 */
public class BridgeException extends RuntimeException {

    public BridgeException(String message) {
        super(message);
    }
}
