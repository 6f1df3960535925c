package app.billing;

/**
 * A failed billing step; code tells which (store response codes, server codes 8000+ and 999x,
 * negative codes for local failures).
 */
public class BillingException extends Exception {
    public final int code;

    public BillingException(int code, String message) {
        super(message);
        this.code = code;
    }
}
