package app.billing;

/**
 * An answer that refuses the step: a store response code (1 = cancelled by the user) or a server
 * error.
 */
public class ResponseException extends BillingException {
    public ResponseException(int code, String message) {
        super(code, message);
    }
}
