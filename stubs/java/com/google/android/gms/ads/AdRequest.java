// Stand-in for play-services-ads' AdRequest (the served versions lack LoadAdError, so the whole
// ads SDK is replaced): an empty request.
package com.google.android.gms.ads;

public final class AdRequest {

    private AdRequest() {
    }

    public static final class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
