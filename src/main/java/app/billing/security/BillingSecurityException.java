package app.billing.security;

/**
 * Checked exception; ItemList throws it when no item has the requested id.
 */
public class BillingSecurityException extends Exception {
    public BillingSecurityException() {
        super();
    }
}
