package com.app.billing.iab.v3;

/**
 * A failed billing call: a Play response code (>= 0) or a local failure code (< 0).
 */
public class BillingException extends Exception {

    private final int responseCode;

    public BillingException(int responseCode, String message) {
        this(responseCode, message, null);
    }

    public BillingException(int responseCode, String message, Throwable cause) {
        super(message + " (response: " + responseCode + ")", cause);
        this.responseCode = responseCode;
    }

    public int getResponseCode() {
        return responseCode;
    }

}
