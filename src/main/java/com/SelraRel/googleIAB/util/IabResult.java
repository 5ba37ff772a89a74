/*
 * Pairs a response code with a message, and treats only code 0 as success.
 */
package com.SelraRel.googleIAB.util;

/**
 * The outcome of a billing operation: the billing service's response code (0 is OK; the helper's
 * own failures are negative) and a message for the user or the log.
 */
public class IabResult {
    private final int mResponse;
    private final String mMessage;

    public IabResult(int response, String message) {
        mResponse = response;
        mMessage = message;
    }

    public boolean isSuccess() {
        // Only 0 counts as success, so USER_CANCELED (1) and every negative helper code are
        // failures.
        return mResponse == IabHelper.BILLING_RESPONSE_RESULT_OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    public String getMessage() {
        return mMessage;
    }

    @Override
    public String toString() {
        return "IabResult: " + mMessage + " (response " + mResponse + ")";
    }
}
