/*
 * Pairs a billing response code with a message; success means the code equals InAppBillingHelper's
 * OK value, zero.
 */
package com.e1c.mobile;

public class BillingResult {

    int responseCode;
    String message;

    public BillingResult(int response, String message) {
        this.responseCode = response;
        this.message = message;
    }

    public String getMessage() { return message; }

    public boolean isSuccess() {
        return responseCode == InAppBillingHelper.BILLING_RESPONSE_RESULT_OK;
    }
}
