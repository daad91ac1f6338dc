// Stand-in for Audience Network's AdError (the served SDK lacks buildLoadAdConfig): why no ad
// loaded.
package com.facebook.ads;

/**
 * This stub has no getErrorMessage, unlike Audience Network's AdError.
 */
public class AdError {
    private final int errorCode;
    private final String errorMessage;

    public AdError(int errorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    public int getErrorCode() {
        return errorCode;
    }

    @Override
    public String toString() {
        return "AdError(" + errorCode + ", " + errorMessage + ")";
    }
}
