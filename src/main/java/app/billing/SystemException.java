package app.billing;

/**
 * A local failure: -1 unreadable data, -2 the store's service could not be reached, -4 encoding.
 */
public class SystemException extends BillingException {
    public SystemException(int code) {
        super(code, "System error (" + code + ")");
    }
}
