/* Stand-in for the old Facebook Android SDK (not the real SDK): an error the Graph API reported. */
package com.facebook.android;

public class FacebookError extends RuntimeException {
    private final int mErrorCode;

    public FacebookError(String message, int errorCode) {
        super(message);
        mErrorCode = errorCode;
    }

    public int getErrorCode() {
        return mErrorCode;
    }
}
